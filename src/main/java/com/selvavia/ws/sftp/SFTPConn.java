/*
 * Holds the host, user, credential and port for one SFTP connection, and declares the transfer and
 * directory operations a concrete subclass must implement. A subclass passes its settings through
 * one of the two constructors. One takes a password and the other takes key bytes, and whichever
 * credential is not given stays null. Subclasses read the stored settings back through the
 * protected getters.
 */
package com.selvavia.ws.sftp;

import java.util.ArrayList;

/**
 * Abstraction for the SFTP Connections.
 * It is composed of:
 * - Host.
 * - User.
 * - Password.
 * - Byte array.
 * - Port number.
 */
public abstract class SFTPConn {

    /**
     * Used whenever the port given is 0, so a constructor called with port 0 stores 22.
     */
    protected static final int defaultPort = 22;
    protected static final int sftpTimeout = 60000;

    private String host;
    private String user;
    private String pass;
    /**
     * Set only by the key constructor; the password constructor leaves it null, just as the key
     * constructor leaves pass null.
     */
    private byte[] keyBytes;
    private int port;

    public SFTPConn(String host, String user, String pass, int port) throws SFTPException {

        setHost(host);
        setUser(user);
        setPass(pass);
        // Port 0 means unset; setPort makes the same check.
        if (port == 0) {
            port = defaultPort;
        }
        setPort(port);
    }

    public SFTPConn(String host, String user, byte[] keyBytes, int port) throws SFTPException {

        setHost(host);
        setUser(user);
        setKeyBytes(keyBytes);
        if (port == 0) {
            port = defaultPort;
        }
        setPort(port);
    }

    public abstract void get(String srcFile, String destFile) throws SFTPException;

    public abstract void put(String srcFile, String destFile) throws SFTPException;

    public abstract void mkDir(String path) throws SFTPException;

    public abstract ArrayList<String> ls(String path) throws SFTPException;

    public abstract void rm(String file) throws SFTPException;

    public abstract void cd(String dir) throws SFTPException;

    public abstract void lcd(String dir) throws SFTPException;

    public abstract void close();

    //////////////////////////////   GET METHODS   //////////////////////////////

    protected String getHost() {
        return host;
    }

    protected String getUser() {
        return user;
    }

    protected String getPass() {
        return pass;
    }

    /**
     * Returns the stored array itself, so a caller that changes its contents changes this
     * connection's key.
     */
    protected byte[] getKeyBytes() {
        return keyBytes;
    }

    protected int getPort() {
        return port;
    }

    //////////////////////////////   SET METHODS   //////////////////////////////

    private void setHost(String host) {
        this.host = host;
    }

    private void setUser(String user) {
        this.user = user;
    }

    private void setPass(String pass) {
        this.pass = pass;
    }

    private void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    private void setPort(int port) {
        // Only 0 is replaced; negative or out-of-range values are stored as given.
        if (port == 0) {
            port = defaultPort;
        }
        this.port = port;
    }

}
