package com.selvavia.dataProc;

import com.niku.union.security.StringEncrypter;
import com.selvavia.db.DBResultSet;
import com.selvavia.utils.EncryptionException;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.ws.HttpClosable;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpConnBasic;
import com.selvavia.ws.HttpConnLocal;
import com.selvavia.ws.HttpConnNoAuth;
import com.selvavia.ws.HttpConnOAuth;
import com.selvavia.ws.HttpConnToken;
import com.selvavia.ws.RestConnCrh;
import com.selvavia.ws.WSException;
import com.selvavia.ws.sftp.JSchConnReflect;
import com.selvavia.ws.sftp.SFTPException;
import com.selvavia.ws.soap.PortalConn;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/*
 * Manages all the connections for the data action
 * Each connection is unique and could be 
 *    -- A web service connection
 *    -- HTTP connection
 *    -- SFTP connection
 *    -- etc..
 * Connections is stored in a list
 *    -- This list does not allow duplicates. If a connection with the same ID already exists no new connection
 *             is created
 * 
 */
public class DataConnManager {
	
	//static final variables
	public static final String formLineSeparator="~\\|~";
	/**
	 * These separators go to String.split and so are regular expressions. The pipe is escaped
	 * because a bare "|" would mean alternation; "~=~" has no metacharacters and needs no escape.
	 */
	public static final String formKeyValueSeparator="~=~";
	
	//instance variables
	private HashMap<String, HttpClosable> connectionList;
	
	
	/*
	 * Constructor
	 */
	public DataConnManager() {
		
		//initialize the connection list
		setConnectionList(new HashMap<String, HttpClosable>());
		
	}
	

	/*
	 * Adds a connection to the connection manager
	 */
	public void addConnection(DataProcessor dataProcessor, DataProcess dataProcess, DBResultSet rs)  throws SQLException, WSException, XmlFileException, IOException, URISyntaxException, EncryptionException, ClassNotFoundException, IllegalArgumentException, SFTPException, DataProcessorException, com.niku.union.security.SecurityException, StringEncrypter.EncryptionException {
		
		
		//get the connection parameters
		String connectionID = rs.getString("CONNECTION_ID");
		
		//if the connection id already exists, then nothing needs to be done
		if (getConnectionList().containsKey(connectionID) == true) {
			
			// The first row seen for an ID wins. Later rows with the same ID are ignored and none
			// of their columns are read.
			return;
			
		} //END if the connection id already exists, then nothing needs to be done
		
		int connectionTypeID = rs.getInt("CONNECTION_TYPE_ID");
		String connectionType = rs.getString("CONNECTION_TYPE");
		
		//if it is a local HTTP connection named as a BC CRH connection, then build a CRH connection
		if (connectionTypeID == 9 && rs.getString("CONNECTION_NAME").endsWith("- BC CRH")) {
			// A type 9 row whose name ends in "- BC CRH" is routed to the type 13 case. The type
			// name changes with it, but that name is used only in the error message below.
			connectionTypeID = 13;
			connectionType = "CustomerResourceHandler";
		} //END if it is a local HTTP connection named as a BC CRH connection
		
		//process the request based on the connection type
		switch (connectionTypeID) {
		
			//Local XOG connection
			case 1:
				addLocalXogConnection(dataProcessor, dataProcess, connectionTypeID, connectionID, rs);
				break;

			//External XOG connection
			case 2:
				addExternalXogConnection(dataProcessor, connectionTypeID, connectionID, rs);
				break;

			//HTTP web service basic authentication connection
			case 3:
				addHttpConnectionBasic(dataProcessor, dataProcess, connectionTypeID, connectionID, rs);
				break;
			
			//Portal WSDL connection
			case 4:
				addCAPortalConnection(dataProcessor, connectionTypeID, connectionID, rs);
				break;

			//HTTP web service OAuth authentication connection
			case 5:
				addRestOauthConnection(dataProcessor, dataProcess, connectionTypeID, connectionID, rs);
				break;

			//HTTP no authentication connection
			case 8:
				addHttpConnectionNoAuth(dataProcessor, dataProcess, connectionTypeID, connectionID, rs);
				break;
				
			//HTTP local connection
			case 9:
				addHttpConnectionLocal(dataProcessor, dataProcess, connectionTypeID, connectionID, rs);
				break;

			//SFTP password connection
			case 10:
				addSFTPConnection(dataProcessor, connectionTypeID, connectionID, rs);
				break;

			//SFTP key connection
			case 11:
				addSFTPKeyConnection(dataProcessor, connectionTypeID, connectionID, rs);
				break;
				
			//HTTP web service token authentication connection
			case 12:
				addHttpConnectionToken(dataProcessor, connectionTypeID, connectionID, rs);
				break;
			
			//Customer resource handler connection
			case 13:
				addRestConnCrh(dataProcessor, connectionTypeID, connectionID, rs);				
				break;
				
			//Illegal connection type
			default:
				
				// Types 6 and 7, and any other unlisted ID, end up here. CONNECTION_TYPE is used
				// only for this message.
				throw new DataProcessorException("Unable to form a connection. Illegal Connection Type: " + connectionType);

		} //END process the request based on the connection type

	} //END addConnection method
	

	/*
	 *  Adds a local XOG session connection
	 */
	private void addLocalXogConnection(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws WSException, SQLException, XmlFileException, IOException, URISyntaxException {
		
		//create a new web service connection
		//get the url and the user name
		String connectionHost = getConnectionLocalHost(dataProcessor, dataProcess, rs);
		String connectionUser = getConnectionUser(dataProcessor, rs);
		
		//login to CA
		XogSession xogSession;
		
		if (connectionHost == null) {
			xogSession = new XogSession(connectionUser);
		} else {
			xogSession = new XogSession(connectionHost, connectionUser);
		}
		
		//add the web service connection to the connection list
		addConnection(connectionID, xogSession);
		
	} //END addLocalXogConnection method
	

	/*
	 * Adds an external XOG connection
	 */
	private void addExternalXogConnection(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs) throws XmlFileException, IOException, SQLException, EncryptionException, URISyntaxException, WSException, StringEncrypter.EncryptionException {
		
		//get the password to log in to CA
		String connectionPassword = rs.getString("CONNECTION_PASSWORD");
		String connectionPasswordE = rs.getString("CONNECTION_PASSWORD_E");
		String password = EncryptionUtilsAES.getSensitiveInfo(connectionPassword, connectionPasswordE);

		//get the url and the user name
		String connectionHost = getConnectionHost(dataProcessor, rs);
		String connectionUser = getConnectionUser(dataProcessor, rs);
		
		//login to CA
		XogSession xogSession = new XogSession(connectionHost, connectionUser, password);
		
		//add the web service connection to the connection list
		addConnection(connectionID, xogSession);


	} //END addExternalXogConnection method
	
	
	/*
	 * Adds an Http username and password connection
	 */
	private void addHttpConnectionBasic(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws SQLException, EncryptionException, URISyntaxException, WSException, XmlFileException, StringEncrypter.EncryptionException, IOException {

		HttpConnBasic httpConnBasic = getHttpConnBuilder(dataProcessor, dataProcess, connectionTypeID, connectionID, rs).buildBasic();

		//add the web service connection to the connection list
		addConnection(connectionID, httpConnBasic);

	} //END addHttpConnectionBasic method
		
	
	
	
	/*
	 * Adds an Http token authentication connection
	 */
	private void addHttpConnectionToken(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs) throws WSException, SQLException, XmlFileException, IOException, URISyntaxException, com.niku.union.security.SecurityException, EncryptionException, StringEncrypter.EncryptionException {

		//get the token, if it is secured, it needs to be decrypted
		HttpConn.TokenType tokenType = getTokeType(rs.getInt("TOKEN_TYPE"));
		// TOKEN_TYPE is mapped first, so an unknown type throws before the token columns are read.
		String token = EncryptionUtilsAES.getSensitiveInfo(rs.getString("TOKEN"), rs.getString("TOKEN_E"));
		
		// The token connection does not use the shared builder, so only the host and the token are
		// set. The host must be non-empty or "${internal}".
		HttpConnToken httpConn = HttpConn.builder()
										.withHost(getConnectionHost(dataProcessor, rs))
										.withToken(tokenType, token, rs.getString("TOKEN_HEADER_KEY"))
										.buildToken();
		
		//add the web service connection to the connection list
		addConnection(connectionID, httpConn);

	} //END addHttpConnectionToken method
		
	
	
	/*
	 * Adds an Http local connection
	 */
	private void addHttpConnectionLocal(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws WSException, SQLException, XmlFileException, IOException, URISyntaxException, com.niku.union.security.SecurityException, EncryptionException, StringEncrypter.EncryptionException {

		HttpConnLocal httpConnLocal = getHttpConnBuilder(dataProcessor, dataProcess, connectionTypeID, connectionID, rs).buildLocal();
				
		//add the web service connection to the connection list
		addConnection(connectionID, httpConnLocal);
		
	} //END addHttpConnectionLocal method
	
	
	/*
	 * Adds an Http no authentication connection
	 */
	private void addHttpConnectionNoAuth(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws SQLException, EncryptionException, URISyntaxException, WSException, XmlFileException, StringEncrypter.EncryptionException, IOException {

		HttpConnNoAuth httpConnNoAuth = getHttpConnBuilder(dataProcessor, dataProcess, connectionTypeID, connectionID, rs).buildNoAuth();

		//add the web service connection to the connection list
		addConnection(connectionID, httpConnNoAuth);

	} //END addHttpConnectionNoAuth method
	

	
	
	/*
	 * Adds an OAuth web service connection
	 */
	private void addRestOauthConnection(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws SQLException, EncryptionException, WSException, IOException, URISyntaxException, XmlFileException, StringEncrypter.EncryptionException {

		HttpConnOAuth httpConnOAuth = getHttpConnBuilder(dataProcessor, dataProcess, connectionTypeID, connectionID, rs).buildOAuth();

		//add the web service connection to the connection list
		addConnection(connectionID, httpConnOAuth);

	} //END addRestOauthConnection method
	
	
	/**
	 * This builder is shared by types 3, 5, 8 and 9. It reads every credential column whatever the
	 * type, and each build method takes what it needs.
	 */
	private HttpConn.HttpConnBuilder getHttpConnBuilder(DataProcessor dataProcessor, DataProcess dataProcess, int connectionTypeID, String connectionID, DBResultSet rs) throws SQLException, WSException, EncryptionException, StringEncrypter.EncryptionException, IOException {
		
		//get the password
		String password = EncryptionUtilsAES.getSensitiveInfo(rs.getString("CONNECTION_PASSWORD"), rs.getString("CONNECTION_PASSWORD_E"));

		//get the token, if it is secured, it needs to be decrypted
		String token = EncryptionUtilsAES.getSensitiveInfo(rs.getString("TOKEN"), rs.getString("TOKEN_E"));

		//get the client secret, if it is secured, it needs to be decrypted
		String clientSecret = EncryptionUtilsAES.getSensitiveInfo(rs.getString("CLIENT_SECRET"), rs.getString("CLIENT_SECRET_E"));

		//get the refresh token, if it is secured, it needs to be decrypted
		String refreshToken = EncryptionUtilsAES.getSensitiveInfo(rs.getString("REFRESH_TOKEN"), rs.getString("REFRESH_TOKEN_E"));
		
		//get the url and the user name
		//if it is a local connection, then the host URL should be the local CA Server URL
		String host;
		String user=null;
		
		// Local types go through getConnectionLocalHost, where an empty host or "${internal}"
		// falls back to the environment URL. Every other type needs a non-empty CONNECTION_HOST.
		if(connectionTypeID == 9 || connectionTypeID == 1) {
			host = getConnectionLocalHost(dataProcessor, dataProcess, rs);
		} else {
			host = getConnectionHost(dataProcessor, rs);
		}
		
		//a no authentication connection has no user
		if (connectionTypeID != 8) {
			// User starts as null and stays null for type 8. As a result no Basic string is built,
			// and "${_httpUser}" is not substituted in the token request.
			user = getConnectionUser(dataProcessor, rs);
		}
		
		String basicAuthString = null;
		
		// The Basic auth string is built only when both the user and the password are present.
		if (user != null && password != null) {
			basicAuthString = HttpConn.buildAuthString("Basic", user, password);
		}
		

		//get OAuth parameters
		String authUrl = rs.getString("OAUTH_AUTH_URL");
		String clientID = rs.getString("CLIENT_ID");
		String oauthScope = rs.getString("OAUTH_SCOPE");
		String clientAuthString = null;
		
		if (clientID != null && clientSecret != null) {
			
			clientAuthString = HttpConn.buildAuthString("Basic", clientID, clientSecret);
			
		}
		
		// When TOKEN_REQUEST_PARAMS is null, a null form map goes to the builder.
		String tokenRequestParamsString = rs.getString("TOKEN_REQUEST_PARAMS");
		HashMap<String, String> tokenRequestFormMap = null;

		//build the token request from the parameters
		if (tokenRequestParamsString != null) {
			
			//build the connection parameter that can be used for substitution
			HashMap<String, String> connectionParams = new HashMap<String, String>();
			
			// These placeholders may appear in TOKEN_REQUEST_PARAMS. Any entry whose value is null
			// is skipped during substitution.
			connectionParams.put("${_httpHost}", host);
			connectionParams.put("${_httpUser}", user);
			connectionParams.put("${_httpPassword}", password);
			connectionParams.put("${_httpBasicString}", basicAuthString);
			connectionParams.put("${_httpToken}", token);
			connectionParams.put("${_httpAuthUrl}", authUrl);
			connectionParams.put("${_httpClientID}", clientID);
			connectionParams.put("${_httpClientSecret}", clientSecret);
			connectionParams.put("${_httpClientAuthString}", clientAuthString);
			connectionParams.put("${_httpClientScope}", oauthScope);
			connectionParams.put("${_httpRefreshToken}", refreshToken);

			
			tokenRequestFormMap = buildTokenRequestForm(tokenRequestParamsString, connectionParams);
			
		}
		
		// This builder always sets the token as a Bearer token. Only the type 12 path reads
		// TOKEN_TYPE.
		HttpConn.HttpConnBuilder httpConnBuilder = HttpConn.builder()
										.withConnectionID(connectionID)
										.withHost(host)
										.withUser(user)
										.withPassword(password)
										.withToken(HttpConn.TokenType.BEARER, token)
										.withAuthUrl(authUrl)
										.withClientID(clientID)
										.withClientSecret(clientSecret)
										.withClientScope(oauthScope)
										.withTokenRequestForm(tokenRequestFormMap)
										.withRefreshToken(refreshToken);
		
		return httpConnBuilder;
		
	} //END getHttpConnBuilder method

	
	private HashMap<String, String> buildTokenRequestForm(String tokenRequestParamsString, HashMap<String, String> connectionParams) {
		
		//if there is noting to build, then return a null
		if (tokenRequestParamsString == null) {
			
			return null;
			
		} //END if there is noting to build, then return a null
		
		// Carriage returns and line feeds are removed before substitution. The stored text may be
		// spread over several lines, but only "~|~" separates form entries. Substituted values
		// keep any line breaks they contain.
		tokenRequestParamsString = tokenRequestParamsString.replace("\r", "");
		tokenRequestParamsString = tokenRequestParamsString.replace("\n", "");
		
		//replace the connection parameters in the token request string
		for (Map.Entry<String, String> entry : connectionParams.entrySet()) {
			
			// A placeholder whose value is null stays in the text literally. HashMap iteration
			// order is not fixed, so if one value contains another placeholder, whether that
			// placeholder is replaced depends on the order.
			if (entry.getValue() != null) {
				
				tokenRequestParamsString = tokenRequestParamsString.replace(entry.getKey(), entry.getValue());
				
			} //END if the connection param is not null
			
		} //END loop through the connection parameters
		
		HashMap<String, String> tokenRequestFormMap = new HashMap<String, String>();
		
		//split the string into separate lines
		String[] tokenRequestParamLines = tokenRequestParamsString.split(formLineSeparator);
		
		// Each "~|~" segment must hold exactly one "~=~". For example,
		// "grant_type~=~refresh_token~|~scope~=~${_httpClientScope}" yields
		// grant_type=refresh_token and scope=<the OAuth scope>. A trailing "~|~" is harmless
		// because split drops trailing empty strings, but an empty segment in the middle fails the
		// check below.
		for(String tokenParamLine: tokenRequestParamLines) {
			
			//get the parameter key and value
			String[] tokenParamKeyValuePair = tokenParamLine.split(formKeyValueSeparator);
			
			// A value that itself contains "~=~" splits into three parts and is rejected. So is an
			// empty value such as "key~=~", because split drops the trailing empty string and
			// leaves one part.
			if (tokenParamKeyValuePair.length != 2) {
				
				throw new IllegalArgumentException("Unable to parse the OAuth Token Request. The value must contain a separator: " + tokenParamLine);
				
			}
			
			// Keys and values are trimmed. A repeated key keeps the value of its last segment.
			tokenRequestFormMap.put(tokenParamKeyValuePair[0].trim(), tokenParamKeyValuePair[1].trim());
			
		} //END loop through the token parameter lines
		
		return tokenRequestFormMap;
		
	} //END buildTokenRequestForm method
	
	
	/**
	 * Maps 1 to Bearer, 2 to Header and 3 to Query Param. Any other value, including 0, throws
	 * IllegalArgumentException.
	 */
	private HttpConn.TokenType getTokeType(int tokenTypeID) {
		
		if (tokenTypeID == 1) {
			
			return HttpConn.TokenType.BEARER;
			
		} else if(tokenTypeID == 2) {
			
			return HttpConn.TokenType.HEADER;
			
		} else if(tokenTypeID == 3) {
			
			return HttpConn.TokenType.QUERY_PARAM;
			
		} else {
			
			throw new IllegalArgumentException("The Token Type must be either Bearer, Header, or Query Param");
			
		}
			
	} //END getTokeType method
	
	
	/*
	 * Adds a RestCrh connection
	 */
	private void addRestConnCrh(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs) throws WSException, SQLException, XmlFileException, IOException, URISyntaxException, com.niku.union.security.SecurityException {
		
		//create a new web service connection
		//get the user name
		RestConnCrh restConnCrh = new RestConnCrh(getConnectionUser(dataProcessor, rs));
		
		//add the web service connection to the connection list
		addConnection(connectionID, restConnCrh);
		
	} //END addRestConnCrh method
	

	/*
	 * Adds an CA Portal connection
	 */
	private void addCAPortalConnection(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs) throws SQLException, EncryptionException, URISyntaxException, WSException, XmlFileException, StringEncrypter.EncryptionException {
		
		//get the password
		String password = EncryptionUtilsAES.getSensitiveInfo(rs.getString("CONNECTION_PASSWORD"), rs.getString("CONNECTION_PASSWORD_E"));
		
		//create a new web service connection
		String portalTenant = rs.getString("PORTAL_TENANT");
		PortalConn portalConn = new PortalConn(getConnectionHost(dataProcessor, rs), getConnectionUser(dataProcessor, rs), password, portalTenant);
		
		//add the web service connection to the connection list
		addConnection(connectionID, portalConn);
		
	} //END addCAPortalConnection method


	/*
	 * Adds an sftp username and password connection
	 */
	public void addSFTPConnection(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs)  throws ClassNotFoundException, IllegalArgumentException, IOException, SQLException, EncryptionException, SFTPException, StringEncrypter.EncryptionException, WSException  {
		
		//load the Jsch class
		Class jschClass = dataProcessor.loadJsch();
		
		//get the connection parameters
		String host = getConnectionHost(dataProcessor, rs);		//connection host
		String user = getConnectionUser(dataProcessor, rs);		//connection user
		int port = rs.getInt("CONNECTION_PORT");				//connection port number
		

		//get the password, if it is secured, it needs to be decrypted
		String pass = EncryptionUtilsAES.getSensitiveInfo(rs.getString("CONNECTION_PASSWORD"), rs.getString("CONNECTION_PASSWORD_E"));
		
		//get the sftp jsch connection
		JSchConnReflect jschConn = new JSchConnReflect(host, user, pass, port, jschClass);
		
		//add the web service connection to the connection list
		addConnection(connectionID, jschConn);
		
	} //END addSFTPConnection method
		
	
	/*
	 * Adds an sftp username and key connection
	 */
	public void addSFTPKeyConnection(DataProcessor dataProcessor, int connectionTypeID, String connectionID, DBResultSet rs)  throws ClassNotFoundException, IllegalArgumentException, IOException, SQLException, EncryptionException, SFTPException, StringEncrypter.EncryptionException, WSException   {
		
		//load the Jsch class
		Class jschClass = dataProcessor.loadJsch();

		//get the connection parameters
		String host = getConnectionHost(dataProcessor, rs);		//connection host
		String user = getConnectionUser(dataProcessor, rs);		//connection user
		int port = rs.getInt("CONNECTION_PORT");				//connection port number
		
		//get the ssh key, if it is secured, it needs to be decrypted
		String sshKey = EncryptionUtilsAES.getSensitiveInfo(rs.getString("SSH_KEY"), rs.getString("SSH_KEY_E"));

		//get the sftp jsch connection
		JSchConnReflect jschConn = new JSchConnReflect(host, user, sshKey.getBytes(), port, jschClass);
		
		//add the web service connection to the connection list
		addConnection(connectionID, jschConn);
		
	} //END addSFTPKeyConnection method

	
	/*
	 * Gets the url for the local environment.
	 * If a host is set, the data parameters are substituted into it.
	 * Otherwise, the url is taken from the configuration manager.
	 */
	private String getConnectionLocalHost(DataProcessor dataProcessor, DataProcess dataProcess, DBResultSet rs) throws SQLException, WSException {

		//get the connection host
		String connectionHost = rs.getString("CONNECTION_HOST");
		
		//if a specific host was set, then substitute the data parameters and return it
		if (connectionHost != null && connectionHost.length() != 0 && connectionHost.equalsIgnoreCase("${internal}") == false) {
			
			// Data parameters are substituted only into an explicitly set host. An empty host or
			// "${internal}" (in any case) uses the environment URL instead.
			String hashKey;
			String hashValue;
			
			//loop through each available substitution
			for(Map.Entry<String, String> entry: dataProcess.getDataParamsList().entrySet()) {
				
				//get the key and value for the substitution
				hashKey = dataProcess.buildReplaceValue(entry.getKey());
				hashValue = entry.getValue();
				// A null parameter value is replaced by an empty string here, unlike token request
				// placeholders, which stay in place.
				hashValue = hashValue==null?"":hashValue;
		
				//replace each instance of the key with the value
				connectionHost = connectionHost.replace(hashKey, hashValue);
				// Three spellings are replaced: the key as built, its upper case and its lower
				// case. Other mixed-case spellings are left in the host.
				connectionHost = connectionHost.replace(hashKey.toUpperCase(), hashValue);
				connectionHost = connectionHost.replace(hashKey.toLowerCase(), hashValue);
				
			} //END loop through each available substitution

			
			return connectionHost;
			
		}
		
		//get the url from the environment manager
		try {
			
			// The WSException for an empty URL is also caught below and wrapped again. Callers
			// therefore always get the outer message with a cause attached.
			String baseURL = dataProcessor.getEnvronmentURL();
			
			if (baseURL == null || baseURL.length() == 0) {
				
				throw new WSException("Unable to get the base url from the configuration manager.");
				
			}
			
			return baseURL;
		
		} catch (Exception e) {
			
			throw new WSException("Unable to get the base url from the configuration manager. " + e.getMessage(), e);
			
		}
			

	} //END getConnectionLocalHost method

	
	/*
	 * Gets the CA Host.
	 * If it is set to the internal placeholder, the url from the configuration manager is used.
	 * Otherwise, the connection host is returned as is.
	 */
	private String getConnectionHost(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, WSException {

		//get the connection host
		String connectionHost = rs.getString("CONNECTION_HOST");
		
		//if the connection host is not defined
		if(connectionHost == null || connectionHost.length() == 0) {
			
			// A missing host is reported as an SQLException, the same as a missing user.
			throw new SQLException("The connection must have a Host");
			
		} //END if the connection host is not defined

		//if a specific host was set, then return the connection host
		if (connectionHost.equalsIgnoreCase("${internal}") == false) {
			
			return connectionHost;
			
		}
		
		//get the url from the environment manager
		try {
			
			String baseURL = dataProcessor.getEnvronmentURL();
			
			if (baseURL == null || baseURL.length() == 0) {
				
				throw new WSException("Unable to get the base url from the configuration manager.");
				
			}
			
			return baseURL;
		
		} catch (Exception e) {
			
			throw new WSException("Unable to get the base url from the configuration manager. " + e.getMessage(), e);
			
		}
			

	} //END getConnectionHost method

	
	
	
	/*
	 * Gets the CA User Name
	 */
	private String getConnectionUser(DataProcessor dataProcessor, DBResultSet rs) throws SQLException {

		String userName = rs.getString("CONNECTION_USER");
		
		//if the user name is not defined
		if(userName == null || userName.length() == 0) {
			
			throw new SQLException("The connection must have a User Name");
			
		} //END if the user name is not defined
		
		//if the connection user is the initiator user name, then return the initiator user name
		if (userName.equalsIgnoreCase("${initiatorUserName}")) {
			
			userName = dataProcessor.getClarityUserName();
			
			return userName;
			
		} //END if the connection user is the initiator user name, then return the initiator user name
		
		return userName;
			
	} //END getConnectionUser method
	

	/*
	 * Adds a connection to the connection list
	 */
	private void addConnection(String connectionID, HttpClosable httpClosable) {
		
		//add the connection to the connection list
		getConnectionList().put(connectionID, httpClosable);
		
	} //END addConnection HttpClosable method

	
	/*
	 * Gets the XOG connection for a specific connection ID
	 */
	public XogSession getXogSession(String connectionID) throws DataProcessorException {

		
		//get the wsConn method
		HttpClosable wsConn = getConnection(connectionID);
		
		//if the wsConn is not a XOG Session
		if(!(wsConn instanceof XogSession)) {
			
			throw new DataProcessorException("Connection ID " + connectionID + " is not a Xog Session");
			
		}
		
		return (XogSession)wsConn;

	} //END getXogSession method
	
	
	/*
	 * Gets the HTTP connection for a specific connection ID
	 */
	public HttpConn getHttpConn(String connectionID) throws DataProcessorException {

		
		//get the wsConn method
		HttpClosable httpClosable = getConnection(connectionID);
		
		//if the wsConn is not a Rest Connection
		if(!(httpClosable instanceof HttpConn)) {
			
			throw new DataProcessorException("Connection ID " + connectionID + " is not a Rest Connection");
			
		}
		
		return (HttpConn)httpClosable;

	} //END getHttpConn method
	
	
	/*
	 * Gets the RestConnCrh connection for a specific connection ID
	 */
	public RestConnCrh getRestConnCrh(String connectionID) throws DataProcessorException {

		
		//get the httpClosable method
		HttpClosable httpClosable = getConnection(connectionID);
		
		//if the httpClosable is not a Rest Connection CRH
		if(!(httpClosable instanceof RestConnCrh)) {
			
			throw new DataProcessorException("Connection ID " + connectionID + " is not a Rest Connection CRH");
			
		}
		
		return (RestConnCrh)httpClosable;

	} //END getRestConnCrh method
	
	
	/*
	 * Gets the CA Portal connection for a specific connection ID
	 */
	public PortalConn getPortalConn(String connectionID) throws DataProcessorException {

		
		//get the wsConn method
		HttpClosable wsConn = getConnection(connectionID);
		
		//if the wsConn is not a CA Portal Connection
		if(!(wsConn instanceof PortalConn)) {
			
			throw new DataProcessorException("Connection ID " + connectionID + " is not a Portal Connection");
			
		}
		
		return (PortalConn)wsConn;

	} //END getPortalConn method
	

	/*
	 * Gets the SFTP connection for a specific connection ID
	 */
	public JSchConnReflect getSftpConn(String connectionID) throws DataProcessorException {

		
		//get the wsConn method
		HttpClosable wsConn = getConnection(connectionID);
		
		//if the wsConn is not a SFTP Connection
		if(!(wsConn instanceof JSchConnReflect)) {
			
			throw new DataProcessorException("Connection ID " + connectionID + " is not a SFTP Connection");
			
		}
		
		return (JSchConnReflect)wsConn;

	} //END getSftpConn method
	

	/*
	 * Gets the connection with the specified ID
	 */
	private HttpClosable getConnection(String connectionID) throws DataProcessorException {
		

		//if the connection ID is not specified
		if(connectionID == null || connectionID.length() == 0) {
			
			throw new DataProcessorException("A connection ID must be supplied to get a connection. Make sure the data action has a connection specified.");
			
		}
		
		//if the connection ID does not exist
		if (getConnectionList().containsKey(connectionID) == false) {
			
			throw new DataProcessorException("The connection manager does not contain a connection with ID: " + connectionID);
			
		} //END if the connection ID does not exist

		return getConnectionList().get(connectionID);

	} //END getConnection method
	
	
	/*
	 * Closes all the connections
	 */
	public void closeConnections() {

		// Each close is wrapped on its own, so one failure does not stop the others, and its
		// exception is discarded. The finally block empties the map in every case, after which the
		// same IDs can be added again.
		try {
			
			//loop through all the keys in the hashmap
			for(Map.Entry<String, HttpClosable> entry: getConnectionList().entrySet()) {
				
				try {
					
					//try to close the connections
					entry.getValue().close();
					
				} catch (Exception e) {}
					
			} //END loop through all the keys in the hashmap
			
		} finally {
			
			//destroy the list after all the connections are destroyed
			getConnectionList().clear();
			
		}
		
	} //END closeConnections method
	
	
	/*
	 * Gets the connection list
	 */
	private HashMap<String, HttpClosable> getConnectionList() {
		return connectionList;
	}
	
	
	/*
	 * Sets the connection list
	 */
	private void setConnectionList(HashMap<String, HttpClosable> connectionList) {
		this.connectionList = connectionList;
	}
			
	
}
