/*
 * Turns one configured database row into a portal user Add, Modify or Remove request, sends it
 * through a web service connection, and records the outcome in a Result. The constructor reads the
 * PORTAL_* columns into raw string fields, which may contain variables, and rejects rows with no
 * connection, action or user name. On each run, executeAction resolves every field through
 * replaceVariables and validates the resolved values. It then writes the optional settings onto
 * the PortalConn, builds and logs the request payload, and calls the service only if no validation
 * step marked the result as failed. Once the try block is entered, the finally block prints,
 * times, persists and commits the result on success, failure and thrown exceptions alike.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.WSResultException;
import com.selvavia.ws.soap.PortalConn;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class DataActionWSPortal extends DataActionWS {
    /**
     * Upper-case whitelist for the resolved status, which is upper-cased before lookup, so
     * "Active" matches ACTIVE while "enabled" fails validation.
     */
    private final String[] portalStatuses = { "TRUE", "ACTIVE", "YES", "1",
            "FALSE", "INACTIVE", "NO", "0" };

    private PortalConn portalConn;
    private String portalAction;
    private String portalUserName;
    private String portalLastName;
    private String portalFirstName;
    private String portalStatus;
    private String portalAppsList;

    private String defaultPassword;
    /**
     * The constructor overwrites these initial values with whatever the result set returns for
     * their columns; when that value is null, executeAction applies the same defaults in its else
     * branches.
     */
    private String additiveAppInstList = "true";
    private String forcePasswordReset = "false";
    private String sendWelcomeEmail = "false";
    private String timezone;
    private String lockout;

    // constructor
    protected DataActionWSPortal(final DataProcessor dataProcessor,
            final PortalConn portalConn, final DBResultSet rs)
            throws SQLException, DataProcessorException, XmlFileException,
            IOException {

        // call DataActionWS constructor
        super(dataProcessor, rs);

        // Result set fields:
        // PORTAL_ACTION - Add, Modify, or Remove
        // PORTAL_USER_NAME - Mandatory - The username
        // PORTAL_LAST_NAME - Required for Add and Modify.
        // PORTAL_FIRST_NAME - Required for Add and Modify.
        // PORTAL_STATUS - Optional
        // PORTAL_APPS_LIST - Optional
        //
        this.setPortalAction(rs.getString("PORTAL_ACTION"));
        // Each field keeps the column text unresolved, because it may hold variables that are
        // substituted per record in executeAction.
        this.setPortalUser(rs.getString("PORTAL_USER_NAME"));
        this.setPortalLastName(rs.getString("PORTAL_LAST_NAME"));
        this.setPortalFirstName(rs.getString("PORTAL_FIRST_NAME"));
        this.setPortalStatus(rs.getString("PORTAL_STATUS"));
        this.setPortalAppsList(rs.getString("PORTAL_APPS_LIST"));

        // These optional columns are not in the list above; each is also stored as raw text and
        // turned into a password, boolean or timezone only at execution time.
        this.setDefaultPassword(rs.getString("PORTAL_DEFAULT_PW"));

        this.setAdditiveAppInstList(rs.getString("PORTAL_ADDITIVE_APPS"));

        this.setForcePasswordReset(rs.getString("PORTAL_FORCE_PW_RESET"));

        this.setSendWelcomeEmail(rs.getString("PORTAL_WELCOME_EMAIL"));

        this.setTimezone(rs.getString("PORTAL_TIMEZONE"));

        this.setLockout(rs.getString("PORTAL_LOCKOUT"));

        // The connection is stored before the null check so that the check reads the field through
        // its getter.
        this.setPortalConn(portalConn);

        // A missing connection fails construction at once rather than on the first run.
        if (this.getPortalConn() == null) {
            throw new DataProcessorException(
                    "A " + this.getActionType() + " action ("
                            + this.getName()
                            + ") cannot be instantiated " + "without a "
                            + "Portal Connection."
            );
        }

        // Only presence is checked here, because the raw text may be a variable template; the
        // legality of the action and the name rules for Add/Modify are checked after substitution
        // in executeAction.
        if (this.getPortalAction() == null
                || this.getPortalAction().length() == 0 ||
                this.getPortalUserName() == null
                || this.getPortalUserName().length() == 0) {
            throw new DataProcessorException(
                    "A " + this.getActionType() + " action ("
                            + this.getName()
                            + ") cannot be instantiated "
                            + "with out a "
                            + "Portal Action and a Portal User Name."
            );
        }

    }

    /**
     * The single-run form passes a null record map and record ID, and the null map later lets
     * printResults trigger printing in the finally block.
     */
    @Override
    protected Result executeAction(final DataProcessor dataProcessor,
            final DataProcess dataProcess, final Result result)
            throws DataProcessorException, SQLException {
        return this.executeAction(dataProcessor, dataProcess, result, null,
                null);
    }

    /**
     * Runs one Add, Modify or Remove for one record, with recordHash supplying per-record variable
     * values when the action runs inside a record set.
     */
    @Override
    protected Result executeAction(final DataProcessor dataProcessor,
            final DataProcess dataProcess, final Result result,
            final HashMap<String, String> recordHash, final String recordID)
            throws DataProcessorException, SQLException {

        // set Data Action ID Variable in process
        dataProcess.setDataActionIDParam(this.getID());

        // set record id
        result.setRecordID(recordID);

        // verify if action should be executed
        if (!this.buildExecuteIf(dataProcessor, dataProcess, recordHash)) {
            // Returning here skips the try block, so no request is built and the result is not
            // stopped, persisted or committed.
            return result;
        }

        // get the portal conn
        final PortalConn portalConn = this.getPortalConn();

        // Validation failures below do not throw; each sets FAILURE and appends a description and
        // processing continues, so one run can report several problems before the service call is
        // skipped.
        try {
            // get portal action - DB
            String portalAction = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalAction(),
                    "Portal Action");

            // validate portal action
            if (!(portalAction.equalsIgnoreCase("Add")
                    || portalAction.equalsIgnoreCase("Modify")
                    || portalAction.equalsIgnoreCase("Remove"))) {
                // An illegal value such as "Delete" is marked failed but still flows on, and
                // because it is neither Add nor Modify it takes the remove branch when the payload
                // is built.
                result.setStatus(Result.ResultStatus.FAILURE);
                result.appendDescription("The Portal Action has an illegal value: "
                        + portalAction
                        + ". Only values of 'Add', 'Modify', or 'Remove' are allowed"
                );
            }

            // get user name - DB
            final String portalUserName = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalUserName(),
                    "Portal User Name");
            // Checked again after substitution, because a variable can resolve to an empty string
            // even when the raw field was non-empty at construction.
            if (portalUserName == null || portalUserName.length() == 0) {
                result.setStatus(Result.ResultStatus.FAILURE);
                result.appendDescription("The Portal User Name Field is required");
            }

            // get last name - DB
            final String portalLastName = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalLastName(),
                    "Portal Last Name");

            // get first name - DB
            final String portalFirstName = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalFirstName(),
                    "Portal First Name");

            // Add validation for Add/Modify last name and first name
            if ((portalAction.equalsIgnoreCase("Add") || portalAction
                    .equalsIgnoreCase("Modify"))
                    && (portalLastName == null || portalLastName.length() == 0
                    || portalFirstName == null || portalFirstName.length() == 0)) {
                // Remove needs only the user name, so names are enforced just for Add and Modify.
                result.setStatus(Result.ResultStatus.FAILURE);
                result.appendDescription("A Last Name and First Name are required to Add or Modify a record in the CA Portal.");
            }

            // get portal user status - DB
            final String portalStatus = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalStatus(),
                    "Portal Status", true);

            // validate portal status
            if (portalStatus != null && portalStatus.length() > 0
                    && (portalAction.equalsIgnoreCase("Add") || portalAction
                    .equalsIgnoreCase("Modify"))
                    && !Arrays.asList(this.portalStatuses)
                    .contains(portalStatus.toUpperCase())) {

                // A blank status is allowed, and the status is not checked at all for Remove.
                result.setStatus(Result.ResultStatus.FAILURE);
                result.appendDescription("The Portal Status must contain one of the following values: "
                        + "true, active, yes, 1, false, inactive, no, 0");
            }

            // get apps list - DB
            final String portalAppList = this.replaceVariables(dataProcessor,
                    dataProcess, recordHash, this.getPortalAppsList(),
                    "Portal App List");

            // get default password - DB
            if (this.getDefaultPassword() != null) {
                // The default password is resolved only when configured; otherwise it is set to
                // null so that a value from an earlier run is not left on the connection.
                final String defaultPassword = this.replaceVariables(
                        dataProcessor, dataProcess, recordHash,
                        this.getDefaultPassword(), "Portal Default Password"
                );
                portalConn.setDefaultPassword(defaultPassword);
            } else {
                portalConn.setDefaultPassword(null);
            }

            // get additive list - DB - needs to be a boolean
            if (this.getAdditiveAppInstList() != null) {
                final String additiveAppInstListString = this.replaceVariables(
                        dataProcessor, dataProcess, recordHash,
                        this.getAdditiveAppInstList(),
                        "Additive App Instance List"
                );
                // Starts from true and turns off only for "false" (any case) or "0", so "no" or an
                // empty string keeps the list additive.
                portalConn.setAdditiveAppInstList(true);
                if (additiveAppInstListString.equalsIgnoreCase("false")
                        || additiveAppInstListString.equals("0")) {
                    portalConn.setAdditiveAppInstList(false);
                }
            } else {
                // Default to true.
                portalConn.setAdditiveAppInstList(true);
            }

            // get force password reset - DB - needs to be a boolean
            if (this.getForcePasswordReset() != null) {
                final String forcePasswordResetString = this.replaceVariables(
                        dataProcessor, dataProcess, recordHash,
                        this.getForcePasswordReset(), "Force Password Reset"
                );
                // Starts from false and turns on only for "true" (any case) or "1"; for example,
                // "yes" leaves the reset off.
                portalConn.setForcePasswordReset(false);
                if (forcePasswordResetString.equalsIgnoreCase("true")
                        || forcePasswordResetString.equals("1")) {
                    portalConn.setForcePasswordReset(true);
                }
            } else {
                // Default to false.
                portalConn.setForcePasswordReset(false);
            }

            // get send welcome email field - DB - needs to be a boolean
            if (this.getSendWelcomeEmail() != null) {
                final String sendWelcomeEmailString = this.replaceVariables(
                        dataProcessor, dataProcess, recordHash,
                        this.getSendWelcomeEmail(), "Send Welcome Email");
                // The welcome email follows the same rule, enabled only by "true" or "1".
                portalConn.setSendWelcomeEmail(false);
                if (sendWelcomeEmailString.equalsIgnoreCase("true")
                        || sendWelcomeEmailString.equals("1")) {
                    portalConn.setSendWelcomeEmail(true);
                }
            } else {
                // Default to false.
                portalConn.setSendWelcomeEmail(false);
            }

            // get Timezone - DB
            if (this.getTimezone() != null) {
                final String timezone = this.replaceVariables(dataProcessor,
                        dataProcess, recordHash, this.getTimezone(), "Timezone");
                // A configured timezone is passed on as resolved text, and the else branch clears
                // it for runs without one.
                portalConn.setTimezone(timezone);
            } else {
                portalConn.setTimezone(null);
            }

            // get lockout - DB - Needs to be a boolean
            if (this.getLockout() != null) {
                final String lockoutString = this.replaceVariables(
                        dataProcessor, dataProcess, recordHash,
                        this.getLockout(), "Lockout");
                // Lockout is likewise enabled only by "true" or "1", and is reset to false
                // otherwise.
                portalConn.setLockout(false);
                if (lockoutString.equalsIgnoreCase("true")
                        || lockoutString.equals("1")) {
                    portalConn.setLockout(true);
                }
            } else {
                // Default to false.
                portalConn.setLockout(false);
            }

            // build xml file object
            XmlFile portalRequest = null;

            // execute based on action
            if (portalAction.equalsIgnoreCase("Add")
                    || portalAction.equalsIgnoreCase("Modify")) {
                // The payload is built apart from the actual call so that its XML text can be
                // stored on the result and logged; this happens even when validation has already
                // failed.
                portalRequest = portalConn.portalUserAddModifyPayload(
                        portalUserName, portalLastName,
                        portalFirstName, portalStatus, portalAppList
                );
                // When the builder returns null, the request string keeps its previous value,
                // which is what gets logged next.
                if (portalRequest != null) {
                    result.setHttpRequestString(portalRequest.xmlToString());
                }

                dataProcessor.println("INFO",
                        "Portal Request: " + result.getHttpRequestString(), 2
                );

            } else { // REMOVE PATH
                // This branch also receives any action that failed validation, since everything
                // other than Add or Modify lands here.
                portalRequest = portalConn.portalUserRemovePayload(
                        portalUserName
                );
                if (portalRequest != null) {
                    result.setHttpRequestString(portalRequest.xmlToString());
                }

                // Logged at debug level 2, matching the add/modify branch.
                dataProcessor.println("INFO",
                        "Portal Request: " + result.getHttpRequestString(), 2
                );

            }

            // build response xml file object
            XmlFile portalResponse = null;

            // execute based on status
            if (Result.ResultStatus.FAILURE.equals(result.getStatus())) {
                // Any earlier validation failure counts the record as one error and skips the
                // service call, so no response string is set.
                result.setErrorRecords(1);
            } else {

                // Only WSResultException is handled here; any other exception escapes to the outer
                // catch and is wrapped.
                try {
                    // execute based on action
                    if (portalAction.equalsIgnoreCase("Add")
                            || portalAction.equalsIgnoreCase("Modify")) {
                        // The same resolved values used for the payload above are sent, so the
                        // logged request and the call agree.
                        portalResponse = portalConn.portalUserAddModify(
                                portalUserName, portalLastName,
                                portalFirstName, portalStatus, portalAppList
                        );

                    } else { // REMOVE PATH

                        portalResponse = portalConn.portalUserRemove(
                                portalUserName);
                    }

                    // update status - exit successfully
                    result.setStatus(Result.ResultStatus.SUCCESS);
                    // Success is set only when the call returns without a WSResultException,
                    // regardless of the response content.
                    result.setSuccessRecords(1);

                    // update result
                    if (portalResponse != null) {
                        // A null response leaves the response string unset.
                        result.setHttpResponseString(portalResponse
                                .xmlToString());
                    }
                } catch (WSResultException e) {

                    // update status - exit with error

                    result.setHttpResponseString(e.getResponseString());
                    // Line breaks are stripped and the message is cut to its first 1500
                    // characters, so a 2000-character error keeps characters 0 through 1499;
                    // setDescription replaces earlier text rather than appending.
                    if (e.getMessage() != null) {
                        final String removeLineBreaks = e.getMessage()
                                .replace("\n", "").replace("\r", "");
                        result.setDescription(StringUtils.substring(
                                removeLineBreaks, 0, 1500));
                    }
                    result.setErrorRecords(1);
                    result.setStatus(Result.ResultStatus.FAILURE);
                }

                // Logged at debug level 2 after either outcome of the call.
                dataProcessor.println("INFO",
                        "Xog Response: " + result.getHttpResponseString(), 2
                );
            }

        } catch (final Exception e) {
            // Other exceptions, for example from variable substitution or payload building, are
            // wrapped with the action name, and the finally block still stops and persists the
            // result before this exception propagates.
            throw new DataProcessorException(
                    "Unable to execute CA Portal action: " + this.getName()
                            + ". " + e.getMessage(), e);
        } finally {
            // print this action/job/program result if the debug level>=2 or
            // if printResults is true and action is not part of an
            // iterator/record set
            if ((dataProcessor.getDebugLevel() >= 2)
                    || (this.getPrintResults() && recordHash == null)) {
                // Printing happens at debug level 2 or above, or when printResults is on and the
                // action is not iterating over records (recordHash is null).
                this.printActionResult(dataProcessor, result);
            }

            // perform clean up
            result.stopTime();
            // The time is stopped before persisting so that the stored result carries the elapsed
            // time.
            this.persistResult(dataProcessor, dataProcess, recordHash, result);
            // Committing in the finally block saves the persisted result even when the action
            // throws.
            this.commit(dataProcessor);
        }

        return result;

    }

    /**
     * Writes a single summary line at verbosity 0 with the result's own log level; the record and
     * portal message fragments collapse to empty strings when their values are null.
     */
    @Override
    protected void printActionResult(final DataProcessor dataProcessor,
            final Result result) {
        final String recordID = result.getRecordID() != null ? ". Record: "
                + result.getRecordID() : "";
        // The description holds either the validation messages or the truncated service error,
        // shown here as the portal message.
        final String portalMessage = result.getDescription() != null ? ". Portal Message: "
                + result.getDescription() : "";

        dataProcessor.println(result.getLogLevel(), "Action: "
                + result.getActionID() + " (" + this.getActionType() + ") "
                + recordID + ". Status: " + result.getStatus().toString()
                + ". Success Records: " + result.getSuccessRecordsString()
                + ". Failure Records: " + result.getErrorRecordsString()
                + portalMessage + ". Elapsed Time: "
                + result.getElapsedTimeString(), 0
        );
    }

    private PortalConn getPortalConn() {
        return this.portalConn;
    }

    private String getPortalAction() {
        return this.portalAction;
    }

    private String getPortalUserName() {
        return this.portalUserName;
    }

    private String getPortalLastName() {
        return this.portalLastName;
    }

    private String getPortalFirstName() {
        return this.portalFirstName;
    }

    private String getPortalStatus() {
        return this.portalStatus;
    }

    private String getPortalAppsList() {
        return this.portalAppsList;
    }

    /**
     * Default password used by the action
     *
     * @return String
     */
    public String getDefaultPassword() {
        return this.defaultPassword;
    }

    /**
     * Whether the App Instance List is additive
     *
     * @return String
     */
    public String getAdditiveAppInstList() {
        return this.additiveAppInstList;
    }

    /**
     * Force Password Reset
     *
     * @return String
     */
    public String getForcePasswordReset() {
        return this.forcePasswordReset;
    }

    /**
     * Send the Welcome Email
     *
     * @return String
     */
    public String getSendWelcomeEmail() {
        return this.sendWelcomeEmail;
    }

    /**
     * The timezone
     *
     * @return String
     */
    public String getTimezone() {
        return this.timezone;
    }

    /**
     * The lock out
     *
     * @return String
     */
    public String getLockout() {
        return this.lockout;
    }

    private void setPortalConn(final PortalConn portalConn) {
        this.portalConn = portalConn;
    }

    private void setPortalAction(final String portalAction) {
        this.portalAction = portalAction;
    }

    private void setPortalUser(final String portalUserName) {
        this.portalUserName = portalUserName;
    }

    private void setPortalLastName(final String portalLastName) {
        this.portalLastName = portalLastName;
    }

    private void setPortalFirstName(final String portalFirstName) {
        this.portalFirstName = portalFirstName;
    }

    private void setPortalStatus(final String portalStatus) {
        this.portalStatus = portalStatus;
    }

    private void setPortalAppsList(final String portalAppsList) {
        this.portalAppsList = portalAppsList;
    }

    /**
     * Sets default password used by the action
     *
     * @param defaultPassword
     */
    public void setDefaultPassword(final String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    /**
     * Sets whether the App Instance List is additive
     *
     * @param additiveAppInstList
     */
    public void setAdditiveAppInstList(final String additiveAppInstList) {
        // Stored as raw text; executeAction treats only "false" or "0" as off.
        this.additiveAppInstList = additiveAppInstList;
    }

    /**
     * Sets the Force Password Reset
     *
     * @param forcePasswordReset
     */
    public void setForcePasswordReset(final String forcePasswordReset) {
        // Stored as raw text; only "true" or "1" enables the reset at execution time.
        this.forcePasswordReset = forcePasswordReset;
    }

    /**
     * Sets the Send Welcome Email flag
     *
     * @param sendWelcomeEmail
     */
    public void setSendWelcomeEmail(final String sendWelcomeEmail) {
        this.sendWelcomeEmail = sendWelcomeEmail;
    }

    /**
     * Sets the timezone
     *
     * @param timezone
     */
    public void setTimezone(final String timezone) {
        this.timezone = timezone;
    }

    /**
     * Sets up the lock out
     *
     * @param lockout
     */
    public void setLockout(final String lockout) {
        // Stored as raw text; only "true" or "1" locks the user at execution time.
        this.lockout = lockout;
    }
}
