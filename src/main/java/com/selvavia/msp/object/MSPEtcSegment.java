/*
 * Builds one ETC segment of an MSP assignment from an XML node, then queues and flushes a database
 * insert for it. The constructor reads the start, finish and value child elements and derives a
 * display name. bindToBatch adds one parameter row to a cached prepared statement, and
 * executeBatch runs every row queued on that statement. Because all segments fetch the statement
 * by the same query ID, their rows pile up in one batch until executeBatch is called.
 */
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
import org.w3c.dom.NodeList;

public class MSPEtcSegment extends MSPObject
{
	// Static Fields
	public static final String objectCode = "etc";
	public static final String objectAbreviation = "etc_";
	public static final String dataInsertQueryID = "etcSegmentDataInsert";
	/**
	 * Written into each inserted row as the object type column.
	 */
	public static final int objectType = 7; // segment
	
	// Private Class Fields
	private MSPAssignment mspAssignment;
	/**
	 * Stays null when the node has no value element.
	 */
	private Double segmentValue;

	// Constructor
	public MSPEtcSegment(Node segmentNode, MSPAssignment mspAssignment, int segmentNum) throws MSPException 
	{
		// Assign Properties of MPX Object
		try
		{
			this.setMSPAssignment(mspAssignment);
			NodeList childNodeList = segmentNode.getChildNodes();
			for(int c = 0; c < childNodeList.getLength(); c++)
			{
				Node childNode = childNodeList.item(c);
				// The node type check keeps text and comment nodes from matching; unknown elements
				// are skipped, so a missing child just leaves that field unset.
				if(childNode.getNodeName().equals("start") && childNode.getNodeType()==Node.ELEMENT_NODE)
				{
					this.setStartDate(this.getAttributeValueDate(childNode));
				}
				else if(childNode.getNodeName().equals("finish") && childNode.getNodeType()==Node.ELEMENT_NODE)
				{
					this.setFinishDate(this.getAttributeValueDate(childNode));
				}
				else if(childNode.getNodeName().equals("value") && childNode.getNodeType()==Node.ELEMENT_NODE)
				{
					this.setSegmentValue(this.getAttributeValueDouble(childNode));
				}
			}
			// For segmentNum 3 this gives "Etc. ETC Segment: 3", since capitalize only raises the
			// first letter; the result is cut to at most 80 characters.
			this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ". ETC Segment: " + segmentNum), 0, 80));
		}
		catch(MSPException e)
		{
			throw new MSPException("Unable to instantiate etc segment. MSP UID: " + this.getMspUID() + ". " + e.getMessage(), e);
		}
	}
	
	//Class Methods (bindToBatch, executeBatch)
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache dbQueryCache, Date insertDate) throws MSPException
	{
		int i = 1; // parameter index
		try
		{
			// The ID is drawn before the resource check, so it is used up even when no row is
			// bound.
			long nextID = mspImporter.getIncrementNextID();
			DBPreparedStatement pSQL = dbQueryCache.getQuery(this.dataInsertQueryID);
			// Assignments with no resource UID make this method do nothing and add no row.
			if(!(this.getMSPAssignment().getMspResourceUID()==null)) // only segments of assignments with an MSP Resource are inserted
			{
				// The same nextID serves as both partition key and entity ID, and parameter order
				// must match the cached insert query.
				pSQL.setParam(i++, nextID); // partition key
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, this.getName());
				pSQL.setParam(i++, nextID); // entity ID
				pSQL.setParam(i++, mspFile.getObjectInstanceID()); // current object installation mspFileID
				pSQL.setParam(i++, mspFile.getObjectInstanceID()); // source dm object ID
				pSQL.setParam(i++, this.objectType);
				pSQL.setParam(i++, this.getMSPAssignment().getMspUID());
				pSQL.setParam(i++, this.getStartDate());
				pSQL.setParam(i++, this.getFinishDate());
				pSQL.setParam(i++, this.getMSPAssignment().getMspResourceUID());
				pSQL.setParam(i++, this.getMSPAssignment().getMspResourceID());
				pSQL.setParam(i++, this.getMSPAssignment().getResourceName());
				pSQL.setParam(i++, this.getMSPAssignment().getResourceInitials());
				pSQL.setParam(i++, this.getMSPAssignment().getMspTaskUID());
				pSQL.setParam(i++, this.getMSPAssignment().getMspTaskID());
				pSQL.setParam(i++, this.getMSPAssignment().getTaskName());
				pSQL.setParam(i++, this.segmentValue);
				pSQL.setParam(i++, this.getText3());
				pSQL.setParam(i++, this.getPpmUID());
				pSQL.setParam(i++, this.getMSPAssignment().getPpmTeamID());
				pSQL.addBatch();
			}
		}
		catch(SQLException e)
		{
			throw new MSPException("Unable to bind assignment. Assignment UID: " + this.getMspUID() + ". " + e.getMessage(), e);
		}
	}
	
	public int executeBatch(MSPImporter mspImporter, DBQueryCache dbQueryCache) throws MSPException
	{
		int newRows = 0;
		try
		{
			DBPreparedStatement pSQL = dbQueryCache.getQuery(this.dataInsertQueryID);
			// The length of the returned array is one entry per queued row, so this counts rows
			// sent since the last flush, not rows the database reports as changed.
			newRows = pSQL.executeBatch().length;
		}
		catch(Exception e)
		{
			throw new MSPException("Unable to insert ETC Segment data. " + e.getMessage(), e);
		}
		return newRows;
	}
	
	// Define Essential Get Methods
	public String getObjectCode(){return this.objectCode;}
	public String getObjectAbreviation(){return this.objectAbreviation;}
	public int getObjectType(){return this.objectType;}
	
	// Define Essential Get/Set Methods
	public MSPAssignment getMSPAssignment(){return this.mspAssignment;}
	public Double getSegmentValue(){return this.segmentValue;}
	
	private void setMSPAssignment(MSPAssignment mspAssignment){this.mspAssignment = mspAssignment;}
	private void setSegmentValue(Double segmentValue){this.segmentValue = segmentValue;}
}
