/*
 * Provides an abstract base for script-driven jobs: one object holds a database connection, an XML
 * config file, a log printer filtered by debug level, an email session and the identity of the
 * user running the process. One of the initialize overloads, or a non-default constructor, must
 * run first. initializeCommon fills this state once, and it takes it either from a GEL context or,
 * when there is none, from a passed connection and fixed defaults. Later helpers branch on that
 * same choice: ID and auto-number generation, XOG sessions, environment URL lookup and the parent
 * class loader. Files are found by knowledge-store folder and name, mapped to a latest version ID,
 * and then turned into a local file, either from the file store path or by download from the
 * database. That file path lets the JSch and PGP helper classes be loaded from jar files at run
 * time.
 */
package com.selvavia.gel;

import com.niku.dms.util.DMSException;
import com.niku.dms.util.FileUtil;
import com.niku.odf.object.autonumbering.AutoNumberGenerator;
import com.niku.tools.VersionNumber;
import com.niku.union.config.ConfigurationManager;
import com.niku.union.gel.GELContext;
import com.niku.union.odf.context.Context;
import com.niku.union.odf.exception.ODFException;
import com.niku.union.persistence.utils.IdGenerator;
import com.niku.union.security.SecurityIdentifier;
import com.niku.union.security.UserSessionControllerFactory;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBNamedPreparedStatement;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;
import com.selvavia.email.EmailException;
import com.selvavia.email.EmailSession;
import com.selvavia.logPrinter.LogPrinter;
import com.selvavia.logPrinter.LogPrinterException;
import com.selvavia.logPrinter.LogPrinterFactory;
import com.selvavia.result.Result;
import com.selvavia.utils.Utils;
import com.selvavia.ws.WSException;
import com.selvavia.ws.sftp.JSchConnReflect;
import com.selvavia.ws.sftp.SFTPException;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Random;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public abstract class GELEntryPoint {
    // GEL variable names and default class names
    private static final String pgpJarFileNameVarName = "dataProcessorPgpJarFilePath";
    private static final String pgpClassNameVarName = "pgpClassName";
    /**
     * Loaded with Class.forName, and with no jar lookup, whenever the class-name GEL variable is
     * unset, which includes running without a GEL context.
     */
    private static final String defaultPgpClassName = "com.regoconsulting.crypto.PGPUtility";
    /**
     * Names the GEL variable that holds the JSch jar's file name, read by loadJsch on the same
     * terms as the PGP one.
     */
    private static final String jschJarFileNameVarName = "dataProcessorJschJarFilePath";
    private static final String jschClassNameVarName = "jschClassName";
    /**
     * Fallback class for loadJsch when the jschClassName GEL variable is unset or there is no GEL
     * context.
     */
    private static final String defaultJschClassName = "com.jcraft.jsch.JSch";



    // **************************************************************************
    // Member Variables

    protected boolean initialized          = false;
    /**
     * Comes from the GEL context when one is present, otherwise from the caller. close() closes it
     * only in the second case.
     */
    private   DBConnection dbConn;
    private   GELContext gelContext;
    private   XmlFile configFile;
    private   LogPrinter logPrinter;
    /**
     * Always one of 0 to 3 after setDebugLevel. The println overloads print a message only when
     * the message's level is no higher than this value.
     */
    private   int debugLevel;
    /**
     * Knowledge-store folder searched by loadJsch and loadPGPUtility when they look up a jar file
     * by name.
     */
    private   long dmsFolderID;
    private   long processInstanceID;
    /**
     * Stays null unless the GEL context carries an object instance variable.
     */
    private   Long objectInstanceID;
    private   long clarityUserID;
    private   String clarityUserName;
    private   String clarityUserEmail;
    /**
     * Caches the result of getEnvronmentURL; a null value means it has not been resolved yet.
     */
    private   String environmentURL;
    private   EmailSession emailSession;
    /**
     * Optional local PGP jar. When it is set and exists, loadPGPUtility loads the class from it
     * without asking the knowledge store.
     */
    private   File pgpFile;
    /**
     * Optional local JSch jar, used by loadJsch the same way pgpFile is used for PGP.
     */
    private   File jschFile;





    // **************************************************************************
    // Constructor

    public GELEntryPoint() {
    }

    /**
     * Initializes with folder ID -99 and debug level 0, then replaces the log printer that
     * initializeCommon created with the given one. The printer must be set after initialize, or it
     * would be overwritten. If this instance was already initialized, only the printer changes.
     */
    public GELEntryPoint(DBConnection dbConn, XmlFile configFile, LogPrinter logPrinter)
        throws EmailException, SQLException, LogPrinterException, DMSException, XmlFileException {
        initialize(dbConn, configFile, -99L, 0);
        setLogPrinter(logPrinter);
    }

    /**
     * Initializes without a GEL context, so the passed connection is used and the user identity
     * gets the fixed defaults.
     */
    public GELEntryPoint(DBConnection dbConn, XmlFile configFile, long dmsFolderID, int debugLevel)
        throws EmailException, SQLException, LogPrinterException, DMSException, XmlFileException {
        initialize(dbConn, configFile, dmsFolderID, debugLevel);
    }



    /**
     * Reads the config file bytes by file version ID before initializing. A null ID fails in
     * loadConfigFile with a DMSException, before any state is set.
     */
    public void initialize(GELContext gelContext, Long configFileVersionID, long dmsFolderID, int debugLevel)
        throws LogPrinterException, DMSException, SQLException, XmlFileException, EmailException {
        XmlFile configFile = loadConfigFile(configFileVersionID);
        initializeCommon(null, configFile, gelContext, dmsFolderID, debugLevel);
    }

    /**
     * Uses a config file the caller has already parsed, together with a GEL context.
     */
    public void initialize(GELContext gelContext, XmlFile configFile, long dmsFolderID, int debugLevel)
        throws LogPrinterException, DMSException, SQLException, XmlFileException, EmailException  {
        initializeCommon(null, configFile, gelContext, dmsFolderID, debugLevel);
    }

    /**
     * Loads the config file by version ID and then initializes without a GEL context, using the
     * given connection.
     */
    public void initialize(DBConnection dbConn, Long configFileVersionID, long dmsFolderID, int debugLevel)
        throws LogPrinterException, DMSException, SQLException, XmlFileException, EmailException  {
        XmlFile configFile = loadConfigFile(configFileVersionID);
        initializeCommon(dbConn, configFile, null, dmsFolderID, debugLevel);
    }

    /**
     * Initializes without a GEL context, using the given connection and an already parsed config
     * file.
     */
    public void initialize(DBConnection dbConn, XmlFile configFile, long dmsFolderID, int debugLevel)
        throws LogPrinterException, DMSException, SQLException, XmlFileException, EmailException  {
        initializeCommon(dbConn, configFile, null, dmsFolderID, debugLevel);
    }

    /**
     * Shared initialization for every constructor and initialize overload. The GEL context
     * parameter decides whether the connection, log printer, process ID and user identity come
     * from the running process or from local defaults.
     */
    private void initializeCommon(DBConnection dbConn, XmlFile configFile, GELContext gelContext, long dmsFolderID, int debugLevel)
        throws SQLException, LogPrinterException, EmailException  {
        // Skips everything when already initialized, so a repeated call cannot swap the config
        // file or connection.
        if (!initialized) {
            setConfigFile(configFile);
            setDMSFolderID(dmsFolderID);
            setDebugLevel(debugLevel);

            // Without a GEL context there is no process, so no database lookup of the initiator is
            // done. The user fields are filled with fixed values instead.
            if (gelContext == null) {
                setLogPrinter(LogPrinterFactory.getPrinter());
                setDBConnection(dbConn);
                // nextInt(5000000) gives a value from 0 to 4999999 inclusive, so each run gets a
                // random local process ID.
                setProcessInstanceID(new Random().nextInt(5000000));
                // Fixed user ID 1 and name "admin" are what getXogSession() without arguments will
                // pass as the XOG user.
                setClarityUserID(1L);
                setClarityUserName("admin");
                setClarityUserEmail("admin@mailserver.example");
                setEmailSession(new EmailSession());
            }
            else {
                // The order matters here. The context must be stored before its connection is
                // taken, and the process ID must be set before establishInitiatorInfo runs,
                // because that method queries by it on that connection.
                setLogPrinter(LogPrinterFactory.getPrinter(gelContext));
                setGELContext(gelContext);
                setDBConnection(DBConnection.getDBConnection(gelContext));

                // The variable's value is converted through toString and Long.valueOf. A
                // non-numeric value throws NumberFormatException, which stops initialization.
                if (gelContextHasVariable("gel_processInstanceId")) {
                    Object processInstanceID = getGelVariable("gel_processInstanceId");
                    setProcessInstanceID(Long.valueOf(processInstanceID.toString()));
                }
                if (gelContextHasVariable("gel_objectInstanceId")) {
                    Object objectInstanceID = getGelVariable("gel_objectInstanceId");
                    setObjectInstanceID(Long.valueOf(objectInstanceID.toString()));
                }

                // If the process instance variable was absent, the query uses the default ID 0.
                // When no run process has that ID, a SQLException leaves the object uninitialized.
                establishInitiatorInfo(getDBConnection(), getProcessInstanceID());
                setEmailSession(new EmailSession());
            }

            // Reached only when no earlier step threw. After a failure, initialized stays false
            // and initialize can be called again, although some fields may already have been set.
            initialized = true;
        }
    }

    /**
     * Fetches the file's bytes from the file store by version ID and parses them as XML. A null
     * ID, a failed read or a parse error is each reported as a DMSException.
     */
    private XmlFile loadConfigFile(Long configFileVersionID)
        throws DMSException {
        if (configFileVersionID == null) {
            throw new DMSException("Error", "The config file version id is null. Unable to load the config file.");
        }
        try {
            byte[] fileBytes =  FileUtil.retrieveFileData(configFileVersionID.longValue());
            XmlFile xmlFile = new XmlFile(fileBytes);
            return xmlFile;
        } catch (Exception e) {
            throw new DMSException("Unable to load config file from application. " + e.getMessage(), e);
        }
    }





    /**
     * Finds the user who started the given run process by joining the process row to the user
     * table on its initiator column. Only the first row is used, and it fills the user ID, user
     * name and email fields.
     */
    public void establishInitiatorInfo(DBConnection dbConn, long processInstanceID)
        throws SQLException {
        DBPreparedStatement pSQL = null;
        DBResultSet rs = null;

        try {
            String sql = "SELECT U.ID USER_ID, U.USER_NAME USER_NAME, U.EMAIL_ADDRESS\r\n" +
                         "FROM BPM_RUN_PROCESSES BP\r\n" +
                         "JOIN CMN_SEC_USERS U ON BP.INITIATED_BY = U.ID\r\n" +
                         "WHERE BP.ID = ?";
            pSQL = dbConn.prepareStatement(sql);
            pSQL.setParam(1, processInstanceID);
            rs = pSQL.executeQuery();

            if (rs.next()) {
                setClarityUserID(rs.getLong("USER_ID"));
                setClarityUserName(rs.getString("USER_NAME"));
                setClarityUserEmail(rs.getString("EMAIL_ADDRESS"));
            }
            else {
                // With no matching process row, the user fields keep their earlier values and the
                // caller gets a SQLException.
                throw new SQLException("Unable to get the process initiator information.  No process instances were found with ID: " + processInstanceID);
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            if (pSQL != null) {
                pSQL.close();
            }
        }
    }

    /**
     * Returns null when there is no GEL context. Callers such as loadJsch therefore treat "no
     * context" and "variable not set" the same way.
     */
    public Object getGelVariable(String variableName) {
        if (getGELContext() == null) {
            return null;
        }
        else {
            return getGELContext().getVariable(variableName);
        }
    }

    /**
     * Checks the variables map for the key itself. This tells an absent variable apart from one
     * set to null, which getGelVariable cannot do.
     */
    public boolean gelContextHasVariable(String variableName) {
        if (getGELContext() == null) {
            return false;
        }
        else {
            return getGELContext().getVariables().containsKey(variableName);
        }
    }

    /**
     * Closes the log printer. The connection is closed only when it did not come from a GEL
     * context, because in that case it belongs to the context.
     */
    public void close()
            throws SQLException, IOException {
        if (getLogPrinter() != null) {
            getLogPrinter().close();
        }
        if (getGELContext() == null) {
            if (getDBConnection() != null) {
                getDBConnection().close();
            }
        }
    }

    public String exceptionToString(Exception e) {
        return Utils.stackTraceToString(e);
    }

    /**
     * Gives a single-line, bounded message. A null message becomes "", CR and LF are removed, and
     * the result is cut to its first 1500 characters; for example, a 2000-character trace message
     * is returned as its first 1500 characters.
     */
    public String cleanExceptionMessage(Exception e) {
        String removeLineBreaks = StringUtils.defaultString(e.getMessage()).replace("\n", "").replace("\r","");
        return StringUtils.substring(removeLineBreaks, 0, 1500);
    }

    /**
     * Builds a context from the GEL context's security identifier and connection, so it needs the
     * instance to have been initialized with a GEL context.
     */
    public Context getODFContext()
            throws ODFException
   {
       return com.niku.revenue.util.Utils.createContext(gelContext.getSecurityIdentifier(),
                                                        gelContext.getConnection());
   }

    /**
     * Same as getConfigValue(xPath, false): a missing value comes back as null or empty instead of
     * throwing.
     */
    public String getConfigValue(String xPath)
        throws XmlFileException {
        return getConfigValue(xPath, false);
    }

    /**
     * With required true, a null or empty value is rejected. Any failure during the lookup,
     * including a config file that was never set, is reported as an XmlFileException naming the
     * XPath.
     */
    public String getConfigValue(String xPath, boolean required)
        throws XmlFileException {
        try {
            String configValue = getConfigFile().getValue(xPath);
            if (required) {
                if (configValue == null || configValue.length() == 0) {
                    throw new XmlFileException("The config value was not found. XPath: " + xPath);
                }
            }
            return configValue;
        } catch (Exception e) {
            throw new XmlFileException("Unable to get the config value. XPath: " + xPath, e);
        }
    }

    /**
     * Reports the release number of the platform libraries on the classpath.
     */
    public String getReleaseNumber() {
        VersionNumber vn = new VersionNumber();
        return vn.getReleaseNumber();
    }

    /**
     * Prepares the query text that the config file stores under the given ID, on the current
     * connection, without the vendor-specific flag.
     */
    public DBPreparedStatement getQuery(String queryID)
        throws SQLException {
        return getQuery(queryID, false);
    }

    /**
     * Like getQuery, but returns a statement prepared for named parameters.
     */
    public DBNamedPreparedStatement getNamedQuery(String queryID)
        throws SQLException {
        return getNamedQuery(queryID, false);
    }

    /**
     * The query text is resolved by DBConnection.getQueryText against this object's config file,
     * passing the vendorSpecific flag through.
     */
    public DBPreparedStatement getQuery(String queryID, boolean vendorSpecific)
        throws SQLException {
        return getDBConnection().prepareStatement(getQueryText(queryID, vendorSpecific));
    }

    public DBNamedPreparedStatement getNamedQuery(String queryID, boolean vendorSpecific)
        throws SQLException {
        return getDBConnection().prepareNamedStatement(getQueryText(queryID, vendorSpecific));
    }

    /**
     * Returns the raw SQL for a query ID without preparing it, which is useful for logging or
     * building statements by hand.
     */
    public String getQueryText(String queryID)
        throws SQLException {
        return getQueryText(queryID, false);
    }

    public String getQueryText(String queryID, boolean vendorSpecific)
        throws SQLException {
        return getDBConnection().getQueryText(getConfigFile(), queryID, vendorSpecific);
    }

    /**
     * Reserves one ID, which is the same as a cache size of 1.
     */
    public long getNextID(String tableName)
        throws SQLException {
        return (getNextID(tableName, 1));
    }

    /**
     * With a GEL context the ID comes from the platform ID generator under the context's security
     * identifier; otherwise it comes from the connection. Any failure is reported as a
     * SQLException that names the table.
     */
    public long getNextID(String tableName, int cacheSize)
        throws SQLException {
        try {
            if (getGELContext() != null) {
                return IdGenerator.getCommonIdNextValue(tableName, null,
                                                        getGELContext().getSecurityIdentifier(),
                                                        cacheSize);
            }
            else {
                return getDBConnection().getNextID(tableName, cacheSize);
            }
        }
        catch (Exception e) {
            throw new SQLException("Unable to get the next DB ID for table: " + tableName + ". " + e.getMessage(), e);
        }
    }

    /**
     * Uses the default root partition.
     */
    public String getNextAutoNum(String object, String attribute)
        throws SQLException {
        return getNextAutoNum(object, attribute, "NIKU.ROOT");
    }

    /**
     * A null or empty partition is replaced by the default root partition before use, so the error
     * message always shows the partition that was actually tried.
     */
    public String getNextAutoNum(String object, String attribute, String partition)
        throws SQLException {
        partition = (partition != null && partition.length() != 0) ? partition : "NIKU.ROOT";
        try {
            if (getGELContext() != null) {
                return AutoNumberGenerator.getNextNumber(object, attribute, partition, null,
                                                         getGELContext().getSecurityIdentifier(), null);
            }
            else {
                return getDBConnection().getNextAutoNum(object, attribute, partition);
            }
        }
        catch (Exception e) {
            throw new SQLException("Unable to get the next auto-number for object: " + object + ". Attribute: " + attribute +
                                   ". Partition: " + partition + ". " + e.getMessage(), e);
        }
    }

    /**
     * Transaction control goes to the current connection. When it came from a GEL context, this
     * affects that shared connection too.
     */
    public void commit()
        throws SQLException {
        getDBConnection().commit();
    }

    public void rollback()
        throws SQLException {
        getDBConnection().rollback();
    }

    /**
     * Maps the connection's vendor enum to a display name. Any vendor other than the three handled
     * here gives null.
     */
    public String getDBVendor() {
        DBConnection.DBVendor dbVendor = getDBConnection().getDBVendor();
        if (dbVendor.equals(DBConnection.DBVendor.ORA)) {
            return "Oracle";
        }
        else if (dbVendor.equals(DBConnection.DBVendor.MSSQL))  {
            return "MSSQL";
        }
        else if (dbVendor.equals(DBConnection.DBVendor.PG))  {
            return "PostgreSQL";
        }
        else {
            return null;
        }
    }

    /**
     * Opens a platform user session for the named user and returns its session ID. A missing ID
     * and any other failure both come back as a WSException.
     */
    public String getSessionID(String xogUser)
        throws WSException {
        String sessionID = null;
        try {
            SecurityIdentifier securityIdentifier = UserSessionControllerFactory.getInstance().init(xogUser);
            sessionID = securityIdentifier.getSessionId();
            if (sessionID != null) {
                return sessionID;
            }
            else {
                throw new WSException("The security identifier did not generate a session ID");
            }
        }
        catch (Exception e) {
            throw new WSException("Unable to get a Session ID from the session controller factory. " + e.getMessage(), e);
        }
    }

    /**
     * Uses the user name set during initialization: the process initiator with a GEL context,
     * otherwise the fixed default.
     */
    public XogSession getXogSession()
        throws WSException, XmlFileException, IOException, URISyntaxException {
        return getXogSession(getClarityUserName());
    }

    /**
     * Only allowed with a GEL context. The session is created from the user name alone, with no
     * password.
     */
    public XogSession getXogSession(String xogUser)
        throws WSException, XmlFileException, IOException, URISyntaxException {
        if (getGELContext() == null) {
            throw new WSException("Cannot establish a xog session without a GEL Context.");
        }
        return new XogSession(xogUser);
    }

    /**
     * Builds the endpoint from the environment URL. A null or empty endpoint, which happens when
     * no URL can be found, is rejected before a session is created.
     */
    public XogSession getXogSession(String xogUser, String xogPassword)
        throws WSException, XmlFileException, IOException, URISyntaxException {
        String xogEndpoint = getXogEndpoint();
        if (xogEndpoint != null && xogEndpoint.length() != 0) {
            XogSession xogSession = new XogSession(xogEndpoint, xogUser, xogPassword);
            return xogSession;
        }
        else {
            throw new WSException("The xog endpoint returned was null");
        }
    }

    /**
     * Lets the caller name the endpoint directly, so no environment URL lookup is needed.
     */
    public XogSession getXogSession(String xogEndpoint, String xogUser, String xogPassword)
            throws XmlFileException, WSException, IOException, URISyntaxException {
        XogSession xogSession = new XogSession(xogEndpoint, xogUser, xogPassword);
        return xogSession;
    }

    /**
     * Adds the XOG path to the environment URL unless it already ends with it. A value ending in
     * "/" gets "niku/xog" appended; one without a slash gets "/niku/xog". A null URL is returned
     * as null.
     */
    public String getXogEndpoint()
        throws XmlFileException {
        String environmentURL = getEnvronmentURL();
        if (environmentURL != null && !environmentURL.endsWith("/niku/xog")) {
            environmentURL += (environmentURL.endsWith("/") ? "" : "/") + "niku/xog";
        }
        return environmentURL;
    }

    /**
     * Resolves the URL once and caches it. With a GEL context it uses the configured scheduler
     * URL, falling back to the application entry URL when that is empty. Without a context it
     * reads the properties.xml file. A null result is cached as null, so the next call tries
     * again.
     */
    public String getEnvronmentURL()
        throws XmlFileException {
        if (environmentURL != null) {
            return environmentURL;
        }
        try {
            String environmentURL = null;
            if (getGELContext() != null) {
                // Get the URL from the config manager
                ConfigurationManager configManager = ConfigurationManager.getInstance();
                environmentURL = configManager.getProperties().getWebServer().getSchedulerUrl();
                if (environmentURL == null || environmentURL.length() == 0) {
                    environmentURL = configManager.getApplicationEntryUrl();
                }
            }
            else {
                // Get the URL from the properties.xml file
                XmlFile propertiesXml = getPropertiesXmlFile();
                if (propertiesXml == null) {
                    // No home directory is configured, so null is returned without caching.
                    // getXogSession(user, password) then rejects the missing endpoint.
                    return null;
                }
                environmentURL = propertiesXml.getValue("/properties/webServer/@schedulerUrl");
            }
            setEnvironemntURL(environmentURL);
            return environmentURL;
        }
        catch (Exception e) {
            throw new XmlFileException("Unable to get the Environemnt URL. " + e.getMessage(), e);
        }
    }

    /**
     * Finds properties.xml under the first of the two home-directory environment variables that is
     * set, checked in the order shown. If neither is set it returns null; if the file is missing
     * it throws.
     */
    public XmlFile getPropertiesXmlFile()
        throws XmlFileException {
        // Get the CLARITY_HOME and fetch the properties.xml
        String clarityHome = null;
        if (System.getenv("CLARITY_HOME") != null) {
            clarityHome = System.getenv("CLARITY_HOME");
        }
        else if (System.getenv("NIKU_HOME") != null) {
            clarityHome = System.getenv("NIKU_HOME");
        }
        else
            return null;

        // Builds the path with the platform separator, giving <home>/config/properties.xml on
        // Unix-like systems.
        String propertiesPath = clarityHome + System.getProperty("file.separator") +
                                "config" + System.getProperty("file.separator") +
                                "properties.xml";
        File propertiesFile = new File(propertiesPath);
        if (!propertiesFile.exists()) {
            throw new XmlFileException("Properites.xml file not found at: " + propertiesPath);
        }
        return new XmlFile(propertiesFile);
    }

    /**
     * Prints without filtering, whatever the debug level.
     */
    public void println(String message) {
        getLogPrinter().println(message);
    }

    /**
     * Prints only when debugLevel is no higher than the configured level. For example, with a
     * configured level of 1, a message at level 2 is dropped and a message at level 1 is printed.
     */
    public void println(String message, int debugLevel) {
        if (debugLevel <= getDebugLevel())
            getLogPrinter().println(message);
    }

    /**
     * Same filtering as the message-only overload, passing the log level label through to the
     * printer.
     */
    public void println(String logLevel, String message, int debugLevel) {
        if (debugLevel <= getDebugLevel())
            getLogPrinter().println(logLevel, message);
    }

    /**
     * Prints a whole Result object under the same debug-level filter.
     */
    public void println(Result result, int debugLevel) {
        if (debugLevel <= getDebugLevel())
            getLogPrinter().print(result);
    }

    //----------------
    // EMail Methods
    //----------------
    public MimeMessage sendEmail(String toRecipients, String subject, String emailBody, File attachmentFile)
        throws EmailException {
        // Delegates to the EmailSession created during initialization. Before initialize has run
        // there is no session, and the call fails.
        return getEmailSession().sendEmail(toRecipients, subject, emailBody, attachmentFile);
    }

    public MimeMessage sendEmail(HashSet<String> toRecipients, String subject, String emailBody, File attachmentFile)
        throws EmailException {
        // Sends to a set of recipient address strings through the same session.
        return getEmailSession().sendEmail(toRecipients, subject, emailBody, attachmentFile);
    }

    public MimeMessage sendEmail(DBPreparedStatement pSQL, String resultSetField, String subject, String emailBody, File attachmentFile)
        throws EmailException, SQLException {
        // Recipient addresses are taken from the given result-set field by the email session
        // itself, so the statement must select that column.
        return getEmailSession().sendEmail(pSQL, resultSetField, subject, emailBody, attachmentFile);
    }

    public MimeMessage sendEmail(DBResultSet rs, String resultSetField, String subject, String emailBody, File attachmentFile)
        throws EmailException, SQLException {
        // Takes recipients from the given field of an already opened result set.
        return getEmailSession().sendEmail(rs, resultSetField, subject, emailBody, attachmentFile);
    }

    public MimeMessage sendEmail(InternetAddress[] toRecipients, String subject, String emailBody, File attachmentFile)
        throws EmailException {
        // Sends to addresses that are already parsed as InternetAddress objects.
        return getEmailSession().sendEmail(toRecipients, subject, emailBody, attachmentFile);
    }


    //------------------
    // SFTP Methods
    //------------------
    public JSchConnReflect getJschConn(String host, String user, String pass, int port)
        throws ClassNotFoundException, IllegalArgumentException, SFTPException, IOException {
        // Resolves the JSch class first, possibly loading it from a jar, and then opens a
        // password-based connection through reflection.
        return new JSchConnReflect(host, user, pass, port, loadJsch());
    }

    public JSchConnReflect getJschConn(String host, String user, byte[] keyBytes, int port)
        throws ClassNotFoundException, IllegalArgumentException, SFTPException, IOException {
        // Same as the password form, but authenticates with the given key bytes.
        return new JSchConnReflect(host, user, keyBytes, port, loadJsch());
    }


    //----------------
    // JSch Methods
    //----------------

    public Class loadJsch()
            throws ClassNotFoundException, IOException, IllegalArgumentException
    {
        // Without the class-name variable, and so also without a GEL context, only the default
        // class is tried with the current loader. If it is missing, ClassNotFoundException goes to
        // the caller with no jar lookup.
        if (getGelVariable(jschClassNameVarName) == null) {
            return Class.forName(defaultJschClassName);
        }

        String jschClassName = (String)getGelVariable(jschClassNameVarName);
        try {
            // First try to load the class using the current class loader
            Class clazz =  Class.forName(jschClassName);
            println("The JSch class is already loaded: " + jschClassName, 2);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            // A preset JSch file that exists is used directly. One that does not exist still
            // provides the jar name for the knowledge-store lookup below.
            if (getJschFile() != null) {
                if (getJschFile().exists()) {
                    return loadClass(getJschFile(), jschClassName, false);
                }
            }

            // Form the name of the jar file from either the GEL variable or the file name passed in
            String jschJarFileName = (getJschFile() != null) ? getJschFile().getName() : (String)getGelVariable(jschJarFileNameVarName);

            // Make sure a jar file name and class name were supplied
            if (jschJarFileName == null || jschJarFileName.length() == 0 ||
                jschClassName == null || jschClassName.length() == 0) {
                throw new IllegalArgumentException("In order to use JSch GEL Variables must be set for '" + jschJarFileNameVarName  +
                        "' and '" + jschClassNameVarName + "'.");
            }

            // Get the version id of the jar file
            long jschJarFileVersionID = 0;
            try {
                // The jar is looked up by name in the folder given by dmsFolderID, taking its
                // latest version. A missing row is reported as ClassNotFoundException.
                jschJarFileVersionID = getFileVersionID(getDMSFolderID(), jschJarFileName);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The JSch jar file was not found on the file system or in the knowledge store.");
            }

            // Get the jar file from the file system or the database
            File jschJarFile = null;
            try {
                // forceRefresh true means a database-stored jar is downloaded again even if a
                // local copy already exists.
                jschJarFile = getFileStoreFile(jschJarFileVersionID, true);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The JSch jar file was not found on the file system or in the knowledge store. " +
                                                 e1.getMessage(), e1);
            }

            // Finally load the class from the jar file
            return loadClass(jschJarFile, jschClassName, false);
        }
    }



    //----------------
    // PGP Methods
    //----------------

    public Class loadPGPUtility()
        throws ClassNotFoundException, IOException, IllegalArgumentException  {
        // Follows the same steps as loadJsch, using the PGP variable names, the pgpFile field and
        // the PGP default class.
        if (getGelVariable(pgpClassNameVarName) == null) {
            return Class.forName(defaultPgpClassName);
        }

        String pgpClassName = (String)getGelVariable(pgpClassNameVarName);
        try {
            // First try to load the class using the current class loader
            Class clazz =  Class.forName(pgpClassName);
            println("The PGP class is already loaded: " + pgpClassName, 2);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            if (getPgpFile() != null) {
                if (getPgpFile().exists()) {
                    return loadClass(getPgpFile(), pgpClassName, false);
                }
            }

            // Form the name of the jar file from either the GEL variable or the file name passed in
            String pgpJarFileName = (getPgpFile() != null) ? getPgpFile().getName() : (String)getGelVariable(pgpJarFileNameVarName);

            // Make sure a jar file name and class name were supplied
            if (pgpJarFileName == null || pgpJarFileName.length() == 0 ||
                pgpClassName == null || pgpClassName.length() == 0) {
                throw new IllegalArgumentException("In order to use PGP GEL Variables must be set for '" + pgpJarFileNameVarName  +
                        "' and '" + pgpClassNameVarName + "'.");
            }

            // Get the version id of the jar file
            long pgpJarFileVersionID = 0;
            try {
                pgpJarFileVersionID = getFileVersionID(getDMSFolderID(), pgpJarFileName);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The Rego PGP jar file was not found on the file system or in the knowledge store.");
            }

            // Get the jar file from the file system or the database
            File pgpJarFile = null;
            try {
                pgpJarFile = getFileStoreFile(pgpJarFileVersionID, true);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The Rego PGP jar file was not found on the file system or in the knowledge store. " +
                                                 e1.getMessage(), e1);
            }

            // Finally load the class from the jar file
            return loadClass(pgpJarFile, pgpClassName, false);
        }
    }

    public String getPgpJarVersion(Class clazz)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        // getVersion is called with a null receiver, so the class must declare it as a static
        // method with no arguments. Its result is cast to String.
        Method method = clazz.getDeclaredMethod("getVersion");
        String pgpVersion = (String)method.invoke(null);
        return pgpVersion;
    }



    //----------------------------------
    // Load Class From Jar File Methods
    //----------------------------------

    public Class loadClassFromKnowledgeStore(long ksFolderID, String ksFileName, String className)
            throws ClassNotFoundException, IOException, IllegalArgumentException {
        // Looks the jar up by folder ID. The path and name are passed as null, so only the ID
        // branch of the query can match.
        return loadClassFromKnowledgeStore(Long.valueOf(ksFolderID), null, null, ksFileName, className);
    }

    public Class loadClassFromKnowledgeStore(String ksFolderPath, String ksFolderName, String ksFileName, String className)
            throws ClassNotFoundException, IOException, IllegalArgumentException {
        // Passes a null folder ID, so the jar is matched by folder path plus folder name instead.
        return loadClassFromKnowledgeStore(null, ksFolderPath, ksFolderName, ksFileName, className);
    }

    /**
     * Tries the current class loader first; only if the class is not found does it locate the
     * jar's latest version, fetch the file and load the class from it. Lookup and fetch failures
     * are both reported as ClassNotFoundException.
     */
    public Class loadClassFromKnowledgeStore(Long ksFolderID, String ksFolderPath, String ksFolderName, String ksFileName, String className)
            throws ClassNotFoundException, IOException, IllegalArgumentException {
        if (className == null || className.length() == 0) {
            throw new IllegalArgumentException("A class name is requried to load a class from a jar file");
        }

        try {
            // First try to load the class using the current class loader
            Class clazz =  Class.forName(className);
            println("The class is already loaded: " + className, 2);
            return clazz;
        }
        catch (ClassNotFoundException e) {
            // Get the version id of the jar file
            long jarFileVersionID = 0;
            try {
                jarFileVersionID = getFileVersionID(ksFolderID, ksFolderPath, ksFolderName, ksFileName);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The file was not found in the knowledge store. " + e1.getMessage(), e1);
            }

            // Get the jar file from the file system or the database
            File jarFile = null;
            try {
                jarFile =  getFileStoreFile(jarFileVersionID, true);
            }
            catch (Exception e1) {
                throw new ClassNotFoundException("The file was not found in the knowledge store. " + e1.getMessage(), e1);
            }

            // Finally load the class from the jar file
            return loadClass(jarFile, className, false);
        }
    }

    public Class loadClassFromJar(File jarFile, String className)
            throws ClassNotFoundException, IOException, IllegalArgumentException, MalformedURLException  {
        // Checks the current loader first and loads from the jar only if the class is not already
        // visible.
        return loadClass(jarFile, className, true);
    }

    /**
     * Loads and initializes the named class from one jar file. A blank class name, or a jar that
     * is null or does not exist, raises IllegalArgumentException.
     */
    private Class loadClass(File jarFile, String className, boolean checkIfLoaded)
            throws ClassNotFoundException, IOException, IllegalArgumentException, MalformedURLException {

        // Make sure a class name were supplied
        if (className == null || className.length() == 0) {
            throw new IllegalArgumentException("A class name is requried to load a class from a jar file");
        }

        if (checkIfLoaded) {
            try {
                // Try to load the class using the current class loader
                Class clazz =  Class.forName(className);
                println("The class is already loaded: " + className, 2);
                return clazz;
            }
            catch (ClassNotFoundException e) {
                // do nothing.
            }
        }

        // Make sure a jar file was supplied
        if (jarFile == null) {
            throw new IllegalArgumentException("A jar file is requried to load a class from a jar file");
        }
        if (!jarFile.exists()) {
            throw new IllegalArgumentException("The jar file does not exist so a class cannot be loaded from it: " +
                                               jarFile.getCanonicalPath());
        }

        // Determine the parent class loader
        ClassLoader parentClassLoader = (getGELContext() == null) ? Thread.currentThread().getContextClassLoader() : getGELContext().getClassLoader();

        // Create a class loader from the jar file and the parent class loader
        URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, parentClassLoader);

        // Finally load the class from the jar file using the class loader
        Class clazz =  Class.forName(className, true, urlClassLoader);
        return clazz;
    }



    //----------------------------------
    // Knowledge Store / File Store Methods
    //----------------------------------

    public File getKnowldgeStoreFile(long ksFolderID, String ksFileName)
            throws SQLException, DMSException, IOException {
        long fileVersionID = getFileVersionID(ksFolderID, ksFileName);
        return getFileStoreFile(fileVersionID);
    }

    public File getKnowledgeStoreFile(String ksFolderName, String ksFileName)
            throws SQLException, FileNotFoundException, ClassNotFoundException, DMSException, IOException {
        // Searches with no folder path, which getKnowledgeStoreFile then turns into the
        // knowledge-store root path.
        return getKnowledgeStoreFile(null, ksFolderName, ksFileName);
    }

    /**
     * Normalizes the folder path under the knowledge-store root before matching on path plus
     * folder name. For example, "Docs" becomes "/Docs" and then "/Root/DMS/KS/Docs". A null path
     * becomes "/Root/DMS/KS", and a path that already starts with the root is kept as it is.
     */
    public File getKnowledgeStoreFile(String ksFolderPath, String ksFolderName, String ksFileName)
            throws SQLException, FileNotFoundException, ClassNotFoundException, DMSException, IOException {
        if (ksFolderPath != null)
            if (!ksFolderPath.startsWith("/"))
                ksFolderPath = "/" + ksFolderPath;

        String ksRootPath = "/Root/DMS/KS";
        if (ksFolderPath == null) {
            ksFolderPath = ksRootPath;
        }
        else if (!ksFolderPath.startsWith(ksRootPath)) {
            ksFolderPath = ksRootPath + ksFolderPath;
        }

        long fileVersionID = getFileVersionID(ksFolderPath, ksFolderName, ksFileName);
        return getFileStoreFile(fileVersionID);
    }

    public File getFileStoreFile(long fileVersionID)
            throws DMSException, IOException {
        // Always forces a refresh, so files stored in the database are downloaded again on every
        // call.
        return getFileStoreFile(fileVersionID, true);
    }

    /**
     * Turns a file version ID into a local file. When files live on disk, it takes the file store
     * path; when they live in the database, it writes the bytes into the install directory under
     * the version ID as the file name. Either way, the resulting file must exist or a DMSException
     * is thrown.
     */
    public File getFileStoreFile(long fileVersionID, boolean forceRefresh)
        	throws IOException, DMSException  {
        // Get the configuration manager
        ConfigurationManager cm = null;
        try {
            cm = ConfigurationManager.getInstance();
        } catch (NullPointerException e) {
            throw new DMSException("Unable to download file.  Cannot get a configuration manager instance", "Unable to download file.  Cannot get a configuration manager instance");
        }

        // Check the file store directory
        String filePath = null;
        // The search-server property decides whether file contents are read from the database or
        // from the file store directory.
        boolean docsInDB = cm.getProperties().getSearchServer().getStoreFilesInDatabase();

        if (!docsInDB) {
            try {
                filePath = FileUtil.getCompleteFilePath(fileVersionID);
            }
            catch (com.niku.union.exceptions.DMSException e) {
                throw new DMSException("Unable to download file contents. " + e.getMessage(), e);
            }
        }
        else {
            String installDir = getInstallDirectory(cm);
            // The version ID itself becomes the file name, so version 12345 is written as
            // <installDir>/12345. With forceRefresh false, an existing copy is reused.
            filePath = downloadFileFromDB(installDir, "" + fileVersionID, fileVersionID, forceRefresh);
        }

        File file = new File(filePath);
        if (!file.exists()) {
            throw new DMSException("The file store file does not exists: " + filePath, "The file store does not exists: " + filePath);
        }
        return file;
    }

    /**
     * Reads the install directory from the configuration. A null value is rejected, because
     * downloadFileFromDB needs an existing directory.
     */
    public String getInstallDirectory(ConfigurationManager cm)
            throws DMSException {
        String installDir = cm.getProperties().getDirectories().getInstallDir();
        if (installDir == null) {
            throw new DMSException("Unable to get the install directory from the configuration manager", "");
        }
        return installDir;
    }

    /**
     * Writes a file's database bytes into the given directory and returns the file's canonical
     * path. An existing file is reused unless forceRefresh is true. The directory must already
     * exist, and empty or missing bytes raise a DMSException.
     */
    public String downloadFileFromDB(String fileDirectory, String fileName, long fileVersionID, boolean forceRefresh)
            throws DMSException, IOException {
        if (fileDirectory == null) {
            throw new DMSException("Unable to download the file from the database.  The file directory cannot be null.", "Unable to download the file from the database.  The file directory cannot be null.");
        }
        if (!(new File(fileDirectory)).exists()) {
            throw new DMSException("Unable to download the file from the database.  The file directory does not exist: " + fileDirectory, "Unable to download the file from the database.  The file directory does not exist: " + fileDirectory);
        }
        // Adds the platform separator only when the path does not already end in either kind of
        // slash, so both "/opt/app" and "/opt/app/" lead to "/opt/app/<name>".
        if ((!(fileDirectory.endsWith("/"))) && (!(fileDirectory.endsWith("\\")))) {
            fileDirectory = fileDirectory + System.getProperty("file.separator");
        }

        File file = new File(fileDirectory + fileName);
        if (file.exists() && (!(forceRefresh))) {
            return file.getCanonicalPath();
        }

        // Reaching this point means the file is missing or a refresh was asked for, so the bytes
        // are always read again from the database.
        byte[] fileBytes = null;
        try {
            fileBytes = FileUtil.retrieveFileData(fileVersionID);
        }
        catch (Exception e) {
            throw new DMSException("Unable to read the file bytes from the database", e);
        }

        if (fileBytes != null && fileBytes.length != 0) {
            try {
                FileUtil.writeBinaryFile(fileDirectory, fileName, fileBytes, true);
            }
            catch (Exception e) {
                throw new DMSException("Unable to write the file bytes from to the file system", e);
            }
            return file.getCanonicalPath();
        }
        else {
            throw new DMSException("Unable to read the file bytes from the database", "Unable to read the file bytes from the database");
        }
    }

    /**
     * Matches by folder ID only. The long value is boxed, so it can never be null here.
     */
    public long getFileVersionID(long ksFolderID, String ksFileName)
            throws SQLException {
        return getFileVersionID(ksFolderID, null, null, ksFileName);
    }

    /**
     * Matches by folder path and folder name, with a null folder ID.
     */
    public long getFileVersionID(String ksFolderPath, String ksFolderName, String ksFileName)
            throws SQLException {
        return getFileVersionID(null, ksFolderPath, ksFolderName, ksFileName);
    }

    /**
     * Returns the latest version ID of a named file in a standard knowledge-store folder.
     * Parameters 1 and 2 both carry the folder ID so that one query covers both lookups. With an
     * ID such as 5001, the first branch matches FLD.ID = 5001 and the second is false. With a null
     * ID, the equality is never true and the path and name branch decides. Only the first row
     * returned is used.
     */
    private long getFileVersionID(Long ksFolderID, String ksFolderPath, String ksFolderName, String ksFileName)
            throws SQLException  {

        DBPreparedStatement pSQL = null;
        DBResultSet rs = null;

        try {
            String sql = "SELECT FLD.ID FOLDER_ID, F.ID FILE_ID, F.NAME FILE_NAME, FV.ID FILE_VERSION_ID \r\n" +
                         "FROM CLB_DMS_FOLDERS FLD \r\n" +
                         "JOIN CLB_DMS_FILES F ON FLD.ID = F.PARENT_FOLDER_ID \r\n" +
                         "JOIN CLB_DMS_VERSIONS FV ON F.ID = FV.FILE_ID AND FV.IS_LATEST = 1 \r\n" +
                         "WHERE FLD.FOLDER_TYPE = 'StandardFolder' \r\n" +
                         "AND FLD.ASSOC_OBJ_TYPE = 'NAME' \r\n" +
                         "AND (\r\n" +
                         "     (FLD.ID = ?) OR\r\n" +
                         "     (? IS NULL AND FLD.PATH_NAME = ? AND FLD.NAME = ?)\r\n" +
                         "    ) \r\n" +
                         "AND F.NAME = ?";
            pSQL = getDBConnection().prepareStatement(sql);
            pSQL.setParam(1, ksFolderID);
            pSQL.setParam(2, ksFolderID);
            pSQL.setParam(3, ksFolderPath);
            pSQL.setParam(4, ksFolderName);
            pSQL.setParam(5, ksFileName);
            rs = pSQL.executeQuery();

            if (rs.next()) {
                return rs.getLong("FILE_VERSION_ID");
            }
            else {
                // No matching row is reported as a SQLException that lists all four search values.
                throw new SQLException("Unable to find the Knowledge Store file. No records were returned. Folder ID: " + ksFolderID +
                                       ". Knowledge Store Path: " + ksFolderPath + ". Folder: " + ksFolderName + ". File: " + ksFileName);
            }
        }
        finally {
            // The result set is closed before the statement, on success and on failure alike.
            if (rs != null) {
                rs.close();
            }
            if (pSQL != null) {
                pSQL.close();
            }
        }
    }



    // **************************************************************************
    // Get Methods

    public GELContext getGELContext() {
        return gelContext;
    }

    public DBConnection getDBConnection() {
        return dbConn;
    }

    public XmlFile getConfigFile() {
        return configFile;
    }

    public long getDMSFolderID() {
        return dmsFolderID;
    }

    public LogPrinter getLogPrinter() {
        return logPrinter;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public long getProcessInstanceID() {
        return processInstanceID;
    }

    public Long getObjectInstanceID() {
        return objectInstanceID;
    }

    public long getClarityUserID() {
        return clarityUserID;
    }

    public String getClarityUserName() {
        return clarityUserName;
    }

    public String getClarityUserEmail() {
        return clarityUserEmail;
    }

    protected EmailSession getEmailSession() {
        return emailSession;
    }

    protected File getPgpFile() {
        return pgpFile;
    }

    protected File getJschFile() {
        return jschFile;
    }



    // **************************************************************************
    // Protected Set Methods

    protected void setGELContext(GELContext gelContext) {
        this.gelContext = gelContext;
    }




    // **************************************************************************
    // Set Methods

    private void setDBConnection(DBConnection dbConnection) {
        dbConn = dbConnection;
    }

    private void setConfigFile(XmlFile configFile) {
        this.configFile = configFile;
    }

    private void setDMSFolderID(long dmsFolderID) {
        this.dmsFolderID = dmsFolderID;
    }

    protected void setLogPrinter(LogPrinter logPrinter) {
        this.logPrinter = logPrinter;
    }

    /**
     * Keeps levels 0 to 3 as given and replaces any other value with 1. For example, 7 or -1
     * becomes 1, so an out-of-range level still prints level 0 and 1 messages.
     */
    public void setDebugLevel(int debugLevel) {
        int  level = debugLevel;
        if (debugLevel != 0 &&
            debugLevel != 1 &&
            debugLevel != 2 &&
            debugLevel != 3) {
            level = 1;
        }
        this.debugLevel = level;
    }

    protected void setProcessInstanceID(long processInstanceID) {
        this.processInstanceID = processInstanceID;
    }

    protected void setObjectInstanceID(Long objectInstanceID) {
        this.objectInstanceID = objectInstanceID;
    }

    public void setClarityUserID(long clarityUserID) {
        this.clarityUserID = clarityUserID;
    }

    public void setClarityUserName(String clarityUserName) {
        this.clarityUserName = clarityUserName;
    }

    public void setClarityUserEmail(String clarityUserEmail) {
        this.clarityUserEmail = clarityUserEmail;
    }

    /**
     * Fills the cache that getEnvronmentURL checks before it resolves the URL again.
     */
    private void setEnvironemntURL(String environmentURL) {
        this.environmentURL = environmentURL;
    }

    protected void setEmailSession(EmailSession emailSession) {
        this.emailSession = emailSession;
    }
    /**
     * Sets a local PGP jar that loadPGPUtility prefers over a knowledge-store lookup. Its file
     * name is used for the lookup when the file does not exist.
     */
    protected void setPgpFile(File pgpFile) {
        this.pgpFile = pgpFile;
    }

    /**
     * Sets a local JSch jar that loadJsch prefers over a knowledge-store lookup. Its file name is
     * used for the lookup when the file does not exist.
     */
    protected void setJschFile(File jschFile) {
        this.jschFile = jschFile;
    }

}
