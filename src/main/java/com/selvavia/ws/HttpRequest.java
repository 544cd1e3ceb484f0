package com.selvavia.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.tika.Tika;

public class HttpRequest
{

  
	/**
	 * DELETEPAYLOAD sends an HTTP DELETE that carries a body, using HttpDeleteWithBody.
	 */
	public enum HttpVerb { GET, DELETE, PATCH, POST, PUT, DELETEPAYLOAD };
	/**
	 * Chooses which entity setHttpEntity builds; a null value means the request is sent without a
	 * body.
	 */
	private static enum PayloadType { JSON, XML, FORM_URL, FILE, BYTEARRAY };
	public static final String[] httpVerbs = new String[] { HttpVerb.DELETE.toString(), HttpVerb.GET.toString(), HttpVerb.POST.toString(), HttpVerb.PUT.toString(), HttpVerb.PATCH.toString(), HttpVerb.DELETEPAYLOAD.toString() };
	private final HttpVerb httpVerb;
	/**
	 * The fully configured request, created once in the constructor and returned as the live
	 * object by the getters.
	 */
	private final HttpRequestBase httpReqestBase;
	private final String httpResource;	
	private final boolean isDebug;
	private final boolean debugFileOnError;
	/**
	 * Null when the builder was given no debug path.
	 */
	private final File debugFile;
	
	private final HashMap<String,String> headerList;
	private final HashMap<String,String> parameterList;
	private final HashMap<String,String> formDataList;
	
	private PayloadType payloadType;
	private JsonNode jsonPayload;
	private XmlFile xmlPayload;
	private File filePayload;
	private String fileFormKey;
	private byte[] byteArrayPayload;
	int numRetries = 1;

	
	/**
	 * HttpDelete cannot carry an entity, so this subclass of the entity-enclosing base is used for
	 * DELETEPAYLOAD.
	 */
	@SuppressWarnings("serial")
	public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		
	    /**
	     * Overriding the method name makes the request go out as DELETE even though its base class
	     * is the one used for body-carrying verbs.
	     */
	    public String getMethod() { return "DELETE"; }

	    public HttpDeleteWithBody() { super(); }

	    public HttpDeleteWithBody(final String uri) {
	        super();
	        setURI(URI.create(uri));
	    }

	    public HttpDeleteWithBody(final URI uri) {
	        super();
	        setURI(uri);
	    }

	}
	
  
	/**
	 * Fields are copied before buildHttpRequestBase runs because setHttpEntity reads the payload
	 * fields from this instance, not from the builder. The entity step adds Content-Type first,
	 * buildHeaders then adds Connection and the caller's headers. Since addHeader appends, a
	 * Content-Type supplied by the caller is sent alongside the one set here.
	 */
	private HttpRequest(HttpRequestBuilder httpRequestBuilder) throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException
	{
		this.httpVerb = httpRequestBuilder.httpVerb;
		this.httpResource = httpRequestBuilder.httpResource;
		this.isDebug = httpRequestBuilder.isDebug;
		this.debugFileOnError = httpRequestBuilder.debugFileOnError;
		
		if(httpRequestBuilder.debugFilePath != null)
		{
			this.debugFile = new File(httpRequestBuilder.debugFilePath);
			// getAbsoluteFile() makes sure a bare name such as "req.txt" resolves to a parent in
			// the working directory, so getParentFile() does not return null. A path such as
			// "logs/req.txt" requires "logs" to already exist.
			if(!this.debugFile.getAbsoluteFile().getParentFile().exists())
			{
				throw new IllegalArgumentException("The debug file path does not exist: " + this.debugFile.getAbsolutePath());
			}
		}
		else
		{
			this.debugFile = null;
		}
				
		this.headerList = httpRequestBuilder.headerList;
		this.parameterList = httpRequestBuilder.parameterList;
		this.formDataList = httpRequestBuilder.formDataList;
		this.payloadType = httpRequestBuilder.payloadType;
		this.jsonPayload = httpRequestBuilder.jsonPayload;
		this.xmlPayload = httpRequestBuilder.xmlPayload;
		this.filePayload = httpRequestBuilder.filePayload;
		this.fileFormKey = httpRequestBuilder.fileFormKey;
		this.byteArrayPayload = httpRequestBuilder.byteArrayPayload;
		this.numRetries = httpRequestBuilder.numRetries;
		
		this.httpReqestBase = buildHttpRequestBase(httpRequestBuilder.httpVerb);
		buildHeaders(httpReqestBase, httpRequestBuilder.headerList);
		// The base address comes from the connection, and the resource supplies only the path and
		// the query.
		buildURI(httpReqestBase, httpRequestBuilder.httpConn.getHost(), httpRequestBuilder.httpResource, httpRequestBuilder.parameterList);

	}
	

	/**
	 * The resource is parsed on its own, and its path replaces any path in the host. Its query
	 * parameters come first, followed by the parameter map. Example: resource "/v1/items?page=2"
	 * with parameter limit=10 gives path /v1/items and query page=2&limit=10. addParameter
	 * appends, so a name that appears in both places is sent twice.
	 */
	private void buildURI(HttpRequestBase httpReqestBase, String host, String httpResource, HashMap<String,String> parameterList) throws URISyntaxException
	{
		URIBuilder uriBuilder = new URIBuilder(host);
		
		if(httpResource == null || httpResource.length()==0)
		{
			//do nothing
		}
		else
		{
			URIBuilder resourcePathBuilder = new URIBuilder(httpResource);
			uriBuilder.setPath(resourcePathBuilder.getPath());
			uriBuilder.addParameters(resourcePathBuilder.getQueryParams());
		}
		
		
		if(parameterList != null && parameterList.size()>0)
		{
			// HashMap iteration order is unspecified, so the order of these parameters in the
			// query is not fixed.
			for(Entry<String, String> entry : parameterList.entrySet())
			{
				uriBuilder.addParameter(entry.getKey(), entry.getValue());
			}
		}

		httpReqestBase.setURI(uriBuilder.build());

	}
	

	/**
	 * The keep-alive header is added even when the caller supplied no headers.
	 */
	private void buildHeaders(HttpRequestBase httpReqestBase, HashMap<String,String> headerList)
	{
		//add connection keep-alive
		httpReqestBase.addHeader("Connection", "keep-alive");
		
		if(headerList == null || headerList.size() == 0)
		{
			return;
		}
		
		for(Entry<String, String> entry : headerList.entrySet())
		{
			httpReqestBase.addHeader(entry.getKey(), entry.getValue());
		}

	}
	
	
	/**
	 * GET and DELETE never receive an entity, even if a payload was set on the builder. The other
	 * four verbs go through setHttpEntity. Every enum constant is matched here, and a null verb
	 * fails at the first equals call.
	 */
	private HttpRequestBase buildHttpRequestBase(HttpVerb httpVerb) throws WSException, WSParseException, XmlFileException, IOException
	{
		
		if(httpVerb.equals(HttpVerb.GET))
		{
			return new HttpGet();
		}
		
		if(httpVerb.equals(HttpVerb.DELETE))
		{
			return new HttpDelete();
		}
		
		if(httpVerb.equals(HttpVerb.DELETEPAYLOAD))
		{
			HttpDeleteWithBody httpDeleteWithBody = new HttpDeleteWithBody();
			setHttpEntity(httpDeleteWithBody);
			return httpDeleteWithBody;
		}
	
		if(httpVerb.equals(HttpVerb.PUT))
		{
			HttpPut httpPut = new HttpPut();
			setHttpEntity(httpPut);
			return httpPut;
		}
		
		if(httpVerb.equals(HttpVerb.POST))
		{
			HttpPost httpPost = new HttpPost();
			setHttpEntity(httpPost);
			return httpPost;
		}
		
		if(httpVerb.equals(HttpVerb.PATCH))
		{
			HttpPatch httpPatch = new HttpPatch();
			setHttpEntity(httpPatch);
			return httpPatch;
		}
		
		throw new IllegalArgumentException("This method is only valid for a GET or DELETE request. Please include a JSON payload");
	}


    /**
     * Each payload type checks that its data is present, throwing IllegalArgumentException if it
     * is not, and then sets the entity and a matching Content-Type. FILE adds no Content-Type
     * header here because the multipart entity carries its own content type, including the
     * boundary.
     */
    private void setHttpEntity(HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase) throws WSException, WSParseException, XmlFileException, IOException
	{
		if(payloadType == null)
		{
			return;
		}
		
		if(payloadType.equals(PayloadType.JSON))
		{
			if(this.jsonPayload == null)
			{
				throw new IllegalArgumentException("The Payload Type is JSON but there is no JSON Payload");
			}
			httpEntityEnclosingRequestBase.setEntity(buildStringEntity(this.jsonPayload));
			httpEntityEnclosingRequestBase.addHeader("Content-Type","application/json");
		}
		else if(payloadType.equals(PayloadType.XML))
		{
			if(this.xmlPayload == null)
			{
				throw new IllegalArgumentException("The Payload Type is XML but there is no XML Payload");
			}
			httpEntityEnclosingRequestBase.setEntity(buildStringEntity(this.xmlPayload));
			httpEntityEnclosingRequestBase.addHeader("Content-Type","text/xml;charset=UTF-8");
		}
		else if(payloadType.equals(PayloadType.FORM_URL))
		{
			// addFormData switches to FORM_URL even when it ignores an empty key or value, so a
			// builder whose form calls were all ignored fails here.
			if(this.formDataList == null || formDataList.size() == 0)
			{
				throw new IllegalArgumentException("The Payload Type is Form URL Ended but there is no Form Payload");
			}
			httpEntityEnclosingRequestBase.setEntity(buildUrlEncodedFormEntity(this.formDataList));
			httpEntityEnclosingRequestBase.addHeader("Content-Type","application/x-www-form-urlencoded");
		}
		else if(payloadType.equals(PayloadType.FILE))
		{
			if(this.filePayload == null)
			{
				throw new IllegalArgumentException("The Payload Type is File but there is no File Payload");
			}
			// formDataList may be null at this point; buildMultipartEntity handles that case.
			httpEntityEnclosingRequestBase.setEntity(buildMultipartEntity(this.formDataList, this.filePayload, this.fileFormKey));
		}
		else if(payloadType.equals(PayloadType.BYTEARRAY))
		{
			if(this.byteArrayPayload == null)
			{
				throw new IllegalArgumentException("The Payload Type is Byte Array but there is no Byte Array Payload");
			}
			httpEntityEnclosingRequestBase.setEntity(buildByteArrayEntity(this.byteArrayPayload));
			// The bytes are labelled text/plain whatever they contain.
			httpEntityEnclosingRequestBase.addHeader("Content-Type","text/plain");
		}
	}


    
    /**
     * The JSON is serialised by HttpConn and encoded as UTF-8. Any failure while creating the
     * entity is wrapped in a WSException that keeps the cause.
     */
    private StringEntity buildStringEntity(JsonNode jsonNode) throws WSException, WSParseException
    {
    	String jsonNodeString = HttpConn.getStringFromJsonNode(jsonNode);
        try
        {
        	return new StringEntity(jsonNodeString,StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
        	throw new WSException("Unable to create string entity from json object. " + e.getMessage(), e);
        }
    }
    

	/**
	 * Same as the JSON variant, but the text comes from HttpConn's XML serialiser.
	 */
	private StringEntity buildStringEntity(XmlFile xmlFile) throws WSException, WSParseException, XmlFileException
    {
    	String xmlFileString = HttpConn.getStringFromXmlFile(xmlFile);
        try
        {
        	return new StringEntity(xmlFileString,StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
        	throw new WSException("Unable to create string entity from xml file. " + e.getMessage(), e);
        }
    }
    

    /**
     * Each map entry becomes one name/value pair, and UrlEncodedFormEntity percent-encodes them as
     * UTF-8. The null check never triggers from setHttpEntity, which rejects a null or empty map
     * first.
     */
    private UrlEncodedFormEntity buildUrlEncodedFormEntity(HashMap<String,String> formDataList) throws WSException, WSParseException, XmlFileException
    {
    	if(formDataList == null)
    	{
    		return null;
    	}
    	
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for(Entry<String, String> entry : formDataList.entrySet())
		{
			nvps.add(new BasicNameValuePair(entry.getKey(),entry.getValue()));
		}
		
		return new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8);
    }

    
    /**
     * Each form field becomes a UTF-8 text part, and the file is added last as a binary part named
     * by fileFormKey, with the file's own name as its filename.
     */
    private HttpEntity buildMultipartEntity(HashMap<String,String> formDataList, File file, String fileFormKey) throws WSException, WSParseException, XmlFileException, IOException
    {

		final MultipartEntityBuilder miltipartBuilder = MultipartEntityBuilder
				.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		if(formDataList != null)
		{
			for(Entry<String, String> entry : formDataList.entrySet())
			{
				if(formDataList.entrySet() != null)
				{
					miltipartBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8));
				}
			}
		}

		Tika tika = new Tika();
		// Tika detects the MIME type from the file, which can raise IOException if the file cannot
		// be read. The code falls back to DEFAULT_BINARY when no type is returned.
		final String mimeType = tika.detect(file);
		final ContentType contentType = (mimeType == null) ? ContentType.DEFAULT_BINARY : ContentType.create(mimeType);
		miltipartBuilder.addBinaryBody(fileFormKey, file, contentType, file.getName());

		return miltipartBuilder.build();
    }
    

    /**
     * The entity has no content type of its own; setHttpEntity adds the header.
     */
    private HttpEntity buildByteArrayEntity(byte[] byteArrayPayload)
    {
    	return new ByteArrayEntity(byteArrayPayload);
    }
    
   

	/**
	 * Prints to standard output. The headers are read from the built request, so they include
	 * Content-Type and Connection as well as the caller's headers. The "Payload:" line repeats the
	 * type, and the payload itself is printed only for JSON, XML and FILE. For FILE, only the
	 * canonical path is printed.
	 */
	public void printConfig() throws XmlFileException, IOException
	{
		System.out.println("HTTP Request Config");
		System.out.println("  Http Verb: " + this.httpVerb);
		System.out.println("  Http Resource; " + this.httpResource);
		System.out.println("  Http URI: " + this.httpReqestBase.getURI());
		System.out.println("  Retries: " + this.numRetries);
		
		if(this.httpReqestBase.getAllHeaders().length > 0)
		{
			System.out.println("  Headers:");
			for(Header header : this.httpReqestBase.getAllHeaders())
			{
				System.out.println("    " + header.getName() + " - " + header.getValue());
			}
		}
		
		if(parameterList != null && parameterList.size() > 0)
		{
			System.out.println("  Parameters:");
			for(Entry<String, String> entry : parameterList.entrySet())
			{
				System.out.println("    " + entry.getKey() + " - " + entry.getValue());
			}
		}
		
		if(formDataList != null && formDataList.size() > 0)
		{
			System.out.println("  Form Data:");
			for(Entry<String, String> entry : formDataList.entrySet())
			{
				System.out.println("    " + entry.getKey() + " - " + entry.getValue());
			}
		}
		
		System.out.println("  Payload Type: " + this.payloadType);
		System.out.println("  Payload: " + this.payloadType);
		if(this.payloadType != null && this.payloadType.equals(PayloadType.JSON))
		{
			System.out.println(this.jsonPayload);
		}
		else if(this.payloadType != null && this.payloadType.equals(PayloadType.XML))
		{
			xmlPayload.writeXml();
		}
		else if(this.payloadType != null && this.payloadType.equals(PayloadType.FILE))
		{
			System.out.println(this.filePayload.getCanonicalPath());
		}
		
	}


	/**
	 * This is the live request, so changes made through it affect what is sent.
	 */
	public HttpRequestBase getHttpRequestBase()
	{
		return this.httpReqestBase;
	}

	
	public HttpVerb getVerb()
	{
		return this.httpVerb;
	}


	public boolean getIsDebug()
	{
		return this.isDebug;
	}
	

	public boolean getDebugFileOnError()
	{
		return this.debugFileOnError;
	}
	

	public File getDebugFile()
	{
		return this.debugFile;
	}
	

	/**
	 * Returns the same map instance the builder filled, not a copy. Headers added directly on the
	 * request, such as Connection and Content-Type, do not appear in it.
	 */
	public HashMap<String, String> getHeaderList()
	{
		return this.headerList;
	}


	public URI getURI()
	{
		return getHttpRequestBase().getURI();
	}
	
	
	public int getNumRetries()
	{
		return this.numRetries;
	}
	
	
	public static HttpRequestBuilder builder(HttpConn httpConn, HttpVerb httpVerb, String httpResource)
	{
		return new HttpRequestBuilder(httpConn, httpVerb, httpResource);
	}
	
	
	/**
	 * A mutable builder whose maps are handed to each HttpRequest by reference. add* calls made
	 * after build() therefore change the maps seen by an earlier request, but not its
	 * already-built request object.
	 */
	public static class HttpRequestBuilder
	{

		private final HttpConn httpConn;
		private final HttpVerb httpVerb;
		private final String httpResource;	
		private boolean isDebug = false;
		private boolean debugFileOnError = false;
		private String debugFilePath;
		
		private HashMap<String,String> headerList;
		private HashMap<String,String> parameterList;
		private HashMap<String,String> formDataList;
		
		private PayloadType payloadType;
		private JsonNode jsonPayload;
		private XmlFile xmlPayload;
		private File filePayload;
		private String fileFormKey;
		private byte[] byteArrayPayload;
		int numRetries = 1;
		
		
		HttpRequestBuilder(HttpConn httpConn, HttpVerb httpVerb, String httpResource)
		{
			this.httpConn = httpConn;
			this.httpVerb = httpVerb;
			this.httpResource = httpResource;
		}
		
		
		/**
		 * HttpConn receives the builder first so it can add authentication through it; this runs
		 * again on every build and execute. The check that follows covers withPayload(file, key)
		 * followed by addFormData, which leaves payloadType as FORM_URL with the file still set.
		 * That case is switched back to FILE so the form fields are sent as multipart text parts.
		 * The switch stays on the builder.
		 */
		public HttpRequest build() throws WSException, WSResultException, WSParseException, XmlFileException, IOException, URISyntaxException
		{
			this.httpConn.addAuthHeaders(this);
			
			if(this.filePayload != null && this.payloadType != null && this.payloadType.equals(PayloadType.FORM_URL))
			{
				this.payloadType = PayloadType.FILE;
			}
			
			return new HttpRequest(this);
		}
		
		
		/**
		 * The Accept header is stored in the builder's map, replacing any earlier Accept. An empty
		 * or null body returns a new empty object node instead of being parsed.
		 */
		public JsonNode executeJson() throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException, InterruptedException
		{
			this.addHeader("Accept","application/json");
			String resultString = executeString();

			if(resultString == null || resultString.length()==0)
			{
				return HttpConn.newObjectNode();
			}
			else
			{
				return HttpConn.getJsonNodeFromString(resultString);
			}
		}
		
		
		/**
		 * Same as executeJson, but an empty body returns a new empty XmlFile.
		 */
		public XmlFile executeXml() throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException, InterruptedException
		{
			this.addHeader("Accept","text/xml;charset=UTF-8");
			String resultString = this.executeString();
			
			if(resultString == null || resultString.length()==0)
			{
				return new XmlFile();
			}
			else
			{
				return HttpConn.getXmlFileFromString(resultString);
			}
		}
		
		
		/**
		 * The body is read before the finally block closes the response, and the response is
		 * closed even when reading fails.
		 */
		public String executeString() throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException, InterruptedException
		{
			CloseableHttpResponse httpResponse = null;
			
			try
			{
				httpResponse = executeHttp();
				return HttpConn.getStringFromHttpResponse(httpResponse);
			}
			finally
			{
				if(httpResponse != null)
				{
					httpResponse.close();
				}
			}
		}
		
		
		/**
		 * Same handling as executeString, but the body is returned as raw bytes.
		 */
		public byte[] executeBytes()throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException, InterruptedException
		{
			CloseableHttpResponse httpResponse = null;
			
			try
			{
				httpResponse = executeHttp();
				return HttpConn.getByteArrayFromHttpResponse(httpResponse);
			}
			finally
			{
				if(httpResponse != null)
				{
					httpResponse.close();
				}
			}
		}
		

		/**
		 * The caller receives an open response and is responsible for closing it.
		 */
		public CloseableHttpResponse executeHttp() throws WSException, WSParseException, XmlFileException, IOException, URISyntaxException, WSResultException, InterruptedException
		{
			HttpRequest httpRequest = this.build();
			return this.httpConn.executeHttpRequest(httpRequest);
		}
		
		
		public HttpRequestBuilder withDebug(boolean debug)
		{
			this.isDebug = debug;
			return this;
		}
		
		
		/**
		 * A null path is ignored and leaves earlier settings unchanged. The path field is shared
		 * with withDebugFile, so the last non-null path passed to either method is the one used.
		 */
		public HttpRequestBuilder withDebugOnError(String debugFilePath)
		{
			if(debugFilePath != null)
			{
				this.debugFileOnError = true;
				this.debugFilePath = debugFilePath;
			}
			
			return this;
		}
		

		/**
		 * Passing a non-null path also turns on debug; a null path changes nothing.
		 */
		public HttpRequestBuilder withDebugFile(String debugFilePath)
		{
			if(debugFilePath != null)
			{
				this.isDebug = true;
				this.debugFilePath = debugFilePath;
			}
			return this;
		}

		
		/**
		 * Each withPayload variant clears the other payload fields so that only one remains. None
		 * of them clears the form data, which is ignored for JSON but becomes the multipart text
		 * parts for FILE.
		 */
		public HttpRequestBuilder withPayload(JsonNode jsonNode)
		{
			this.payloadType = PayloadType.JSON;
			this.jsonPayload = jsonNode;
			this.xmlPayload = null;
			this.filePayload = null;
			this.fileFormKey = null;
			this.byteArrayPayload = null;
			return this;
		}
		

		public HttpRequestBuilder withPayload(XmlFile xmlFile)
		{
			this.payloadType = PayloadType.XML;
			this.jsonPayload = null;
			this.xmlPayload = xmlFile;
			this.filePayload = null;
			this.fileFormKey = null;
			this.byteArrayPayload = null;
			return this;
		}

		
		/**
		 * fileFormKey becomes the name of the multipart part that holds the file.
		 */
		public HttpRequestBuilder withPayload(File file, String fileFormKey)
		{
			this.payloadType = PayloadType.FILE;
			this.jsonPayload = null;
			this.xmlPayload = null;
			this.filePayload = file;
			this.fileFormKey = fileFormKey;
			this.byteArrayPayload = null;
			
			return this;
		}
		
		
		public HttpRequestBuilder withPayload(byte[] byteArrayPayload)
		{
			this.payloadType = PayloadType.BYTEARRAY;
			this.jsonPayload = null;
			this.xmlPayload = null;
			this.filePayload = null;
			this.fileFormKey = null;
			this.byteArrayPayload = byteArrayPayload;
			
			return this;
		}
		
		
		/**
		 * A null or empty key or value is silently dropped. A repeated key replaces the earlier
		 * value, unlike a direct addHeader on the request.
		 */
		public HttpRequestBuilder addHeader(String key, String value)
		{
			if(key != null && key.length() > 0)
			{
				if(value != null && value.length() > 0)
				{
					this.getHeaderList().put(key, value);
				}
			}
			return this;
		}
		

		/**
		 * Each decoded pair goes through addParameter, so pairs with empty values are dropped
		 * there.
		 */
		public HttpRequestBuilder addParameters(String parameterString) throws UnsupportedEncodingException
		{
			HashMap<String, String> parameterHash = getNameValuePairHash(parameterString);
			
			for(Entry<String, String> parameter: parameterHash.entrySet())
			{
				this.addParameter(parameter.getKey(), parameter.getValue());
			}
			
			return this;
		}
		

		public HttpRequestBuilder addParameter(String key, String value)
		{
			if(key != null && key.length() > 0)
			{
				if(value != null && value.length() > 0)
				{
					this.getParameterList().put(key, value);
				}
			}
			return this;
		}
		

		/**
		 * The type is switched to FORM_URL even when the pair itself is dropped. filePayload is
		 * not cleared, which is why build() can switch the type back to FILE.
		 */
		public HttpRequestBuilder addFormData(String key, String value)
		{
			if(key != null && key.length() > 0)
			{
				if(value != null && value.length() > 0)
				{
					this.getFormDataList().put(key, value);
				}
			}
			this.payloadType = PayloadType.FORM_URL;
			this.jsonPayload = null;
			this.xmlPayload = null;
			this.byteArrayPayload = null;
			return this;
		}
		
		
		/**
		 * HttpConn normalises the value before it is stored.
		 */
		public HttpRequestBuilder withNumRetries(int numRetries)
		{
			this.numRetries = HttpConn.buildNumRetries(numRetries);
			return this;
		}

		
		/**
		 * A leading '&' is removed, the string is split on '&', and pieces with no '=' or with '='
		 * as the first character are skipped. Names and values are URL-decoded, and a later
		 * duplicate name overwrites an earlier one. Example: "&a=1&b=x%20y&=z&c" gives {a=1, b="x
		 * y"}. "d=" gives d="", which addParameter then drops.
		 */
		private HashMap<String,String> getNameValuePairHash(String parameterString) throws UnsupportedEncodingException
		{
			HashMap<String,String> nameValuePairHash = new HashMap<String,String>();
			if(parameterString != null)
			{
				if(parameterString.startsWith("&"))
				{
					parameterString = parameterString.substring(1);
				}
				for(String param : parameterString.split("&"))
				{
					int idx = param.indexOf('=');
					if(idx > 0)
					{
						String name = URLDecoder.decode(param.substring(0, idx), "UTF-8");
						String value = URLDecoder.decode(param.substring(idx + 1), "UTF-8");
						nameValuePairHash.put(name, value);
					}
				}
			}
			return nameValuePairHash;
		}
		
	
		/**
		 * The map is created lazily, so it stays null for the constructor when nothing was added.
		 */
		private HashMap<String, String> getHeaderList()
		{
			if(headerList == null)
			{
				setHeaderList(new HashMap<String,String>());
			}
			return headerList;
		}
		

		private HashMap<String, String> getParameterList()
		{
			if(parameterList == null)
			{
				setParameterList(new HashMap<String,String>());
			}
			return parameterList;
		}
		
		
		private HashMap<String, String> getFormDataList()
		{
			if(formDataList == null)
			{
				setFormDataList(new HashMap<String,String>());
			}
			return formDataList;
		}


		private void setHeaderList(HashMap<String, String> parameterList)
		{
			this.headerList = parameterList;
		}


		private void setParameterList(HashMap<String, String> parameterList)
		{
			this.parameterList = parameterList;
		}
		

		private void setFormDataList(HashMap<String, String> formDataList)
		{
			this.formDataList = formDataList;
		}	

	}


	
	
}
