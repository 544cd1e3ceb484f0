package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;

import java.sql.SQLException;
import java.util.Date;

import net.sf.mpxj.Resource;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * This class represents a single MSP resource.
 */

public class MSPTeam extends MSPObject 
{
	// Object identifiers
	public static final String objectCode         = "team";
	public static final String objectAbreviation  = "tm_";
	/**
	 * Both bindToBatch and executeBatch fetch the cached statement by this ID, so rows queued by
	 * one are the rows run by the other.
	 */
	public static final String dataInsertQueryID  = "teamDataInsert";
	public static final int objectType            = 2;
	
	// Extended attributes
	private static final String text3Field        = "TUID";			// Text3 key field
	/**
	 * Both PPM keys are parsed out of the same Text3 string, one per field name.
	 */
	private static final String text3ResField     = "UID";				// Text3 resource field
	
	// Instance data
	private String initials;
	private String resourceName;
	private String emailAddress;
	private String ppmResourceID;
	
	//===========================================================================
	/**
	 * Instantiate the MSP team object
	 * @param mspImporter MSP importer
	 * @param node MSP XML resource element
	 */
	public MSPTeam(MSPImporter mspImporter, Node node) throws MSPException
	{               
		// The UID is read first so that a failure in any later step can report which resource it
		// was.
		try
		{
			setMspUID(getAttributeValueInteger(node, "uid"));
			setMspID(getAttributeValueInteger(node, "id"));
			setInitials(getAttributeValue(node, "initials"));
			setResourceName(getAttributeValue(node, "resourceName"));
			setEmailAddress(getAttributeValue(node, "emailAddress"));
	
			// Custom data
			setText3(getAttributeValue(node, "Text3"));
			setPpmUID(parseText3(getText3(), text3Field));				   
			setPpmResourceID(parseText3(getText3(), text3ResField));				   

			// Name is limited to 80 characters
			setName(StringUtils.substring(StringUtils.capitalize(
		       		getObjectCode() + ":" + getInitials()), 0, 80));
			               
		    // Load custom data
		    setCustomData(mspImporter, node);
		}
		catch (MSPException pe)
		{	
			// Wraps the failure in a message that carries the resource UID. The original exception
			// stays attached as the cause.
			throw new MSPException("Unable to instantiate resource. Resource UID: " + 
					getMspUID() + ". " + pe.getMessage(), pe);
		}
	}
	
	//===========================================================================
	/**
	 * Instantiate the MSP resource object using an MPXJ resource object
	 * @param resource MPXJ resource
	 */
	public MSPTeam(Resource resource)
	{
		setMspUID(resource.getUniqueID());
		setMspID(resource.getID());
		setInitials(resource.getInitials());
		setResourceName(resource.getName());
		setEmailAddress(resource.getEmailAddress());

		// Custom data
		setText3(resource.getText(3));
		setPpmUID(parseText3(getText3(), text3Field));				   
		setPpmResourceID(parseText3(getText3(), text3ResField));				   
		// The same naming rule as the XML constructor. Initials "ab" give "Team:ab", and null
		// initials give "Team:null". This path loads no custom data.
		setName(StringUtils.substring(StringUtils.capitalize(getObjectCode() + ":" + getInitials()), 0, 80));
	}
	
	//===========================================================================
	/**
	 * Build database batch
	 * @param mspImporter MSP importer
	 * @param mspFile MSP file object
	 * @param dbQueryCache SQL query cache
	 * @param insertDate insert date
	 */
	@Override
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache dbQueryCache, Date insertDate) 
			throws MSPException
	{     
		// The JDBC parameter index starts at 1. Every bind below must stay in the same order as
		// the placeholders in the teamDataInsert query, or values land in the wrong columns.
		int i = 1;
		
		try
		{			
			// Generate next activity ID
			long activityID = mspImporter.getIncrementNextID();

			// Initialize database query
			DBPreparedStatement pSQL = dbQueryCache.getQuery(dataInsertQueryID);
		
			// Bind ES_ACTIVITY fields			
			pSQL.setParam(i++, activityID);
			pSQL.setParam(i++, insertDate);				// last_mod_date
			pSQL.setParam(i++, insertDate);				// OR_LAST_UPDATE_DATE
			pSQL.setParam(i++, getName());
			// The activity ID fills a second column as well.
			pSQL.setParam(i++, activityID);
			pSQL.setParam(i++, mspFile.getObjectInstanceID());
			pSQL.setParam(i++, mspFile.getObjectInstanceID());	// model instance ID
			// Type 2 tags the inserted activity row as a team.
			pSQL.setParam(i++, objectType);
		
			// Bind resource fields
			pSQL.setParam(i++, getMspUID());
			pSQL.setParam(i++, getMspID());
		
			// Bind TEAM fields
			pSQL.setParam(i++, getMspUID());
			pSQL.setParam(i++, getMspID());
			pSQL.setParam(i++, getName());
			pSQL.setParam(i++, getInitials());
			pSQL.setParam(i++, getEmailAddress());
			pSQL.setParam(i++, getText3());
	   
			// Bind custom fields
			pSQL.setParam(i++, getPpmUID());
			pSQL.setParam(i++, getPpmResourceID());
			// The PPM UID also fills two columns.
			pSQL.setParam(i++, getPpmUID());
						
			// Bind client-specific custom fields
			i += bindCustomData(mspImporter, pSQL, i);
			
			// This only queues the row. Nothing reaches the database until executeBatch runs the
			// same cached statement.
			pSQL.addBatch();
		}
		catch (SQLException e)
		{
			throw new MSPException("Unable to bind resource. Resource UID: " + 
					getMspUID() + " - " + getName() + ". " + e.getMessage(), e);			
		}
	}
	
	//===========================================================================
	/**
	 * Execute insert batch
	 * @param mspImporter MSP importer
	 * @param dbQueryCache SQL query cache
	 * @return number of database records inserted
	 */
	@Override
	public int executeBatch(MSPImporter mspImporter, DBQueryCache dbQueryCache) 
			throws MSPException
	{
		int numRecords = 0;
		
		try
		{			
			// Initialize database query and execute
			DBPreparedStatement pSQL = dbQueryCache.getQuery(dataInsertQueryID);
			// Counts the entries in the update-count array, which is one per queued row, not the
			// sum of rows affected.
			numRecords = pSQL.executeBatch().length;
		}
		catch (Exception e)
		{
			throw new MSPException("Unable to insert resource data. " + e.getMessage(), e);			
		}
		
		return numRecords;
	}
	
	//=====================================================================
	//
	// General getters
	//
	//=====================================================================	
	
	@Override
	public String getObjectCode()
	{
		return objectCode;
	}
	
	@Override
	public String getObjectAbreviation()
	{
		return objectAbreviation;
	}

	@Override
	public int getObjectType()
	{
		return objectType;
	}
	
	//=====================================================================
	//
	// Specific getters
	//
	//=====================================================================	
	
	/**
	 * Get the initials
	 * @return initials
	 */
	public String getInitials()
	{
		return initials;
	}

	/**
	 * Get the resource name
	 * @return resource name
	 */
	public String getResourceName()
	{
		return resourceName;
	}

	/**
	 * Get the email address
	 * @return email address
	 */
	public String getEmailAddress()
	{
		return emailAddress;
	}
	
	/**
	 * Get the PPM resource ID
	 * @return PPM resource ID
	 */
	public String getPpmResourceID()
	{
		return ppmResourceID;
	}
		
	//=====================================================================
	//
	// General setters
	//
	//=====================================================================	
		
	/**
	 * Set the initials
	 * @param initials initials
	 */
	protected void setInitials(String initials)
	{
		this.initials = initials;
	}

	/**
	 * Set the resource name
	 * @param resourceName resource name
	 */
	protected void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	/**
	 * Set the email address
	 * @param emailAddress email address
	 */
	protected void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}
	
	/**
	 * Set the PPM resource ID
	 * @param ppmResourceID PPM resource ID
	 */
	protected void setPpmResourceID(String ppmResourceID)
	{
		this.ppmResourceID = ppmResourceID;
	}
	
}
