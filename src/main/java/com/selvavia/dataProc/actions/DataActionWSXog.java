/*
 * Runs one XOG web-service call as a data action: it fills an XML template read from the action's
 * row, sends the request through a XogSession and records the outcome in a Result. executeAction
 * checks the execute-if condition, builds and logs the request, calls executeXog, and stores the
 * response text either as a process parameter or in the per-record hash. Its finally block then
 * persists the result and commits. executeXog reduces the per-record error entries of the response
 * to one status (SUCCESS, WARNING or FAILURE) and bumps exactly one counter. Parse and XML
 * failures mark the result failed without rethrowing, and any other exception is wrapped in a
 * DataProcessorException.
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
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

public class DataActionWSXog extends DataActionWS {

    /**
     * Shared by every execution of this action. It is set once in the constructor and only read
     * after that.
     */
    private XogSession xogSession;

    /**
     * The superclass reads the common action columns first, so getName and getActionType are ready
     * for the error messages below. The template then comes from the XOG_TEMPLATE column, and a
     * null session or a null column aborts construction with a DataProcessorException.
     */
    protected DataActionWSXog(final DataProcessor dataProcessor,
            final XogSession xogSession, final DBResultSet rs)
            throws SQLException, DataProcessorException, XmlFileException,
            WSException,
            IOException {

        // call DataActionWS constructor
        super(dataProcessor, rs);

        this.setXogTemplate(rs.getString("XOG_TEMPLATE"));
        this.setXogSession(xogSession);

        if (this.getXogSession() == null) {
            throw new DataProcessorException(
                    "A " + this.getActionType() + " action ("
                            + this.getName()
                            + ") cannot be instantiated "
                            + "without a Xog Session."
            );
        }

        if (this.getXogTemplate() == null) {
            throw new DataProcessorException(
                    "A " + this.getActionType() + " action ("
                            + this.getName()
                            + ") cannot be instantiated "
                            + "with out a "
                            + "Xog Template."
            );
        }

    }

    /**
     * Non-record entry point. Passing a null recordHash and recordID sends the response to the
     * process-level "httpResponse" parameter and lets printResults control printing.
     */
    @Override
    protected Result executeAction(final DataProcessor dataProcessor,
            final DataProcess dataProcess, final Result result)
            throws SQLException, DataProcessorException, XmlFileException,
            WSException, IOException {
        return this.executeAction(dataProcessor, dataProcess, result, null,
                null);
    }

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
            // This early return happens before the try block, so a skipped action is neither
            // printed, persisted nor committed, and its status is left as the caller set it.
            return result;
        }

        // The connection parameters are added to the process before the request is built.
        if (this.getXogSession() != null
                && this.getXogSession().getHttpConn() != null) {
            dataProcess
                    .addParameter(this.getXogSession().getHttpConn()
                            .getConnectionParams());
        }

        try {
            XmlFile xogRequest = null;
            // initialize xml payload w template

            try {
                // buildXmlRequest may return null. In that case no request string is recorded and
                // executeXog receives a null request.
                xogRequest = buildXmlRequest(dataProcessor,
                        dataProcess, this.getXogTemplate(), recordHash,
                        "Xog Template");
                if (xogRequest != null) {
                    result.setHttpRequestString(xogRequest.xmlToString());

                    // A request document without a root element counts as a parse failure. The
                    // serialized text is recorded first so it still appears in the log.
                    if (xogRequest.getDocumentElement() == null) {
                        throw new WSParseException("The xog request is null",
                                null,
                                "The xog request is null"
                        );
                    }
                }
            } catch (final WSParseException e) {
                // On a parse failure the parser's message replaces the request text, so the log
                // shows what went wrong rather than a partial payload.
                result.setHttpRequestString(e.getMessageString());
                result.setDescription("Unable to parse the xog request");
                throw e;
            } catch (final XmlFileException e) {
                // grab only the important parts of the message
                result.setDescription(dataProcessor
                        .cleanExceptionMessage(e));
                throw e;
            } finally {
                // This runs whether the build succeeded or failed, so every attempt logs its
                // request (or the error text) at level 3.
                dataProcessor.println("INFO",
                        "Request: " + result.getHttpRequestString(), 3);
            }

            try {
                final XmlFile xogResponse = executeXog(dataProcessor,
                        xogRequest, result);
                if (xogResponse != null) {
                    final String responseString = xogResponse.xmlToString();
                    result.setHttpResponseString(responseString);

                    // Inside a record-set iteration the response is stored under the key
                    // "${httpResponse}" in that record's map, which keeps it separate per record.
                    // Otherwise it becomes the process parameter "httpResponse".
                    if (recordHash == null)
                        dataProcess.addParameter("httpResponse",
                                responseString);
                    else
                        recordHash.put("${httpResponse}", responseString);
                }
            } catch (final WSParseException e) {
                // The raw unparsable response is stored in the same place as a good one, so later
                // steps still see what the server returned before the exception is rethrown.
                final String responseString = e.getMessageString();
                result.setHttpResponseString(responseString);
                if (recordHash == null)
                    dataProcess.addParameter("httpResponse",
                            responseString);
                else
                    recordHash.put("${httpResponse}", responseString);
                result.setDescription("Unable to parse the xog response");
                throw e;
            } finally {
                dataProcessor.println("INFO",
                        "Response: " + result.getHttpResponseString(), 3);
            }

        } catch (final WSParseException e) {
            // Parse and XML errors are absorbed here. The error count is set to exactly 1, the
            // status becomes FAILURE and the result is returned normally instead of aborting the
            // caller.
            result.setErrorRecords(1);
            result.setStatus(Result.ResultStatus.FAILURE);
        } catch (final XmlFileException e) {
            result.setErrorRecords(1);
            result.setStatus(Result.ResultStatus.FAILURE);
        } catch (final Exception e) {
            // Any other failure, such as I/O, URI, interruption or a generic WSException, is
            // wrapped with the action name. The finally block below still runs before the wrapped
            // exception propagates.
            throw new DataProcessorException(
                    "Unable to execute Xog action: " + this.getName() + ". "
                            + e.getMessage(), e);
        } finally {
            // print this action/job/program result if the debug level>=2 or
            // if printResults is true and action is not part of an
            // iterator/record set
            // or the action is not part of a record set and failed
            if ((dataProcessor.getDebugLevel() >= 2)
                    || (this.getPrintResults() && recordHash == null)) {
                this.printActionResult(dataProcessor, result);
            } else if (result.getStatus().equals(
                    Result.ResultStatus.FAILURE)
                    && recordHash == null) {
                // A failure inside a record-set iteration is not printed here unless the debug
                // level is at least 2. This avoids one line per failing record.
                this.printActionResult(dataProcessor, result);
            }

            // perform clean up
            result.stopTime();
            // This runs even when an exception is propagating, so every attempt that passed the
            // execute-if check leaves a persisted result and a commit.
            this.persistResult(dataProcessor, dataProcess, recordHash, result);
            this.commit(dataProcessor);
        }

        return result;

    }

    /**
     * The status starts as SUCCESS and each Record error entry in the response then adjusts it.
     * For example, the sequence FAILURE then WARN ends as FAILURE, because the FAILURE seen before
     * the second record is restored after it. The sequence WARN (noise only) after SUCCESS stays
     * SUCCESS.
     */
    private XmlFile executeXog(final DataProcessor dataProcessor,
            final XmlFile xogRequest, final Result result)
            throws XmlFileException, IOException, URISyntaxException,
            WSParseException, WSException, InterruptedException {
        final XogSession xogSession = this.getXogSession();
        XmlFile xogResponse = null;
        try {
            xogResponse = xogSession.execute(xogRequest);

            // update success
            result.setStatus(Result.ResultStatus.SUCCESS);

            // update result
            final NodeList recordsNode = XogSession.getRecords(xogResponse);
            if (recordsNode != null && recordsNode.getLength() > 0) {
                for (int i = 0; i < recordsNode.getLength(); i++) {
                    final XmlFile recordXml = new XmlFile(
                            recordsNode.item(i));
                    final Result.ResultStatus priorStatus = result.getStatus();
                    final String recordSeverity = recordXml
                            .getValue("/Record/ErrorInformation/Severity");
                    // Any severity other than WARN or WARNING, ignoring case, marks the record as
                    // FAILURE.
                    if (recordSeverity.equalsIgnoreCase("WARN")
                            || recordSeverity.equalsIgnoreCase("WARNING")) {
                        result.setStatus(Result.ResultStatus.WARNING);
                    } else {
                        result.setStatus(Result.ResultStatus.FAILURE);
                    }
                    String recordDescr = recordXml
                            .getValue("/Record/ErrorInformation/Description");

                    // Manipulate the description
                    if (recordDescr != null) {
                        // Remove line feeds and carriage returns
                        recordDescr = recordDescr.replace("\n", "").replace(
                                "\r", "").trim();

                        if (result.getStatus().equals(
                                Result.ResultStatus.WARNING)) {

                            // Known informational texts are stripped only from warnings, so a
                            // warning made up solely of them can count as success.
                            recordDescr = recordDescr
                                    .replace(
                                            "New Users Password will be Defaulted to Value niku2000",
                                            "");

                            // WARNING when you import the same user twice
                            recordDescr = recordDescr
                                    .replace(
                                            "Updating Contact Information as it already Exists.",
                                            "");

                            // WARNING when you import OBS
                            recordDescr = recordDescr
                                    .replace(
                                            "OBS association has been updated according to financial information.",
                                            "");

                            // Post replacement, change
                            // result status only if the
                            // warning message contains
                            // ONLY the noise string
                            // defined above and the earlier
                            // records succeeded.
                            recordDescr = recordDescr.trim();
                            // A warning reverts to SUCCESS with a cleared description only when
                            // the status before this record was SUCCESS. If an earlier record had
                            // already produced WARNING, the result stays WARNING even for pure
                            // noise.
                            if ((recordDescr == null
                                    || recordDescr.length() == 0)
                                    && priorStatus.equals(Result.ResultStatus.SUCCESS)) {
                                result.setStatus(Result.ResultStatus.SUCCESS);
                                result.setDescription(null);
                            }

                        }
                    }

                    // Each record's cleaned text is appended to the description. A noise-only
                    // warning therefore adds an empty string after the description has been
                    // cleared.
                    result.appendDescription(recordDescr);

                    // an earlier record in error keeps the failure
                    if (priorStatus.equals(Result.ResultStatus.FAILURE))
                        result.setStatus(priorStatus);
                }
            }
            // Exactly one counter is incremented per request, whatever the number of records. For
            // example, three WARN records add 1 to the warn count, not 3.
            if (result.getStatus().equals(Result.ResultStatus.SUCCESS))
                result.incrementSuccessRecords(1);
            else if (result.getStatus().equals(Result.ResultStatus.WARNING))
                result.incrementWarnRecords(1);
            else
                result.incrementErrorRecords(1);

            // After line breaks are removed the description is capped at 1500 characters.
            // StringUtils.substring leaves shorter text unchanged.
            if (result.getDescription() != null) {
                final String removeLineBreaks = result.getDescription()
                        .replace("\n", "").replace("\r", "");
                result.setDescription(StringUtils.substring(removeLineBreaks,
                        0, 1500));

            }

        } catch (final WSResultException e) {
            // update status - exit with error
            xogResponse = e.getResponseXml();
            // the following is to trim the description to 1500 characters.
            if (e.getMessage() != null) {
                // The response XML carried by the exception is returned, so the caller still
                // records the server's reply. The message is trimmed with the same 1500-character
                // rule.
                final String removeLineBreaks = e.getMessage()
                        .replace("\n", "").replace("\r", "");
                result.setDescription(StringUtils.substring(removeLineBreaks,
                        0, 1500));
            }
            result.incrementErrorRecords(1);
            result.setStatus(Result.ResultStatus.FAILURE);
        }

        // update time
        result.stopTime();

        // This is null only when execute returned null or the exception carried no response XML.
        // executeAction skips storing the response in that case.
        return xogResponse;
    }

    /**
     * Builds one log line at verbosity 0 using the result's log level. The record and XOG message
     * segments are left out when their values are null.
     */
    @Override
    protected void printActionResult(final DataProcessor dataProcessor,
            final Result result) {
        final String recordID = result.getRecordID() != null ? ". Record: "
                + result.getRecordID() : "";
        final String xogMessage = result.getDescription() != null ? ". Xog Message: "
                + result.getDescription() : "";

        dataProcessor.println(result.getLogLevel(), "Action: "
                + result.getActionID() + " (" + this.getActionType() + ")"
                + recordID + ". Status: " + result.getStatus().toString()
                + ". Success Records: " + result.getSuccessRecordsString()
                + ". Warn Records: " + result.getWarnRecordsString()
                + ". Failure Records: " + result.getErrorRecordsString()
                + xogMessage + ". Elapsed Time: "
                + result.getElapsedTimeString(), 0
        );
    }

    private XogSession getXogSession() {
        return this.xogSession;
    }

    private void setXogSession(final XogSession xogSession) {
        this.xogSession = xogSession;
    }
}
