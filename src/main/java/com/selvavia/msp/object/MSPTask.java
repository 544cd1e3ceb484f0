/*
 * Represents one task of an MSP import, filled either from an XML node, with schedule, outline,
 * flag, constraint and custom attributes, or from an MPXJ Task, which supplies only the core
 * schedule and outline fields. The PPM identifier comes from parsing Text3, and the display name
 * from the task name. bindToBatch adds one parameter set to the cached insert statement named by
 * dataInsertQueryID for each task with a positive MSP UID, and executeBatch later sends everything
 * queued.
 */
package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;

import java.sql.SQLException;
import java.util.Date;

import net.sf.mpxj.Task;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class MSPTask extends MSPObject
{
	public static final String objectCode = "task";
	public static final String objectAbreviation = "t_";
	public static final String dataInsertQueryID = "taskDataInsert";
	public static final int objectType = 3;

	private static final String text3Field = "UID";
	
	private String taskName;
	private String taskExternalID;
	private String taskType;
	private Integer outlineLevel;
	private String outlineNumber;
	/**
	 * Flags are primitives, so a task built without them reads false rather than null.
	 */
	private boolean isMilestone;
	private boolean isSummary;
	private boolean isFixed;
	private Double pctComplete;
	private String constraintType;
	private Date constraintDate;
	/**
	 * Unlike the flags above, the MSP task type and critical value are kept as raw Integers and
	 * bound as they arrive.
	 */
	private Integer mspTaskType;
	private Integer isCritical;

	public MSPTask(MSPImporter mspImporter, Node node) throws MSPException
	{
		// Any MSPException raised while reading attributes is rewrapped with the task UID in
		// front, so the message names the failing task.
		try
		{
			this.setMspUID(this.getAttributeValueInteger(node, "uid"));
			this.setMspID(this.getAttributeValueInteger(node, "id"));
			this.setTaskName(this.getAttributeValue(node, "name"));
			this.setStartDate(this.getAttributeValueDate(node, "startDate"));
			this.setFinishDate(this.getAttributeValueDate(node, "finishDate"));
			this.setTaskType(this.getAttributeValue(node, "type"));
			this.setOutlineNumber(this.getAttributeValue(node, "outlineNumber"));
			this.setOutlineLevel(this.getAttributeValueInteger(node, "outlineLevel"));
			// Flag attributes arrive as integers and go through the Integer overloads below, which
			// turn only 1 into true.
			this.setIsMilestone(this.getAttributeValueInteger(node, "milestone"));
			this.setIsSummary(this.getAttributeValueInteger(node, "summary"));
			this.setIsFixed(this.getAttributeValueInteger(node, "fixed"));
			this.setPctComplete(this.getAttributeValueDouble(node, "percComp"));
			this.setConstraintType(this.getAttributeValue(node, "constraintType"));
			this.setConstraintDate(this.getAttributeValueDate(node, "constraintDate"));
			this.setText3(this.getAttributeValue(node, "Text3"));
			this.setPpmUID(this.parseText3(getText3(), text3Field));
			
			// Unlike the project name, a space follows the colon: a task named design becomes
			// Task: design, cut to 80 characters.
			this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ": " + this.getTaskName()), 0, 80));
			
			this.setMSPTaskType(this.getAttributeValueInteger(node, "mspTaskType"));
			this.setIsCritical(getAttributeValueInteger(node, "critical"));			
			// setCustomData returns the node holding the custom attributes, and the external ID is
			// read from it under the field name the importer supplies, so this step must follow
			// the custom data step.
			Node customAttributesNode = this.setCustomData(mspImporter, node);
			String taskExternalID = this.getAttributeValue(customAttributesNode, mspImporter.getTaskExternalIDField());
			this.setTaskExternalID(taskExternalID);
		}
		catch (MSPException e)
		{
			throw new MSPException("Unable to instantiate task. Task UID: " + getMspUID() + ". " + e.getMessage(), e);
		}
	}
	
	/**
	 * Copies only the core fields; fixed stays false, while percent complete, constraint type and
	 * date, MSP task type, critical and external ID stay null, and no custom data is read.
	 */
	public MSPTask(Task task)
	{
		this.setMspUID(task.getUniqueID());
		this.setMspID(task.getID());
		this.setTaskName(task.getName());
		this.setStartDate(task.getStart());
		this.setFinishDate(task.getFinish());
		this.setTaskType(task.getType().name());
		this.setOutlineNumber(task.getOutlineNumber());
		this.setOutlineLevel(task.getOutlineLevel());
		this.setIsMilestone(task.getMilestone());
		this.setIsSummary(task.getSummary());
		this.setText3(task.getText(3));
		this.setPpmUID(this.parseText3(getText3(), text3Field));
		this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ": " + this.getTaskName()), 0, 80));
	}
	
	@Override
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache ppmDbQueryCache, Date insertDate) throws MSPException
	{
		int i = 1;
		
		try
		{
			long nextID = mspImporter.getIncrementNextID();
			
			DBPreparedStatement pSQL = ppmDbQueryCache.getQuery(dataInsertQueryID);

			// Tasks whose MSP UID is not above zero add no row, although a new ID has already been
			// requested before this check.
			if(this.getMspUID() > 0)
			{
				// Order must match the insert query's placeholders; the new ID, the insert date,
				// the file object instance ID, the MSP UID and the MSP ID each appear twice, so
				// moving one line misaligns every later column.
				pSQL.setParam(i++, nextID);
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, insertDate);
				pSQL.setParam(i++, this.getName());			
				
				pSQL.setParam(i++, nextID);
				pSQL.setParam(i++, mspFile.getObjectInstanceID());
				pSQL.setParam(i++, mspFile.getObjectInstanceID());
				pSQL.setParam(i++, objectType);
				
				pSQL.setParam(i++, this.getMspUID());
				pSQL.setParam(i++, this.getMspID());
				pSQL.setParam(i++, this.getStartDate());
				pSQL.setParam(i++, this.getFinishDate());
				
				pSQL.setParam(i++, this.getMspUID());
				pSQL.setParam(i++, this.getMspID());
				pSQL.setParam(i++, this.getTaskName());
				pSQL.setParam(i++, this.getTaskExternalID());
				pSQL.setParam(i++, this.getTaskType());
				pSQL.setParam(i++, this.getOutlineNumber());
				pSQL.setParam(i++, this.getOutlineLevel());
				pSQL.setParam(i++, this.getIsMilestone());
				pSQL.setParam(i++, this.getIsSummary());
				pSQL.setParam(i++, this.getIsFixed());
				pSQL.setParam(i++, this.getPctComplete());
				pSQL.setParam(i++, this.getConstraintType());
				pSQL.setParam(i++, this.getConstraintDate());
				
				pSQL.setParam(i++, this.getText3());
				pSQL.setParam(i++, this.getPpmUID());
				pSQL.setParam(i++, this.getMSPTaskType());
				pSQL.setParam(i++, this.getIsCritical());
	
				// Custom columns begin at index 30, after the 29 fixed parameters above.
				i += this.bindCustomData(mspImporter, pSQL, i);
	
				pSQL.addBatch();
			}
		}
		catch (SQLException e)
		{
			throw new MSPException("Unable to bind task. Task UID: " + this.getMspUID() + " - " + this.getTaskName() + ". " + e.getMessage(), e);
		}
	}
	
	@Override
	public int executeBatch(MSPImporter mspImporter, DBQueryCache ppmDbQueryCache) throws MSPException
	{		
		int numRecords;
		
		try
		{
			DBPreparedStatement pSQL = ppmDbQueryCache.getQuery(dataInsertQueryID);
	
			// Counts the entries of the array executeBatch returns; any exception is rewrapped as
			// MSPException.
			numRecords = pSQL.executeBatch().length;
			
		}
		catch (Exception e)
		{
			throw new MSPException("Unable to insert task data. " + e.getMessage(), e);
		}
		
		return numRecords;
	}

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
	
	public String getTaskName()
	{
		return taskName;
	}
	
	protected String getTaskExternalID()
	{
		return taskExternalID;
	}
	
	public String getTaskType()
	{
		return taskType;
	}

	public Integer getOutlineLevel()
	{
		return outlineLevel;
	}

	public String getOutlineNumber()
	{
		return outlineNumber;
	}

	public boolean getIsMilestone()
	{
		return isMilestone;
	}

	public boolean getIsSummary()
	{
		return isSummary;
	}

	public boolean getIsFixed()
	{
		return isFixed;
	}
	
	public Double getPctComplete()
	{
		return pctComplete;
	}

	public String getConstraintType()
	{
		return constraintType;
	}

	public Date getConstraintDate()
	{
		return constraintDate;
	}

	protected Integer getMSPTaskType()
	{
		return mspTaskType;
	}

	protected Integer getIsCritical()
	{
		return isCritical;
	}

	protected void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}
	
	protected void setTaskExternalID(String taskExternalID)
	{
		this.taskExternalID = taskExternalID;
	}

	protected void setTaskType(String taskType)
	{
		this.taskType = taskType;
	}

	protected void setOutlineLevel(Integer outlineLevel)
	{
		this.outlineLevel = outlineLevel;
	}

	protected void setOutlineNumber(String outlineNumber)
	{
		this.outlineNumber = outlineNumber;
	}

	protected void setIsMilestone(boolean isMilestone)
	{
		this.isMilestone = isMilestone;
	}
	
	/**
	 * Only exactly 1 yields true; null, 0 or 2 all yield false, and the summary and fixed
	 * overloads below follow the same rule.
	 */
	protected void setIsMilestone(Integer isMilestone)
	{
		if (isMilestone == null)
		{
			this.setIsMilestone(false);
		}
		else if (isMilestone == 1)
		{
			this.setIsMilestone(true);
		}
		else
		{
			this.setIsMilestone(false);
		}
	}

	protected void setIsSummary(boolean isSummary)
	{
		this.isSummary = isSummary;
	}
	
	protected void setIsSummary(Integer isSummary)
	{
		if (isSummary == null)
		{
			this.setIsSummary(false);
		}
		else if (isSummary == 1)
		{
			this.setIsSummary(true);
		}
		else
		{
			this.setIsSummary(false);
		}
	}

	protected void setIsFixed(boolean isFixed)
	{
		this.isFixed = isFixed;
	}
	
	protected void setIsFixed(Integer isFixed)
	{
		if (isFixed == null)
		{
			this.setIsFixed(false);
		}
		else if (isFixed == 1)
		{
			this.setIsFixed(true);
		}
		else
		{
			this.setIsFixed(false);
		}
	}

	protected void setPctComplete(Double pctComplete)
	{
		this.pctComplete = pctComplete;
	}

	protected void setConstraintType(String constraintType)
	{
		this.constraintType = constraintType;
	}

	protected void setConstraintDate(Date constraintDate)
	{
		this.constraintDate = constraintDate;
	}

	protected void setMSPTaskType(Integer mspTaskType)
	{
		this.mspTaskType = mspTaskType;
	}

	protected void setIsCritical(Integer isCritical)
	{
		this.isCritical = isCritical;
	}
	
}
