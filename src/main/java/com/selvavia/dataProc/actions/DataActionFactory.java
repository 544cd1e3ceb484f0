package com.selvavia.dataProc.actions;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataConnManager;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.utils.EncryptionException;
import com.selvavia.ws.WSException;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

/**
 * This class provides a means to create actions instances of the correct subtype
 * without passing in the action type. It uses a switch statement based on the
 * Action Type Field obtained from the current ResultSet.
 */
public class DataActionFactory
{
	/**
	 * A static method for obtaining initialized action of the correct subtype.
	 * It relies on the active DB result set to determine the action type.
	 * 
	 * @param dataProcessor
	 *            The current dataProcessor object.
	 * @param rs
	 *            The active DB result set.
	 * @return The initialized action object.
	 */
	
	public static DataAction getDataAction (DataProcessor dataProcessor,
											DataProcess dataProcess, 
											DataConnManager dataConnManager, 
											DBResultSet rs) 
		throws SQLException, DataProcessorException, ODFException, 
			   XmlFileException, WSException, IOException, EncryptionException, 
			   URISyntaxException, StringEncrypter.EncryptionException
	{
		int actionTypeID = rs.getInt ("ACTION_TYPE_ID");
		String actionType = rs.getString ("ACTION_TYPE");
		String connectionID = rs.getString ("CONNECTION_ID");

                //Web service actions on a "- BC CRH" connection use the CRH rest connection.
                if (actionTypeID == 16 && 
                    (rs.getInt ("CONNECTION_TYPE_ID") == 13 || rs.getString ("CONNECTION_NAME").endsWith("- BC CRH")))
                {
                        return new DataActionWSCrh (
                            dataProcessor, 
                            dataConnManager.getRestConnCrh (connectionID), rs);
                }

		switch (actionTypeID)
		{
			case -101:
				return new DataActionImportFileFW (dataProcessor, rs);
				
			case 1:
				return new DataActionOutput (dataProcessor, rs);
				
			case 3:
				return new DataActionImportFile (dataProcessor, rs);
				
			case 11:
				return new DataActionImportFileAttach (dataProcessor, rs);
				
			case 14:
				return new DataActionExtractFile (dataProcessor, rs);
				
			case 5:
				return new DataActionImportExcel (dataProcessor, rs);
				
			case 12:
				return new DataActionImportExcelAttach (dataProcessor, rs);
				
			case 17:
				return new DataActionExtractExcel (dataProcessor, rs);
				
			case 10:
			case 16:
				//Use http connection object.
				return new DataActionWS (
					dataProcessor, dataConnManager.getHttpConn (connectionID), rs);
				
			case 4:
				//Use http connection object.
				return new DataActionImportRest (
					dataProcessor, rs, dataConnManager.getHttpConn (connectionID));
				
			case 2:
				return new DataActionSQLUpdate (dataProcessor, dataProcess, rs);
				
			case 6:
				return new DataActionSQLQuery (dataProcessor, rs);
				
			case 7:
				return new DataActionWSXog (
					dataProcessor, dataConnManager.getXogSession (connectionID), rs);
				
			case 8:
				return new DataActionWSPortal (
					dataProcessor, dataConnManager.getPortalConn (connectionID), rs);
				
			case 13:
				return new DataActionNotification (dataProcessor, rs);
				
			case 9:
				return new DataActionInvokeProcess (
					dataProcessor, dataConnManager.getXogSession (connectionID), rs);
				
			case 20:
				return new DataActionCurveUpdate (dataProcessor, rs);
				
			case 18:
				return new DataActionNextAutoNumber (dataProcessor, rs);
				
			case 19:
				return new DataActionNextID (dataProcessor, rs);
				
			case 15:
				return new DataActionExcelManager (dataProcessor, rs);
				
			case 21:
				return new DataActionSetParams (dataProcessor, rs);

			case 22:
				return new DataActionSFTP(dataProcessor, dataConnManager.getSftpConn (connectionID), rs);

			case 23:
				return new DataActionEncryption (dataProcessor, rs);

			case 24:
				return new DataActionWSBulk(dataProcessor, dataConnManager.getHttpConn (connectionID), rs);

                        case 25:
                                return new DataActionImportLDAP (dataProcessor, dataProcess, rs);

			default:
				throw new DataProcessorException ("Invalid Action Type: " + actionType +
										          ". Action ID: " + actionTypeID);
		}
		
	} // method getDataAction ()
	
} // class DataActionFactory
