package com.selvavia.ws;

public class HttpEntityEnclosingRequestBase {

}
