/*
 * Models one resource assignment from a project schedule and writes it as one row of a batched
 * insert. It is built either from an XML assignment node plus its owning MSPTask, or from an MPXJ
 * ResourceAssignment. Both constructors parse Text3 twice, once with the UID key for the PPM UID
 * and once with the TUID key for the team ID, and both build a display name of at most 80
 * characters. Only the XML constructor reads custom data, estMax, loadingPattern and the ETC curve
 * segments. bindToBatch queues parameters on the cached statement named by dataInsertQueryID, and
 * executeBatch later runs that shared statement once for every queued assignment.
 */
package com.selvavia.msp.object;

import com.niku.xmlserver.core.NkString;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;
import com.selvavia.xml.XmlFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import net.sf.mpxj.Resource;
import net.sf.mpxj.ResourceAssignment;
import net.sf.mpxj.Task;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MSPAssignment extends MSPObject
{
	// Static Fields
	public static final String objectCode = "assignment";
	public static final String objectAbreviation = "a_";
	public static final String dataInsertQueryID = "assignmentDataInsert";
	public static final int objectType = 4; // assignment
	/**
	 * Both constructors pass this key to parseText3, and the result becomes the PPM UID.
	 */
	private static final String text3Field = "UID"; // key in Text3 which specifies the associated Project
	private static final String text3TeamField = "TUID"; // key in Text3 which specifies the associated Team
	
	// Class Fields
	public static final NkString etcCurveType = new NkString("prEstCurve");
	private Double ETC; // Total Estimate to Complete
	private Integer mspTaskUID;
	private Integer mspTaskID;
	private String taskName;
	private Integer mspResourceUID;
	private Integer mspResourceID;
	private String resourceInitials;
	private String resourceName;
	private String ppmTeamID;
	private Double estMax;
	private Integer loadingPattern;
	/**
	 * Stays null for MPXJ-built assignments and for XML nodes without an EstimateCurve child, so
	 * callers of getEtcSegmentList must allow for null.
	 */
	private ArrayList<MSPEtcSegment> etcSegmentList;	
	
	// Constructor
	public MSPAssignment(MSPImporter mspImporter, Node assignmentNode, MSPTask mspTask) throws MSPException
	{
		// Assign Properties of MPX Object
		try
		{
			this.setMspUID(this.getAttributeValueInteger(assignmentNode, "uid")); // uid of node can be used as the UID of the assignment
			this.setStartDate(this.getAttributeValueDate(assignmentNode, "startDate"));
			this.setFinishDate(this.getAttributeValueDate(assignmentNode, "finishDate"));
			this.setETC(this.getAttributeValueDouble(assignmentNode, "etc"));
			this.setMspTaskUID(mspTask.getMspUID()); // assignmentNode doesn't have task uid
			this.setMspTaskID(mspTask.getMspID()); // assignmentNode doesn't have task id
			this.setTaskName(mspTask.getTaskName()); // assignmentNode doesn't have task name
			this.setMspResourceUID(this.getAttributeValueInteger(assignmentNode, "resourceUID"));
			this.setMspResourceID(this.getAttributeValueInteger(assignmentNode, "resourceID"));
			this.setResourceInitials(this.getAttributeValue(assignmentNode, "ResourceInitials"));
			this.setResourceName(this.getAttributeValue(assignmentNode, "resourceName"));
			// Text3 must be stored before the two parseText3 calls below, because they read it
			// back through getText3.
			this.setText3(this.getAttributeValue(assignmentNode, "Text3"));
			this.setPpmUID(this.parseText3(this.getText3(), this.text3Field));
			this.setPpmTeamID(this.parseText3(this.getText3(), this.text3TeamField));
			this.setCustomData(mspImporter, assignmentNode);
			// For task name Design and initials JD this gives "Assignment:Design - JD". capitalize
			// raises only the first character, and substring keeps at most 80 characters. A null
			// task name or null initials shows up as the text "null" through string concatenation.
			this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + this.getTaskName() + " - " + this.getResourceInitials()), 0, 80));
					
			// Assign Properties of Assignment Objects
			// Only segments with a positive value are kept from the assignment's EstimateCurve
			this.setEstMax(this.getAttributeValueDouble(assignmentNode, "estMax"));
			this.setLoadingPattern(this.getAttributeValueInteger(assignmentNode, "loadingPattern"));
			// Advances only when a segment is kept. For three segments whose second value is zero,
			// the first is built with 1, the zero one is built with 2 and dropped, and the third
			// is also built with 2.
			int segmentNum = 1;
			Node estimateCurveNode = XmlFile.getChildNode(assignmentNode, "EstimateCurve");
			if(estimateCurveNode!=null)
			{
				// The list is created whenever EstimateCurve exists, so a curve with no positive
				// segments leaves an empty list rather than null.
				this.setEtcSegmentList(new ArrayList<MSPEtcSegment>());
				Node segmentListNode = XmlFile.getChildNode(estimateCurveNode, "segmentList");
				if(segmentListNode!=null)
				{
					NodeList segmentNodeList = segmentListNode.getChildNodes();
					if(segmentNodeList!=null)
					{
						for(int s = 0; s < segmentNodeList.getLength(); s++)
						{
							// Child nodes also include whitespace text nodes and other elements,
							// so only elements named "segments" are turned into segments.
							if(segmentNodeList.item(s).getNodeName().equals("segments"))
							{
								Node segmentNode = segmentNodeList.item(s);
								MSPEtcSegment mspEtcSegment = new MSPEtcSegment(segmentNode, this, segmentNum);
								// The null check comes first so the Double is never unboxed when
								// null; zero and negative values are dropped.
								if(!(mspEtcSegment.getSegmentValue()==null) && mspEtcSegment.getSegmentValue()>0.0)
								{
									this.getEtcSegmentList().add(mspEtcSegment);
									segmentNum = segmentNum + 1;
								}
							}	
						}
					}
				}
			}
		}
		catch(MSPException e)
		{
			// Rethrows with the assignment UID prepended, so a failure in any attribute read names
			// the assignment involved.
			throw new MSPException("Unable to instantiate assignment. Assignment UID: " + this.getMspUID() + ". " + e.getMessage(), e);
		}
	}
	// Constructor from an MPXJ resource assignment
	public MSPAssignment(ResourceAssignment assignment)
	{
		//Assign Properties of MPX Object
		this.setMspUID(assignment.getUniqueID());
		this.setStartDate(assignment.getStart());
		this.setFinishDate(assignment.getFinish());
		// Only the numeric amount of remaining work is kept; its time unit is not stored.
		this.setETC(assignment.getRemainingWork().getDuration());
		Task task = assignment.getTask();
		// Without a task, the task fields stay null and the name shows "null" for the task part.
		if(task!=null)
		{
			this.setMspTaskUID(task.getUniqueID());
			this.setMspTaskID(task.getID());
			this.setTaskName(task.getName());
		}
		Resource resource = assignment.getResource();
		// Without a resource, mspResourceUID stays null, and bindToBatch then queues no row for
		// this assignment.
		if(resource!=null)
		{
			this.setMspResourceUID(resource.getUniqueID());
			this.setMspResourceID(resource.getID());
			this.setResourceInitials(resource.getInitials());
			this.setResourceName(resource.getName());
		}
		this.setText3(assignment.getText(3));
		this.setPpmUID(this.parseText3(this.getText3(), this.text3Field));
		this.setPpmTeamID(this.parseText3(this.getText3(), this.text3TeamField));
		this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + this.getTaskName() + " - " + this.getResourceInitials()), 0, 80));
	}
	
	/**
	 * Parameters are set from index 1 in the fixed order of the insert statement's placeholders,
	 * so adding or moving a column means changing this sequence to match.
	 */
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache dbQueryCache, Date insertDate) throws MSPException
	{
		int i = 1; // parameter index
		try
		{
			// The ID is drawn before the resource check, so an assignment that is skipped still
			// uses up one ID.
			long nextID = mspImporter.getIncrementNextID();
			DBPreparedStatement pSQL = dbQueryCache.getQuery(this.dataInsertQueryID);
			if(!(this.getMspResourceUID()==null)) // only assignments with an MSP Resource are inserted
			{
				// The same nextID serves as both the partition key and the entity ID.
				pSQL.setParam(i++, nextID); // partition key
				// insertDate fills two consecutive columns.
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, this.getName());
				pSQL.setParam(i++, nextID); // entity ID
				pSQL.setParam(i++, mspFile.getObjectInstanceID()); // current object installation mspFileID
				pSQL.setParam(i++, mspFile.getObjectInstanceID()); // source dm object ID
				pSQL.setParam(i++, this.objectType);
				pSQL.setParam(i++, this.getMspUID());
				pSQL.setParam(i++, this.getStartDate());
				pSQL.setParam(i++, this.getFinishDate());
				pSQL.setParam(i++, this.getMspResourceUID());
				pSQL.setParam(i++, this.getMspResourceID());
				pSQL.setParam(i++, this.getResourceName());
				pSQL.setParam(i++, this.getResourceInitials());
				pSQL.setParam(i++, this.getMspTaskUID());
				pSQL.setParam(i++, this.getMspTaskID());
				pSQL.setParam(i++, this.getTaskName());
				pSQL.setParam(i++, this.getETC());
				pSQL.setParam(i++, this.getText3());
				pSQL.setParam(i++, this.getPpmUID());
				pSQL.setParam(i++, this.getPpmTeamID());
				pSQL.setParam(i++, this.getEstMax());
				pSQL.setParam(i++, this.getLoadingPattern());
				// Custom data is bound starting at the index right after loadingPattern.
				i = i + this.bindCustomData(mspImporter, pSQL, i);
				// addBatch only queues the row; nothing is written until executeBatch runs the
				// same cached statement.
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
			// The result counts one entry per queued row, not the summed update counts. Any
			// exception, not only SQLException, is wrapped in MSPException.
			newRows = pSQL.executeBatch().length;
		}
		catch(Exception e)
		{
			throw new MSPException("Unable to insert assignment data. " + e.getMessage(), e);
		}
		return newRows;
	}
	
	// Define Essential Get Methods
	public String getObjectCode(){return this.objectCode;}
	public String getObjectAbreviation(){return this.objectAbreviation;}
	public int getObjectType(){return this.objectType;}
	
	// Define Essential Get/Set Methods
	public Double getETC(){return this.ETC;}
	public Integer getMspTaskUID(){return this.mspTaskUID;}
	public Integer getMspTaskID(){return this.mspTaskID;}
	public String getTaskName(){return this.taskName;}
	public Integer getMspResourceUID(){return this.mspResourceUID;}
	public Integer getMspResourceID(){return this.mspResourceID;}
	public String getResourceInitials(){return this.resourceInitials;}
	public String getResourceName(){return this.resourceName;}
	public String getPpmTeamID(){return this.ppmTeamID;}
	protected Double getEstMax(){return this.estMax;}
	protected Integer getLoadingPattern(){return this.loadingPattern;}
	public ArrayList<MSPEtcSegment> getEtcSegmentList(){return this.etcSegmentList;}
	
	protected void setETC(Double ETC){this.ETC = ETC;}
	protected void setMspTaskUID(Integer mspTaskUID){this.mspTaskUID = mspTaskUID;}
	protected void setMspTaskID(Integer mspTaskID){this.mspTaskID = mspTaskID;}
	protected void setTaskName(String taskName){this.taskName = taskName;}
	protected void setMspResourceUID(Integer mspResourceUID){this.mspResourceUID = mspResourceUID;}
	protected void setMspResourceID(Integer mspResourceID){this.mspResourceID = mspResourceID;}
	protected void setResourceInitials(String resourceInitials){this.resourceInitials = resourceInitials;}
	protected void setResourceName(String resourceName){this.resourceName = resourceName;}
	protected void setPpmTeamID(String ppmTeamID){this.ppmTeamID = ppmTeamID;}
	protected void setEstMax(Double estMax){this.estMax = estMax;}
	protected void setLoadingPattern(Integer loadingPattern){this.loadingPattern = loadingPattern;}
	protected void setEtcSegmentList(ArrayList<MSPEtcSegment> etcSegmentList){this.etcSegmentList = etcSegmentList;}
}
