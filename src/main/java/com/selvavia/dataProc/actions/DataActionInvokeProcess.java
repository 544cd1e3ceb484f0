/*
 * Runs a configured action that sends a templated XML payload to a process-invocation call on a
 * XOG session and records the outcome on a Result. The constructor reads the process code and
 * payload template from a result-set row and refuses to build without a process code or a session.
 * Execution checks an execute-if condition, builds the request from the template and the current
 * record, invokes the process, and stores the request and response strings on the Result. Once
 * past the condition check, the result is persisted, committed and timed in a finally block,
 * whether the call succeeds, fails or throws.
 */
package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.ws.WSException;
import com.selvavia.ws.WSParseException;
import com.selvavia.ws.WSResultException;
import com.selvavia.ws.soap.XogSession;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

public class DataActionInvokeProcess extends DataActionWS {
    private XogSession xogSession;
    private String processCode;
    private String payloadTemplate;

    /**
     * Only the process code and the session are required; a null payload template is accepted
     * here.
     */
    protected DataActionInvokeProcess(DataProcessor processor, XogSession xogSession, DBResultSet rs) throws SQLException, DataProcessorException, XmlFileException, WSException, IOException {
        super(processor, rs);
        setProcessCode(rs.getString("PROCESS_CODE"));
        setPayloadTemplate(rs.getString("PROCESS_PAYLOAD"));

        if (getProcessCode() == null) {
            throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a Process.");
        }
        // get the xogSession
        setXogSession(xogSession);
        if (getXogSession() == null) {
            throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without a xog session.");
        }

    }

    @Override
    protected Result executeAction(DataProcessor processor, DataProcess process, Result actionResult) throws SQLException, DataProcessorException, XmlFileException, WSException, IOException {
        // A run without a record passes a null hash and ID, which lets the final block print the
        // result when printing is enabled or the action failed.
        return executeAction(processor, process, actionResult, null, null);
    }


    @Override
    protected Result executeAction(DataProcessor processor, DataProcess process, Result actionResult, HashMap<String, String> recordHash, String recordID) throws SQLException, XmlFileException, WSException, IOException, DataProcessorException {
        XmlFile request = null;
        XmlFile response = null;

        // These values are set before the condition check, so they are in place even when the
        // action is skipped.
        process.setDataActionIDParam(this.getID());
        actionResult.setRecordID(recordID);

        // A skipped action returns the result untouched: nothing is persisted or committed, and
        // the timer is not stopped.
        if (!this.buildExecuteIf(processor, process, recordHash)) {
            return actionResult;
        }


        // Connection parameters are added to the process before the request is built.
        if (getHttpConn() != null) {
            // add the connection parameters
            process.addParameter(this.getHttpConn().getConnectionParams());
        }
        try {

            try {

                try {
                    request = buildXmlRequest(processor, process, getPayloadTemplate(), recordHash, "Process payload");
                    if (request != null) {
                        actionResult.setHttpRequestString(request.xmlToString());
                        // A request with no root element counts as a parse failure, while a null
                        // request is passed on to the invoke call as it is.
                        if (request.getDocumentElement() == null) {
                            throw new WSParseException("The xog request is null", null, "The xog request is null");
                        }
                    }
                } catch (WSParseException ex) {
                    // The stored request string is replaced by the parser's message, so the logged
                    // request shows what failed to parse.
                    actionResult.setHttpRequestString(ex.getMessageString());
                    actionResult.setDescription("Unable to parse the invoke request");
                    throw ex;
                } catch (XmlFileException ex) {
                    actionResult.setDescription(processor.cleanExceptionMessage(ex));
                    throw ex;
                } finally {
                    // The request is logged at level 3 whether or not building succeeded.
                    processor.println("INFO", "Request: " + actionResult.getHttpRequestString(), 3);
                }


                // send the request
                try {
                    response = getXogSession().invokeProcess(getProcessCode(), request);
                    if (response != null)
                        actionResult.setHttpResponseString(response.xmlToString());
                } catch (WSResultException ex) {
                    // A failed invoke result is recorded as one error record and returned
                    // directly; the outer finally block still persists and commits it.
                    actionResult.setHttpResponseString(ex.getResponseString());
                    actionResult.setDescription(ex.getMessage());
                    actionResult.setErrorRecords(1);
                    actionResult.setStatus(Result.ResultStatus.FAILURE);
                    return actionResult;
                } finally {
                    processor.println("INFO", "Response: " + actionResult.getHttpResponseString(), 3);
                }


            } catch (WSParseException | XmlFileException e) {
                // Parse and template errors rethrown above end here as a FAILURE with one error
                // record, using the description set where they were caught.
                actionResult.setErrorRecords(1);
                actionResult.setStatus(Result.ResultStatus.FAILURE);
                return actionResult;
            }

        } catch (Exception e) {
            // Any other exception, such as an I/O error during the invoke, is wrapped with the
            // action name and rethrown after the finally block runs.
            throw new DataProcessorException("Unable to execute Process Invoke action: " + getName() + ". " + e.getMessage(), e);
        } finally {
            // For example, with debug level 1, a per-record run that failed is not printed, but
            // the same failure without a record is printed.
            if (processor.getDebugLevel() >= 2 || (getPrintResults() && recordHash == null) || (actionResult.getStatus().equals(Result.ResultStatus.FAILURE) && recordHash == null))
                printActionResult(processor, actionResult);
            persistResult(processor, process, recordHash, actionResult);
            commit(processor);
            actionResult.stopTime();
        }
        return actionResult;
    }

    @Override
    protected void printActionResult(DataProcessor processor, Result actionResult) {
        String record;
        String message;
        // With record ID 42 this gives ". Record: 42"; a missing ID or description adds nothing to
        // the line.
        record = (actionResult.getRecordID() != null) ? ". Record: " + actionResult.getRecordID() : "";
        message = (actionResult.getDescription() != null) ? ". Invoke Message: " + actionResult.getDescription() : "";
        processor.println(actionResult.getLogLevel(), "Action: " + getName() + " (" + this.getActionType() + ") " + record + message + ". Elapsed Time: " + actionResult.getElapsedTimeString(), 0);

    }

    @Override
    public void close(DataProcessor processor, DataProcess process) throws SQLException, DataProcessorException {
        super.close(processor, process);

    }


    private XogSession getXogSession() {
        return xogSession;
    }

    private String getProcessCode() {
        return processCode;
    }

    private String getPayloadTemplate() {
        return payloadTemplate;
    }

    private void setXogSession(XogSession xogSession) {
        this.xogSession = xogSession;
    }

    private void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    private void setPayloadTemplate(String payloadTemplate) {
        this.payloadTemplate = payloadTemplate;
    }


}
