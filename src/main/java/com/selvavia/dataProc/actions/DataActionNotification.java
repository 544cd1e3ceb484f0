package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

public class DataActionNotification extends DataAction {

	// Instance Fields
	/** The subject of the Email */
	private String emailSubject;
	/** The body of the Email */
	private String emailBody;

	
	protected DataActionNotification(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException {
		super(dataProcessor, rs);

		setEmailSubject( rs.getString("EMAIL_SUBJECT") ) ;
		setEmailBody( rs.getString("EMAIL_BODY") ) ;
		
	}

	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result) throws DataProcessorException {
		return executeAction(dataProcessor,dataProcess, result,null,null);
	}	
	
	@Override
	protected Result executeAction(DataProcessor dataProcessor, DataProcess dataProcess, Result result, HashMap<String,String> recordHash, String recordID) throws DataProcessorException {
	
		// Set the current dataActionID in the DataProcess
		// Used for retrieving parameters by the current dataAction
		dataProcess.setDataActionIDParam(getID());
		
		try {
			
			// Checking Execute If Condition
			if( !buildExecuteIf(dataProcessor, dataProcess, recordHash) ) {
				return result;
			}		
			
			// Replacing the Additional Recipients
			String additionalRecipients = replaceVariables(dataProcessor, dataProcess, recordHash,getAdditionalRecipients(),"Additional Email Addresses");
			
			// Replacing the Context Variables in the Email Subject
			String updatedEmailSubject = replaceVariables(dataProcessor, dataProcess, recordHash,getEmailSubject(),"Email Subject");
			
			// Replacing the Context Variables in the Email Body
			String updatedEmailBody = replaceVariables(dataProcessor, dataProcess, recordHash,getEmailBody(),"Email Body");
			
			// Retrieving the Email addresses for the supplied objectName
			// to determine who to send the Email to and storing them in a set.
			HashSet<String> recipientsMap = dataProcessor.getNotificationEmails(objectName,	getID(),notificationToAttribute, notificationGroupAttribute,	additionalRecipients); 
			
			// Adding Initiator of Process to Notification List
			if (getIncludeInitiatorInEmail()) {
				recipientsMap.add(dataProcessor.getClarityUserEmail());
			}	
			
			if( getFilePath() == null || getFilePath().length() == 0 ) {
			// Using the Data Processor to Send the Email
				dataProcessor.sendEmail(recipientsMap, updatedEmailSubject, updatedEmailBody, null);
			} else {
				String updatedAttachmentPath = replaceVariables(dataProcessor, dataProcess, recordHash,getFilePath(),"Email Attachment");
				File attachmentFile = new File(updatedAttachmentPath);
				
				if( attachmentFile.exists() ) {
					dataProcessor.sendEmail(recipientsMap, updatedEmailSubject, updatedEmailBody, attachmentFile);
				} else {
					throw new DataProcessorException("The email attachment does not exist: "+updatedAttachmentPath);
				}
			}
			
			// Setting the number of records Emailed
			result.setSuccessRecords(recipientsMap.size());
    	
			// Setting the status to success
			result.setStatus(Result.ResultStatus.SUCCESS);
			
			String emailToString = String.join(", ", recipientsMap);
			// Print the number of records and time results to console
			printActionResult(dataProcessor, result, emailToString);

			// Committing the Email Result
			commit(dataProcessor);

		} catch (Exception e) {
		
			// Setting the status to failure
			result.setStatus(Result.ResultStatus.FAILURE);
			
			// Adding error message to the description in result
			result.setDescription( e.getMessage() );

			// Re-throwing Exception
			throw new DataProcessorException("Unable to execute notification action: "+this.getName()+". "+e.getMessage(),e);
				
		} finally {
			
			// Stopping the action result timer
			result.stopTime();
		}

		return result;
	}	
	

	protected void printActionResult(DataProcessor dataProcessor,Result result, String emailToString) {

		if( this.getPrintResults() ) { 
			dataProcessor.println(result.getLogLevel(), "Action: "+getName()+". ("+getActionType()+"). Records: "+result.getSuccessRecordsString()+". Email To: "+emailToString+". Elapsed Time: "+result.getElapsedTimeString()+".", 0);
		}
	}

	protected void printActionResult(DataProcessor dataProcessor,Result result) {
		// Prints nothing; results are printed together with the recipients
	}
	
	public void close(DataProcessor dataProcessor, DataProcess dataProcess)	throws SQLException, DataProcessorException {
		super.close(dataProcessor, dataProcess); // this line is included to make sure any common close logic is included.
	}

	private String getEmailSubject() {
		return emailSubject;
	}

	private String getEmailBody() {
		return emailBody;
	}

	private void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	private void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

}
