package com.selvavia.ws.soap;

import com.selvavia.ws.HttpClosable;
import com.selvavia.ws.HttpConn;
import com.selvavia.ws.HttpRequest;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.WSResultException;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.w3c.dom.Node;

/**
 * Builds SOAP envelopes for getting, adding or modifying, and removing a portal user, and posts
 * them through one HttpConn. The tenant is fixed at construction because setTenant is private. The
 * option fields are read each time an add/modify payload is built, so setters change only payloads
 * built afterwards.
 */
public class PortalConn implements HttpClosable {

	/**
	 * End point for the CA Portal.
	 */
	public static final String portalEndpoint = "https://ondemand.ca.com/tunnel-web/secure/axis/Portlet_Odp_OdpUserService?wsdl";

	/**
	 * Class that encapsulates the connection to the Portal
	 */
	private final HttpConn httpConn;

	/**
	 * The default Tenant
	 */
	private String tenant;

	/**
	 * If the APP_INSTANCE list for a user should be additive
	 */
	private boolean additiveAppInstList;

	/**
	 * Default password for the user, this will be used for any new user created
	 * or updated
	 */
	private String defaultPassword;

	/**
	 * Force a password reset
	 */
	private boolean forcePasswordReset;

	/**
	 * Send a welcome email for any new user create.
	 */
	private boolean sendWelcomeEmail;

	/**
	 * Should the user be locked
	 */
	private boolean lockout;

	/**
	 * the timezone that is passed into the Portal
	 */
	private String timezone;

	/**
	 * Uses the portalEndpoint constant as the host. The defaults are additive app instance lists,
	 * no forced password reset and no welcome email. lockout stays false and defaultPassword and
	 * timezone stay null, so their nodes are left out until set.
	 */
	public PortalConn(String portalUser, String portalPassword, String tenant) throws URISyntaxException, WSException, XmlFileException {
		this.additiveAppInstList = true;
		this.forcePasswordReset = false;
		this.sendWelcomeEmail = false;
		httpConn = HttpConn.builder().withHost(portalEndpoint).withUser(portalUser).withPassword(portalPassword).buildBasic();

		this.setTenant(tenant);
	}

	/**
	 * Same defaults as the other constructor, but the portalEndpoint parameter hides the constant,
	 * so requests go to the given host.
	 */
	public PortalConn(String portalEndpoint, String portalUser, String portalPassword, String tenant) throws URISyntaxException, WSException, XmlFileException {
		this.additiveAppInstList = true;
		this.forcePasswordReset = false;
		this.sendWelcomeEmail = false;
		httpConn = HttpConn.builder().withHost(portalEndpoint).withUser(portalUser).withPassword(portalPassword).buildBasic();

		this.setTenant(tenant);
	}

	/*************************************************************************************************/
	/** THE MAIN METHODS **/
	/*************************************************************************************************/

	/**
	 * Return the user information
	 * 
	 * @param userEmail
	 *            the email address of the user
	 * @see PortalConn#executeXml(XmlFile)
	 * @return any information about the portal user.
	 * @throws IOException
	 * @throws XmlFileException
	 * @throws WSException
	 * @throws WSResultException
	 * @throws WSParseException
	 * @throws InterruptedException
	 */
	public XmlFile portalUserGet(String userEmail) throws XmlFileException, WSException, WSResultException, IOException, URISyntaxException, WSParseException, InterruptedException {
		// Rejects a null or empty email before any request is built or sent.
		if (userEmail == null || userEmail.length() == 0) throw new WSException("A user name is requried to get a user from the portal");

		XmlFile xmlResponse = this.executeXml(this.portalUserGetPayload(userEmail));
		return xmlResponse;
	}

	/**
	 * Adds or modifies a user in the portal without any app instances
	 * 
	 * @param userName
	 *            the user name (email address)
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            true/false - controls if the user is active
	 * @see #portalUserAddModify(String, String, String, String, ArrayList)
	 * @return {@link XmlFile} of the http response
	 * @throws XmlFileException
	 * @throws WSException
	 * @throws WSResultException
	 * @throws InterruptedException
	 * @throws WSParseException
	 * @throws URISyntaxException
	 * @throws IOException
	 */
	public XmlFile portalUserAddModify(String userName, String lastName, String firstName, String portalStatus) throws XmlFileException, WSException, WSResultException, IOException,
			URISyntaxException, WSParseException, InterruptedException {
		// The cast is needed because a bare null matches both the String and ArrayList overloads,
		// which would not compile. The ArrayList overload is chosen so no appInstances node is
		// written.
		return this.portalUserAddModify(userName, lastName, firstName, portalStatus, (ArrayList<String>) null);
	}

	/**
	 * Adds or modifies a user in the portal
	 * 
	 * @param userName
	 *            the user name (email address)
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            true/false - controls if the user is active
	 * @param appInstances
	 *            the list of app instances. This string will be split on ","
	 *            and the entries trimmed before being sent to the portal
	 * @see #portalUserAddModifyPayload(String, String, String, String, String)
	 * @return {@link XmlFile} of the http response
	 * @throws URISyntaxException
	 * @throws InterruptedException
	 * @throws WSParseException
	 * @throws IOException
	 * @throws WSResultException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XmlFile portalUserAddModify(String userName, String lastName, String firstName, String portalStatus, String appInstances) throws XmlFileException, WSException, WSResultException,
			IOException, URISyntaxException, WSParseException, InterruptedException {
		// The comma-separated string is split by the payload builder, not here.
		return executeXml(this.portalUserAddModifyPayload(userName, lastName, firstName, portalStatus, appInstances));
	}

	/**
	 * Adds or modifies a user in the portal
	 * 
	 * @param userName
	 *            the user name (email address)
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            true/false - controls if the user is active
	 * @param appInstances
	 *            the list of app instances
	 * @see #executeXml(XmlFile)
	 * @see #portalUserAddModifyPayload(String, String, String, String, ArrayList)
	 * @return {@link XmlFile} of the http response
	 * @throws URISyntaxException
	 * @throws InterruptedException
	 * @throws WSParseException
	 * @throws IOException
	 * @throws WSResultException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XmlFile portalUserAddModify(String userName, String lastName, String firstName, String portalStatus, ArrayList<String> appInstances) throws XmlFileException, WSException,
			WSResultException, IOException, URISyntaxException, WSParseException, InterruptedException {

		// All three names must be non-null and non-empty, or nothing is sent. portalStatus and
		// appInstances may be null.
		if (userName == null || userName.length() == 0 || lastName == null || lastName.length() == 0 || firstName == null || firstName.length() == 0)
			throw new WSException("A user name, last name, and first name are requried to add or modify a user from the portal");

		return executeXml(this.portalUserAddModifyPayload(userName, lastName, firstName, portalStatus, appInstances));
	}

	/**
	 * Removes the user from the portal
	 * 
	 * @param userName
	 *            the user name
	 * @see #executeXml(XmlFile)
	 * @see #portalUserRemovePayload(String)
	 * @return {@link XmlFile} of the http response
	 * @throws URISyntaxException
	 * @throws InterruptedException
	 * @throws WSParseException
	 * @throws IOException
	 * @throws WSResultException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XmlFile portalUserRemove(String userName) throws XmlFileException, WSException, WSResultException, IOException, URISyntaxException, WSParseException, InterruptedException {
		// Rejects a null or empty user name before any request is built or sent.
		if (userName == null || userName.length() == 0) throw new WSException("A user name is requried to remove a user from the portal");

		XmlFile xmlResponse = this.executeXml(this.portalUserRemovePayload(userName));
		return xmlResponse;
	}

	/**
	 * Builds the XML payload to get a user
	 * 
	 * @param userName
	 *            the user name (email address)
	 * @return the {@link XmlFile} with the payload
	 */
	public XmlFile portalUserGetPayload(String userName) throws WSException {
		try {
			StringBuilder xmlPayload = new StringBuilder();
			xmlPayload.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:http.service.odp.ondemand.ca.com\" xmlns:odum=\"http://odum.service.odp.ondemand.ca.com\">");
			xmlPayload.append("\r\n");
			xmlPayload.append("   <soapenv:Header/>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   <soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      <urn:getUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("         <odum:emailAddress>").append(escapeXml(userName)).append("</odum:emailAddress>");
			xmlPayload.append("\r\n");
			xmlPayload.append("         <odum:tenantName>").append(escapeXml(getTenant())).append("</odum:tenantName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      </urn:getUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   </soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("</soapenv:Envelope>");

			return new XmlFile(xmlPayload.toString());
		} catch (Exception e) {
			// Any failure while building the payload is rethrown as WSException, with the cause
			// kept and its message appended.
			throw new WSException("Unable to build the portal Get user payload. " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the XML payload to add or modify a user without any app instances
	 * 
	 * @param userEmail
	 *            the user's email address
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            true/false - controls if the user is active
	 * @return the {@link XmlFile} with the payload
	 * @throws XmlFileException
	 * @throws WSException
	 * @throws WSResultException
	 * @throws IOException
	 * @see #portalUserAddModifyPayload(String, String, String, String, String)
	 */
	public XmlFile portalUserAddModifyPayload(String userEmail, String lastName, String firstName, String portalStatus) throws XmlFileException, WSException, WSResultException, IOException {
		// The cast selects the String overload, where a null list leads to no appInstances node.
		return this.portalUserAddModifyPayload(userEmail, lastName, firstName, portalStatus, (String) null);
	}

	/**
	 * Builds the XML payload to add or modify a user
	 * 
	 * @param userEmail
	 *            the user's email address
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            true/false - controls if the user is active
	 * @param appInstances
	 *            the list of app instances - comma delimited
	 * @return the {@link XmlFile} with the payload
	 * @throws IOException
	 * @throws WSResultException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XmlFile portalUserAddModifyPayload(String userEmail, String lastName, String firstName, String portalStatus, String appInstances) throws XmlFileException, WSException,
			WSResultException, IOException {
		// A null or empty string means no app instances. The cast picks the ArrayList overload so
		// the call is not ambiguous.
		if (appInstances == null || appInstances.length() == 0) return this.portalUserAddModifyPayload(userEmail, lastName, firstName, portalStatus, (ArrayList<String>) null);

		// String.split drops trailing empty entries but keeps inner ones. For example, " a ,
		// b,,c," gives "a", "b", "", "c" after trimming, and the empty entry is still sent as an
		// empty item.
		String[] appInstancesArray = appInstances.split(",");
		ArrayList<String> appInstancesArrayList = new ArrayList<String>(appInstancesArray.length);

		for (String appInstance : appInstancesArray) {
			appInstancesArrayList.add(appInstance.trim());
		}

		return this.portalUserAddModifyPayload(userEmail, lastName, firstName, portalStatus, appInstancesArrayList);
	}

	/**
	 * Builds the XML payload to add or modify a user. The portalStatus values
	 * "false", "inactive", "no" and "0" mark the user inactive, anything else
	 * marks the user active
	 * 
	 * @param userEmail
	 *            the user's email address
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param portalStatus
	 *            controls if the user is active
	 * @param appInstances
	 *            the list of app instances
	 * @return the {@link XmlFile} with the payload
	 * @throws IOException
	 * @throws WSResultException
	 * @throws WSException
	 * @throws XmlFileException
	 */
	public XmlFile portalUserAddModifyPayload(String userEmail, String lastName, String firstName, String portalStatus, ArrayList<String> appInstances) throws XmlFileException, WSException,
			WSResultException, IOException {
		// A null status counts as active.
		boolean isActive = true;
		if (portalStatus != null) {
			// The match ignores case, so "No" or "FALSE" marks the user inactive, while "yes", "",
			// "off" or any other value stays active.
			if (portalStatus.equalsIgnoreCase("false") || portalStatus.equalsIgnoreCase("inactive") || portalStatus.equalsIgnoreCase("no") || portalStatus.equalsIgnoreCase("0")) {
				isActive = false;
			}
		}

		return this.portalUserAddModifyPayload(userEmail, lastName, firstName, isActive, appInstances);
	}

	/**
	 * Builds the XML payload to add or modify a user
	 * 
	 * @param userEmail
	 *            the user's email address
	 * @param lastName
	 *            the last name
	 * @param firstName
	 *            the first name
	 * @param isActive
	 *            if the user is active
	 * @param appInstances
	 *            the list of app instances
	 * @return the {@link XmlFile} with the payload
	 * @throws WSException
	 */
	public XmlFile portalUserAddModifyPayload(String userEmail, String lastName, String firstName, boolean isActive, ArrayList<String> appInstances) throws WSException {
		try {
			StringBuilder xmlPayload = new StringBuilder();

			String odopUserServiceUserPasswordNode = "";
			// The password node is written only for a non-empty defaultPassword. Otherwise it is
			// left out of the options entirely.
			if (this.getDefaultPassword() != null && this.getDefaultPassword().length() > 0) {
				odopUserServiceUserPasswordNode = new StringBuilder().append("        <odum:defaultPassword>").append(escapeXml(this.getDefaultPassword())).append("</odum:defaultPassword>").append("\r\n")
						.toString();
			}

			String odopUserServiceUserTimezoneNode = "";
			// Likewise, the timezone node is written only for a non-empty value.
			if (this.getTimezone() != null && this.getTimezone().length() > 0) {
				odopUserServiceUserTimezoneNode = new StringBuilder().append("        <odum:timezone>").append(escapeXml(this.getTimezone())).append("</odum:timezone>").append("\r\n").toString();
			}

			/**
			 * Only build the appInstances node if the list has values
			 */
			String odopUserServiceUserAppInstancesNode = "";
			if (appInstances != null && appInstances.size() > 0) {
				odopUserServiceUserAppInstancesNode = "\t     <odum:appInstances>" + "\r\n";
				for (String appInstance : appInstances) {
					// Each entry is escaped on its own and becomes one item element, kept in list
					// order.
					odopUserServiceUserAppInstancesNode = odopUserServiceUserAppInstancesNode.concat(new StringBuilder().append("\t       <urn:item>").append(escapeXml(appInstance)).append("</urn:item>")
							.append("\r\n").toString());
				}
				odopUserServiceUserAppInstancesNode = odopUserServiceUserAppInstancesNode.concat("\t     </odum:appInstances>" + "\r\n");
			}

			xmlPayload.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:http.service.odp.ondemand.ca.com\" xmlns:odum=\"http://odum.service.odp.ondemand.ca.com\">");
			xmlPayload.append("\r\n");
			xmlPayload.append("  <soapenv:Header/>");
			xmlPayload.append("\r\n");
			xmlPayload.append("  <soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("    <urn:addModifyUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      <odum:odumOptions>");
			xmlPayload.append("\r\n");
			// Booleans append as the text "true" or "false".
			xmlPayload.append("        <odum:additiveAppInstList>").append(this.getAdditiveAppInstList()).append("</odum:additiveAppInstList>");
			xmlPayload.append("\r\n");
			xmlPayload.append(odopUserServiceUserPasswordNode);
			// The tenant is written twice, once as the default tenant in the options and once as
			// the user's tenant.
			xmlPayload.append("\t\t <odum:defaultTenantName>").append(escapeXml(this.getTenant())).append("</odum:defaultTenantName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   \t <forcePasswordReset>").append(this.getForcePasswordReset()).append("</forcePasswordReset>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   \t <odum:sendWelcomeEmail>").append(this.getSendWelcomeEmail()).append("</odum:sendWelcomeEmail>");
			xmlPayload.append("\r\n");
			xmlPayload.append("  \t   </odum:odumOptions>");
			xmlPayload.append("\r\n");
			xmlPayload.append("\t   <odum:user>");
			xmlPayload.append("\r\n");
			xmlPayload.append("\t\t <odum:tenantName>").append(escapeXml(this.getTenant())).append("</odum:tenantName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("        <odum:emailAddress>").append(escapeXml(userEmail)).append("</odum:emailAddress>");
			xmlPayload.append("\r\n");
			xmlPayload.append("\t     <odum:lastName>").append(escapeXml(lastName)).append("</odum:lastName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("        <odum:firstName>").append(escapeXml(firstName)).append("</odum:firstName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("        <odum:active>").append(isActive).append("</odum:active>");
			xmlPayload.append("\r\n");
			xmlPayload.append(odopUserServiceUserAppInstancesNode);
			// Every add/modify request sends the fixed language en_US.
			xmlPayload.append("        <odum:languageId>en_US</odum:languageId>");
			xmlPayload.append("\r\n");
			xmlPayload.append(odopUserServiceUserTimezoneNode);
			xmlPayload.append("\t\t <odum:lockout>").append(this.getLockout()).append("</odum:lockout>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      </odum:user>");
			xmlPayload.append("\r\n");
			xmlPayload.append("\t </urn:addModifyUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("  </soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("</soapenv:Envelope>");

			return new XmlFile(xmlPayload.toString());
		} catch (Exception e) {
			// Any failure while building the payload is rethrown as WSException, with the cause
			// kept and its message appended.
			throw new WSException("Unable to build the portal Add/Modify user payload. " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the XML payload to remove a user
	 * 
	 * @param userName
	 *            the user name
	 * @return the {@link XmlFile} with the payload
	 * @throws WSException
	 */
	public XmlFile portalUserRemovePayload(String userName) throws WSException {
		try {
			StringBuilder xmlPayload = new StringBuilder();
			xmlPayload.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:http.service.odp.ondemand.ca.com\" xmlns:odum=\"http://odum.service.odp.ondemand.ca.com\">");
			xmlPayload.append("\r\n");
			xmlPayload.append("   <soapenv:Header/>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   <soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      <urn:removeUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("         <odum:emailAddress>").append(escapeXml(userName)).append("</odum:emailAddress>");
			xmlPayload.append("\r\n");
			xmlPayload.append("         <odum:tenantName>").append(escapeXml(getTenant())).append("</odum:tenantName>");
			xmlPayload.append("\r\n");
			xmlPayload.append("      </urn:removeUserRequest>");
			xmlPayload.append("\r\n");
			xmlPayload.append("   </soapenv:Body>");
			xmlPayload.append("\r\n");
			xmlPayload.append("</soapenv:Envelope>");
			return new XmlFile(xmlPayload.toString());
		} catch (Exception e) {
			// Any failure while building the payload is rethrown as WSException, with the cause
			// kept and its message appended.
			throw new WSException("Unable to build the portal Remove user payload. " + e.getMessage(), e);
		}
	}

	/**
	 * Escapes the XML special characters of a value placed into a payload.
	 * A null value stays null.
	 */
	private static String escapeXml(String value) {
		// A null value comes back null, and StringBuilder.append then writes the text "null" into
		// the payload.
		if (value == null) return null;
		// The ampersand must be replaced first. Otherwise the ampersands added for the other
		// entities would be escaped again, for example "<" would become "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/*************************************************************************************************/
	/** THE REQUEST & RESPONSE HANDLING **/
	/*************************************************************************************************/

	/**
	 * Posts the payload to the portal and checks the response for errors
	 * 
	 * @param xmlFile
	 *            the xmlFile object that has the xml payload to send
	 * @return the new {@link XmlFile}
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws WSResultException
	 * @throws WSParseException
	 * @throws URISyntaxException
	 * @throws WSException
	 * @throws XmlFileException
	 * @throws InterruptedException
	 */
	public XmlFile executeXml(XmlFile xmlFile) throws ClientProtocolException, WSException, XmlFileException, IOException, URISyntaxException, WSParseException, WSResultException,
			InterruptedException {
		// Every response is checked before it is returned, so callers only receive responses that
		// passed errorCheckOutput.
		XmlFile portalResponse = getHttpConn().buildRequest(HttpRequest.HttpVerb.POST, null).withPayload(xmlFile).executeXml();
		errorCheckOutput(portalResponse);
		return portalResponse;
	}

	/**
	 * Posts the payload to the given resource and returns the raw http response
	 * 
	 * @param xmlFile
	 *            the xmlFile object that has the xml payload to send
	 * @return the {@link CloseableHttpResponse}
	 * @throws XmlFileException
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws URISyntaxException
	 * @throws WSParseException
	 * @throws WSResultException
	 * @throws WSException
	 */
	public CloseableHttpResponse executeXmlHttp(HttpRequest.HttpVerb httpVerb, String resource, XmlFile xmlFile) throws WSException, XmlFileException, ClientProtocolException, IOException,
			URISyntaxException, WSResultException, WSParseException, InterruptedException {
		// This returns the raw response with no fault or email check. The caller owns the
		// CloseableHttpResponse and has to close it.
		return getHttpConn().buildRequest(httpVerb, resource).withPayload(xmlFile).executeHttp();
	}

	/**
	 * Throws WSResultException, carrying the response, when the response holds a soapenv:Fault
	 * element or carries no email address.
	 */
	private void errorCheckOutput(XmlFile xmlFile) throws WSResultException, XmlFileException {
		// The fault check comes first, so a fault response reports its own faultstring rather than
		// the missing email message.
		Node exceptionNode = xmlFile.getNode("/soapenv:Envelope/soapenv:Body/soapenv:Fault");

		// If the fault node is not null, then the portal returned an error and
		// it should be thrown back up
		if (exceptionNode != null) {
			String exceptionMsg = xmlFile.getValue("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring/text()");
			// A fault without a faultstring still throws, with this fixed message.
			if (exceptionMsg == null) exceptionMsg = "Portal Exception without a fault message";
			throw new WSResultException(exceptionMsg, xmlFile);
		}

		// The add/modify return path is tried first and the get return path second. A response
		// whose email is missing or empty under both paths is treated as an error.
		String emailAddress = null;
		// Check the response of an add/modify request
		emailAddress = xmlFile.getValue("/soapenv:Envelope/soapenv:Body/urn:addModifyOdpUserReturn/urn:emailAddress/text()");

		// Check the response of a get request
		if (emailAddress == null || emailAddress.length() == 0) {
			emailAddress = xmlFile.getValue("/soapenv:Envelope/soapenv:Body/urn:getOdpUserReturn/urn:emailAddress/text()");
		}

		if (emailAddress == null || emailAddress.length() == 0) {
			throw new WSResultException("An email was not received as a response from the portal", xmlFile);
		}
	}

	/*************************************************************************************************/
	/** THE CLOSE & INTERFACE METHODS **/
	/*************************************************************************************************/

	/**
	 * Closes the http connection
	 * 
	 * @see com.selvavia.ws.HttpClosable#close()
	 * @throws WSException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	@Override
	public void close() throws XmlFileException, WSException, IOException {
		// Closes the HttpConn that all requests of this instance share.
		getHttpConn().close();
	}

	/*************************************************************************************************/
	/** THE GETTERS & SETTERS **/
	/*************************************************************************************************/

	/**
	 * @return the httpConn
	 */
	public HttpConn getHttpConn() {
		return httpConn;
	}

	/**
	 * @return the tenant
	 */
	public String getTenant() {
		return tenant;
	}

	/**
	 * @return the defaultPassword
	 */
	public String getDefaultPassword() {
		return defaultPassword;
	}

	/**
	 * @return the additiveAppInstList
	 */
	public boolean getAdditiveAppInstList() {
		return additiveAppInstList;
	}

	/**
	 * @return the forcePasswordReset
	 */
	public boolean getForcePasswordReset() {
		return forcePasswordReset;
	}

	/**
	 * @return the sendWelcomeEmail
	 */
	public boolean getSendWelcomeEmail() {
		return sendWelcomeEmail;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @return the lockout
	 */
	public boolean getLockout() {
		return lockout;
	}

	/**
	 * @param tenant
	 *            the tenant to set
	 */
	private void setTenant(String tenant) {
		this.tenant = tenant;
	}

	/**
	 * @param defaultPassword
	 *            the defaultPassword to set
	 */
	public void setDefaultPassword(String defaultPassword) {
		this.defaultPassword = defaultPassword;
	}

	/**
	 * @param additiveAppInstList
	 *            the additiveAppInstList to set
	 */
	public void setAdditiveAppInstList(boolean additiveAppInstList) {
		this.additiveAppInstList = additiveAppInstList;
	}

	/**
	 * @param forcePasswordReset
	 *            the forcePasswordReset to set
	 */
	public void setForcePasswordReset(boolean forcePasswordReset) {
		this.forcePasswordReset = forcePasswordReset;
	}

	/**
	 * @param sendWelcomeEmail
	 *            the sendWelcomeEmail to set
	 */
	public void setSendWelcomeEmail(boolean sendWelcomeEmail) {
		this.sendWelcomeEmail = sendWelcomeEmail;
	}

	/**
	 * @param timezone
	 *            the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * @param lockout
	 *            the lockout to set
	 */
	public void setLockout(boolean lockout) {
		this.lockout = lockout;
	}

}
