/*
 * Builds the project-level record of an MSP import, either from an XML node or from an MPXJ
 * ProjectFile, and queues it as one row of a batched insert. Both constructors parse Text3 for the
 * PPM identifier, reject a file whose identifier differs from the expected project code, and
 * derive a display name from it. bindToBatch must run before executeBatch, because both use the
 * cached statement under dataInsertQueryID: the first adds parameter sets and the second sends
 * them.
 */
package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.file.MSPFile;

import java.sql.SQLException;
import java.util.Date;

import net.sf.mpxj.ProjectFile;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

public class MSPProject extends MSPObject
{
	public static final String objectCode = "project";
	public static final String objectAbreviation = "p_";
	public static final String dataInsertQueryID = "projectDataInsert";
	public static final int objectType = 1; 

	private static final String text3Field = "PUN";
	
	public MSPProject(MSPImporter mspImporter, String projectCode, Node node) throws MSPException
	{
		this.setText3(this.getAttributeValue(node, "Text3"));
		
		this.setPpmUID(this.parseText3(getText3(), text3Field));
		
		// The check ignores case and is skipped when either side is null, so a file with no parsed
		// identifier, or a call with no code, passes.
		if (projectCode != null && getPpmUID() != null && !projectCode.equalsIgnoreCase(this.getPpmUID()))
		{
			throw new MSPException("Project IDs do not match. MSP Project ID: " + this.getPpmUID() + ". Attachment Project ID: " + projectCode + ". Unable to proceed with data import");
		}
		
		this.setStartDate(this.getAttributeValueDate(node, "startDate"));
		
		this.setFinishDate(this.getAttributeValueDate(node, "finishDate"));

		// Only the first character is capitalized and the result is cut to 80 characters; an
		// identifier abc gives Project:abc, and a null one gives Project:null.
		this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + this.getPpmUID() ), 0, 80));
		
		this.setCustomData(mspImporter, node);
	}
	
	public MSPProject(MSPImporter mspImporter, String projectCode, ProjectFile mspFile) throws MSPException
	{
		// Text3 comes from the task with unique ID 0 in the parsed file, and this constructor
		// reads no custom data.
		this.setText3(mspFile.getTaskByUniqueID(0).getText(3));
		
		this.setPpmUID(this.parseText3(getText3(), text3Field));
		
		if (projectCode != null && getPpmUID() != null && !projectCode.equalsIgnoreCase(this.getPpmUID()))
		{
			throw new MSPException("Project IDs do not match. MSP Project ID: " + this.getPpmUID() + ". Attachment Project ID: " + projectCode + ". Unable to proceed with data import");
		}
		
		this.setStartDate(mspFile.getStartDate());
		
		this.setFinishDate(mspFile.getFinishDate());
		
		this.setName(StringUtils.substring(StringUtils.capitalize(this.getObjectCode() + ":" + this.getPpmUID() ), 0, 80));
	}
	
	@Override
	public void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache ppmDbQueryCache, Date insertDate) throws MSPException
	{
		int i = 1;
		
		try
		{
			long nextID = mspImporter.getIncrementNextID();
			
			DBPreparedStatement pSQL = ppmDbQueryCache.getQuery(dataInsertQueryID);
			
			// Order must match the placeholders of the cached insert query; the new ID, the insert
			// date and the file's object instance ID each go in twice, so moving one line shifts
			// every later column.
			pSQL.setParam(i++, nextID);
			pSQL.setParam(i++, insertDate);
			pSQL.setParam(i++, insertDate);
			pSQL.setParam(i++, this.getName());			
			
			pSQL.setParam(i++, nextID);
			pSQL.setParam(i++, mspFile.getObjectInstanceID());
			pSQL.setParam(i++, mspFile.getObjectInstanceID());
			pSQL.setParam(i++, objectType);
			
			pSQL.setParam(i++, this.getStartDate());
			pSQL.setParam(i++, this.getFinishDate());
			
			pSQL.setParam(i++, this.getText3());
			pSQL.setParam(i++, this.getPpmUID());

			// Custom columns start at index 13, right after the twelve fixed parameters above.
			i += this.bindCustomData(mspImporter, pSQL, i);

			pSQL.addBatch();
		}
		catch (SQLException e)
		{
			throw new MSPException("Unable to bind project data to query. " + e.getMessage(), e);
		}
	}
	
	@Override
	public int executeBatch(MSPImporter mspImporter, DBQueryCache ppmDbQueryCache) throws MSPException
	{		
		int numRecords;
		
		try
		{
			DBPreparedStatement pSQL = ppmDbQueryCache.getQuery(dataInsertQueryID);
	
			// Counts the entries of the array executeBatch returns; any exception, not only
			// SQLException, is rewrapped as MSPException.
			numRecords = pSQL.executeBatch().length;
			
		}
		catch (Exception e)
		{
			throw new MSPException("Unable to insert project data. " + e.getMessage(), e);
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
	
}
