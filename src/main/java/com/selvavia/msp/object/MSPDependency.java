/*
 * Models a predecessor link between two tasks and writes it as one row of a batched insert. The
 * XML constructor takes the source-task fields from the owning MSPTask and reads the target UID,
 * type and lag from node attributes. It splits the lag string into a number and a one-character
 * unit. The MPXJ constructor reads every value from a Relation, including the target task's ID and
 * name, which bindToBatch does not bind. bindToBatch queues one parameter set on the cached
 * statement named by dataInsertQueryID, and executeBatch runs that statement once for all queued
 * dependencies.
 */
package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;

import java.sql.SQLException;
import java.util.Date;

import net.sf.mpxj.Relation;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class MSPDependency extends MSPObject
{
	// Static Fields
	public static final String objectCode = "dependency";
	public static final String objectAbreviation = "d_";
	public static final String dataInsertQueryID = "dependencyDataInsert";
	public static final int objectType = 5; // dependency
	
	// Private Class Fields
	private Integer mspSourceTaskUID; // PredecessorTask
	private Integer mspSourceTaskID; // PredecessorTask
	private String sourceTaskName; // PredecessorTask
	private Integer mspTargetTaskUID; // Task being evaluated, i.e. task that has this predecessor
	private Integer mspTargetTaskID; // Task being evaluated, i.e. task that has this predecessor
	private String targetTaskName; // Task being evaluated, i.e. task that has this predecessor
	private String type; // predecessor relationship
	private Double duration; // predecessor lag duration
	private String units; // predecessor lag units
	
	// Constructor from Task's Node
	public MSPDependency(Node predecessorNode, MSPTask mspTask) throws MSPException
	{
		// Assign Properties of MPX Object
		try
		{
			// On this path the target task's ID and name stay null, because the node supplies only
			// targetTaskUID.
			this.setSourceMspTaskUID(mspTask.getMspUID());
			this.setSourceMspTaskID(mspTask.getMspID());
			this.setSourceTaskName(mspTask.getTaskName());
			this.setTargetMspTaskUID(this.getAttributeValueInteger(predecessorNode, "targetTaskUID"));
			this.setType(this.getAttributeValue(predecessorNode, "type"));
			// A lag such as "2.5d" becomes duration 2.5 and units "d" through the two private
			// helpers below.
			String mspLag = this.getAttributeValue(predecessorNode, "lag");
			this.setDuration(this.getDuration(mspLag));
			this.setUnits(this.getUnits(mspLag));
			this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + mspTask.getMspUID() + " - " + this.getTargetMspTaskUID()), 0, 80));
		}
		catch(MSPException e)
		{
			throw new MSPException("Unable to instantiate dependency. MSP UID: " + this.getMspUID() + ". " + e.getMessage(), e);
		}
	}
	
	// Constructor from an MPXJ relation
	public MSPDependency(Relation predecessor) throws MSPException
	{
		// The source task, target task, type and lag are all dereferenced without checks, so each
		// must be non-null here.
		this.setSourceMspTaskUID(predecessor.getSourceTask().getUniqueID());
		this.setSourceMspTaskID(predecessor.getSourceTask().getID());
		this.setSourceTaskName(predecessor.getSourceTask().getName());
		this.setTargetMspTaskUID(predecessor.getTargetTask().getUniqueID());
		this.setTargetMspTaskID(predecessor.getTargetTask().getID());
		this.setTargetTaskName(predecessor.getTargetTask().getName());
		// The type is stored as the enum constant's name.
		this.setType(predecessor.getType().name());
		this.setDuration(predecessor.getLag().getDuration());
		this.setUnits(predecessor.getLag().getUnits().getName());
		// The name puts the source UID first and then the target UID, capped at 80 characters as
		// in the XML constructor.
		this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + this.getSourceMspTaskUID() + " - " + this.getTargetMspTaskUID()), 0, 80));
	}
	
	//Class Methods (bindToBatch, executeBatch)
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache dbQueryCache, Date insertDate) throws MSPException
	{
		// Parameters are set from index 1 in the insert statement's placeholder order. Unlike
		// assignments, every dependency is queued, and there is no custom-data section.
		int i = 1; // parameter index
		try
		{
			// Each dependency draws one new ID and uses it for both the partition key and the
			// entity ID.
			long nextID = mspImporter.getIncrementNextID();
			DBPreparedStatement pSQL = dbQueryCache.getQuery(this.dataInsertQueryID);
			pSQL.setParam(i++, nextID); // partition key
			pSQL.setParam(i++, insertDate);
			pSQL.setParam(i++, insertDate);
			pSQL.setParam(i++, this.getName());
			pSQL.setParam(i++, nextID); // entity ID
			pSQL.setParam(i++, mspFile.getObjectInstanceID()); // current object installation mspFileID
			pSQL.setParam(i++, mspFile.getObjectInstanceID()); // source dm object ID
			pSQL.setParam(i++, this.objectType);
			pSQL.setParam(i++, this.getSourceMspTaskUID());
			pSQL.setParam(i++, this.getSourceMspTaskID());
			pSQL.setParam(i++, this.getSourceTaskName());
			pSQL.setParam(i++, this.getTargetMspTaskUID());
			pSQL.setParam(i++, this.getType());
			pSQL.setParam(i++, this.getDuration());
			pSQL.setParam(i++, this.getUnits());
			pSQL.addBatch();
		}
		catch(SQLException e)
		{
			throw new MSPException("Unable to bind dependency. Task UID: " + this.getSourceMspTaskUID() + ". Target Task UID " + this.getTargetMspTaskUID() + ". " + e.getMessage(), e);
		}	
	}
	
	public int executeBatch(MSPImporter mspImporter, DBQueryCache dbQueryCache) throws MSPException
	{
		int newRows = 0;
		try
		{
			DBPreparedStatement pSQL = dbQueryCache.getQuery(this.dataInsertQueryID);
			// Returns the number of entries in the batch result, which is one per queued row.
			newRows = pSQL.executeBatch().length;
		}
		catch(Exception e)
		{
			throw new MSPException("Unable to insert dependency data. " + e.getMessage(), e);
		}
		return newRows;
	}
	
	/**
	 * Drops the last character and parses the rest as a number, so "3d" gives 3.0. A one-character
	 * lag leaves nothing to parse and raises MSPException carrying that text. An empty lag fails
	 * in substring before the try and is not converted.
	 */
	private Double getDuration(String mspLag) throws MSPException
	{
		String removedLastChar = mspLag.substring(0, mspLag.length()-1);
		Double lag;
		try
		{
			lag = Double.parseDouble(removedLastChar);
		}
		catch(Exception e)
		{
			throw new MSPException("Unable to convert dependency duration to a number: " + removedLastChar);
		}

		return lag;		
	}
	
	private String getUnits(String mspLag) throws MSPException
	{
		// Keeps only the final character as the unit, so "10h" yields "h".
		String lastChar = mspLag.substring(mspLag.length()-1); 
		return lastChar;
	}
	
	// Define Essential Get Methods
	public String getObjectCode(){return this.objectCode;}
	public String getObjectAbreviation(){return this.objectAbreviation;}
	public int getObjectType(){return this.objectType;}
	
	// Define Essential Get/Set Methods
	public Integer getSourceMspTaskUID(){return this.mspSourceTaskUID;}
	public Integer getSourceMspTaskID(){return this.mspSourceTaskID;}
	public String getSourceTaskName(){return this.sourceTaskName;}
	public Integer getTargetMspTaskUID(){return this.mspTargetTaskUID;}
	public Integer getTargetMspTaskID(){return this.mspTargetTaskID;}
	public String getTargetTaskName(){return this.targetTaskName;}
	public String getType(){return this.type;}
	public Double getDuration(){return this.duration;}
	public String getUnits(){return this.units;}
	
	protected void setSourceMspTaskUID(Integer mspSourceTaskUID){this.mspSourceTaskUID = mspSourceTaskUID;}
	protected void setSourceMspTaskID(Integer mspSourceTaskID){this.mspSourceTaskID = mspSourceTaskID;}
	protected void setSourceTaskName(String sourceTaskName){this.sourceTaskName = sourceTaskName;}
	protected void setTargetMspTaskUID(Integer mspTargetTaskUID){this.mspTargetTaskUID = mspTargetTaskUID;}
	protected void setTargetMspTaskID(Integer mspTargetTaskID){this.mspTargetTaskID = mspTargetTaskID;}
	protected void setTargetTaskName(String targetTaskName){this.targetTaskName = targetTaskName;}
	protected void setType(String type){this.type = type;}
	protected void setDuration(Double duration){this.duration = duration;}
	protected void setUnits(String units){this.units = units;}
}
