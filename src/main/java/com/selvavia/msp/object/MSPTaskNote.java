package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * This class represents a single MSP task note.
 */

public class MSPTaskNote extends MSPObject 
{
	// Object identifiers
	public static final String objectCode         = "note";
	public static final String objectAbreviation  = "note_";
	public static final String dataInsertQueryID  = "taskNoteDataInsert";
	public static final int objectType            = 6;
		
	// Instance data
	private Integer mspSourceTaskUID;	
	private Integer mspSourceTaskID;
	private String sourceTaskName;
	private String author;
	private Date createdDate;
	private String category;
	private String note;
	
	//===========================================================================
	/**
	 * Instantiate the MSP task note.
	 * 
	 * @param node MSP XML element
	 * @param mspTask MSP task object
	 * @param noteNumber note number within the task
	 */
	public MSPTaskNote(Node node, MSPTask mspTask, int noteNumber) throws MSPException
	{
		try
		{
			setSourceMspTaskUID(mspTask.getMspUID());
			setSourceMspTaskID(mspTask.getMspID());
			setSourceTaskName(mspTask.getTaskName());
			setAuthor(getAttributeValue(node, "author"));
			setCreatedDate(getAttributeValueDate(node, "timestamp"));
			setCategory(getAttributeValue(node, "category"));
			setNote(node.getTextContent());
		
			// Name is limited to 80 characters
			setName(StringUtils.substring(StringUtils.capitalize(getObjectCode() + 
	                ". Task: " + mspTask.getMspUID() + ". Note: " + noteNumber), 0, 80));
		}
		catch (MSPException pe)
		{	
			throw new MSPException("Unable to instantiate task note. MSP UID: " + getMspUID() + ". " +
					pe.getMessage(), pe);
		}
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
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache dbQueryCache, 
			Date insertDate) throws MSPException
	{     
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
			pSQL.setParam(i++, activityID);
			pSQL.setParam(i++, mspFile.getObjectInstanceID());
			pSQL.setParam(i++, mspFile.getObjectInstanceID());	// model instance ID
			pSQL.setParam(i++, objectType);
		
			// Bind task note fields
			pSQL.setParam(i++, getSourceMspTaskUID());
			pSQL.setParam(i++, getSourceMspTaskID());
			pSQL.setParam(i++, getSourceTaskName());
			pSQL.setParam(i++, getAuthor());
			pSQL.setParam(i++, getCreatedDate());
			pSQL.setParam(i++, getCategory());
			pSQL.setParam(i++, getNote());
					
			pSQL.addBatch();
		}
		catch (SQLException e)
		{
			throw new MSPException("Unable to bind task note. Task UID: " + 
					getSourceMspTaskUID() + ". " + e.getMessage(), e);			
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
			numRecords = pSQL.executeBatch().length;
		}
		catch (Exception e)
		{
			throw new MSPException("Unable to insert task note data. " + e.getMessage(), e);			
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
	 * Get the source task UID
	 * @return source task UID
	 */
	public Integer getSourceMspTaskUID()
	{
		return mspSourceTaskUID;
	}

	/**
	 * Get the source task ID
	 * @return source task ID
	 */
	public Integer getSourceMspTaskID()
	{
		return mspSourceTaskID;
	}

	/**
	 * Get the source task name
	 * @return source task name
	 */
	public String getSourceTaskName()
	{
		return sourceTaskName;
	}

	/**
	 * Get the author
	 * @return author
	 */
	public String getAuthor()
	{
		return author;
	}

	/**
	 * Get the created date
	 * @return created date
	 */
	public Date getCreatedDate()
	{
		return createdDate;
	}

	/**
	 * Get the category
	 * @return category
	 */
	public String getCategory()
	{
		return category;
	}

	/**
	 * Get the note
	 * @return note
	 */
	public String getNote()
	{
		return note;
	}
	
	//=====================================================================
	//
	// General setters
	//
	//=====================================================================	
	
	/**
	 * Set the source task UID
	 * @param mspSourceTaskUID source task UID
	 */
	protected void setSourceMspTaskUID(Integer mspSourceTaskUID)
	{
		this.mspSourceTaskUID = mspSourceTaskUID;
	}

	/**
	 * Set the source task ID
	 * @param mspSourceTaskID source task ID
	 */
	protected void setSourceMspTaskID(Integer mspSourceTaskID)
	{
		this.mspSourceTaskID = mspSourceTaskID;
	}

	/**
	 * Set the source task name
	 * @param sourceTaskName source task name
	 */
	protected void setSourceTaskName(String sourceTaskName)
	{
		this.sourceTaskName = sourceTaskName;
	}

	/**
	 * Set the author
	 * @param author
	 */
	protected void setAuthor(String author)
	{
		this.author = author;
	}

	/**
	 * Set the created date
	 * @param createdDate
	 */
	protected void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	/**
	 * Set the category
	 * @param category
	 */
	protected void setCategory(String category)
	{
		this.category = category;
	}
	
	/**
	 * Set the note
	 * @param note
	 */
	protected void setNote(String note)
	{
		this.note = note;
	}

}
