/*
 * Base class for imported plan objects: it reads values out of XML DOM nodes and turns them into
 * parameters for batched database inserts. The typed getters return null when an attribute is
 * absent or empty, and throw MSPException when the text will not parse. setCustomData reads the
 * CustomInformation child into an ordered list of values, following the importer's CAObject field
 * list for this object code. bindCustomData later writes that list into a prepared statement.
 * Subclasses supply the object code, abbreviation and type, plus the batch binding and execution.
 */
package com.selvavia.msp.object;

import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBQueryCache;
import com.selvavia.msp.MSPException;
import com.selvavia.msp.MSPImporter;
import com.selvavia.msp.custom.CAField;
import com.selvavia.msp.custom.CAObject;
import com.selvavia.msp.file.MSPFile;
import com.selvavia.xml.XmlFile;
import com.selvavia.xml.XmlFileException;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class MSPObject
{
	/**
	 * Shared by every instance. The pattern has no time zone, so values are read in the JVM
	 * default zone, and parse(String) ignores any text after the seconds.
	 */
	private static SimpleDateFormat xmlDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private String ppmUID;
	private Integer mspUID;
	private Integer mspID;
	private String name;
	private Date startDate;
	private Date finishDate;
	private String text3;
	/**
	 * Holds one value per CAObject field, in field order. It stays null until the first add, set
	 * or getCustomBindValues call.
	 */
	private ArrayList<Object> customBindValues;
	
	protected abstract int executeBatch(MSPImporter mspImporter, DBQueryCache dbQueryCache) throws MSPException;
	
	protected abstract void bindToBatch(MSPImporter mspImporter, MSPFile mspFile, DBQueryCache ppmDbQueryCache, Date insertDate) throws MSPException;
	
	public abstract String getObjectCode();
	
	public abstract String getObjectAbreviation();
	
	public abstract int getObjectType();
	
	// Extracts an attribute value from a Text3 field whose entries look like "[length]attribute=value"
	protected String parseText3(String text3, String attribute)
	{
		if (text3 == null)
		{
			return null;
		}
		
		try
		{
			if (!text3.contains(attribute)) return null;
			
			// Only the first occurrence counts. If the name appears but never as "]name=", this is
			// -1 and the substring calls throw, which yields null.
			int attributeStartIndex = text3.indexOf("]" + attribute + "=");
			int lengthStartIndex = text3.lastIndexOf("[", attributeStartIndex) + 1;
			
			int textLength = Integer.parseInt(text3.substring(lengthStartIndex, attributeStartIndex));
			
			// The start skips "]", the name and "="; the end is the marker index plus the declared
			// length plus one, for the "]". A length that runs past the string throws, which
			// yields null.
			String result = text3.substring(attributeStartIndex + attribute.length() + 2, attributeStartIndex + textLength + 1);
			
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	
	/**
	 * i is the first 1-based parameter index. The return value is the number of parameters bound,
	 * so the caller can advance: starting at i=5 with three values binds 5, 6 and 7 and returns 3.
	 */
	protected int bindCustomData(MSPImporter mspImporter, DBPreparedStatement pSQL, int i) throws SQLException
	{
		int count = 0;
		// A node without custom information binds null for each mapped attribute
		if (customBindValues == null)
		{
			for (CAField caField: mspImporter.getCAObject(this.getObjectCode()).getObjectFieldList())
			{
				this.addCustomBindValue(null);
			}
		}

		for (Object value: this.getCustomBindValues())
		{
			// Dates are bound through setDate as java.sql.Date, built from the millisecond time;
			// every other value, including null, goes through setParam.
			if (value instanceof Date)
			{
				Date date = (Date) value;
				
				pSQL.setDate(i++, new java.sql.Date(date.getTime()));
			}
			else
			{
				pSQL.setParam(i++, value);
			}
			
			count++;
		}
		
		return count;
	}
	
	/**
	 * Must run before bindCustomData so the values line up with the field order. It returns the
	 * CustomInformation node, or null without adding values when there is none.
	 */
	protected Node setCustomData(MSPImporter mspImporter, Node node) throws MSPException
	{
		Node customAttributesNode = getCustomAttributeNode(node);
		
		if (customAttributesNode == null) return null;
		
		CAObject caObject = mspImporter.getCAObject(this.getObjectCode());
		
		for (CAField caField: caObject.getObjectFieldList())
		{
			String attributeName = caField.getMSPAttributeCode();
			
			try
			{
				String dataType = caField.getDataType();
				Object val = getAttributeValue(customAttributesNode, attributeName, dataType);
				this.addCustomBindValue(val);
			}
			catch (Exception e)
			{
				// One bad field aborts the whole object, and the message names the attribute that
				// failed.
				throw new MSPException("Unable to bind custom data for object: " + this.getObjectCode() + ". Attribute: " + attributeName, e);
			}
		}
		
		return customAttributesNode;
	}
	
	/**
	 * Writes the object's name and each parameter in pSQL's list to the importer log at level 3,
	 * numbered from 1; it binds nothing.
	 */
	protected void bindPeak(MSPImporter mspImporter, DBPreparedStatement pSQL)
	{
		mspImporter.log("Bind Peak: " + getName(), 3);
		
		int i = 1;
		
		for (Object obj: pSQL.getParamList())
		{
			mspImporter.log("Bind: " + i + ") " + obj, 3);
			i++;
		}
	}
	
	protected Node getCustomAttributeNode(Node node) throws MSPException
	{
		try
		{
			XmlFile xmlFile = new XmlFile(node);
			
			// Selects a CustomInformation child of the root element in the document built from
			// node.
			return xmlFile.getNode("/*/CustomInformation");
		}
		catch (NullPointerException e)
		{
			// A NullPointerException while building or querying is treated as no custom
			// information.
			return null;
		}
		catch (XmlFileException e)
		{
			throw new MSPException("Unable to get the custom information node for object: " + getObjectCode() + ".", e);
		}
	}
	
	protected void addCustomBindValue(Object value)
	{
		this.getCustomBindValues().add(value);
	}
	
	protected Object getAttributeValue(Node node, String attributeName, String dataType) throws MSPException
	{
		// The match is case-sensitive. "number" yields a Double and "string" yields the raw
		// attribute text.
		switch(dataType)
		{
			case "date":
				return getAttributeValueDate(node, attributeName);
			case "number":
				return getAttributeValueDouble(node, attributeName);
			case "string":
				return getAttributeValue(node, attributeName);
			default:
				throw new MSPException("Illegal bind data type: " + dataType);	
		}
	}
	
	/**
	 * Returns the node's text content, not one of its attributes.
	 */
	protected String getAttributeValue(Node node)
	{
		return node.getTextContent();
	}
	
	protected String getAttributeValue(Node node, String attributeName)
	{
		try
		{
			if (node == null || attributeName == null) return null;
			
			NamedNodeMap nodeMap = node.getAttributes();
			if (nodeMap == null) return null;
			
			Node attributeNode = nodeMap.getNamedItem(attributeName);
			if (attributeNode == null) return null;
			
			String nodeValue = attributeNode.getNodeValue();
			// An empty attribute is returned as null, so every typed getter treats it as absent.
			if (nodeValue == null || nodeValue.length() == 0) return null;
			
			return nodeValue;
		}
		catch (NullPointerException e)
		{
			return null;
		}
	}
	
	protected Integer getAttributeValueInteger(Node node, String attributeName) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node, attributeName);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			try
			{
				return Integer.parseInt(attributeValue);
			}
			catch (NumberFormatException e)
			{
				throw new MSPException("Unable to parse integer for attribute " + attributeName + ": " + attributeValue, e);
			}
		}
	}
	
	protected Double getAttributeValueDouble(Node node) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			try
			{
				return Double.parseDouble(attributeValue);
			}
			catch (NumberFormatException e)
			{
				throw new MSPException("Unable to parse double: " + attributeValue, e);
			}
		}
	}
	
	protected Double getAttributeValueDouble(Node node, String attributeName) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node, attributeName);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			try
			{
				return Double.parseDouble(attributeValue);
			}
			catch (NumberFormatException e)
			{
				throw new MSPException("Unable to parse double for attribute " + attributeName + ": " + attributeValue, e);
			}
		}
	}
	
	protected Boolean getAttributeValueBoolean(Node node, String attributeName) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node, attributeName);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			// Only "true" or "false" in any case are accepted; anything else, such as "1", throws.
			if (attributeValue.equalsIgnoreCase("true"))
			{
				return true;
			}
			else if (attributeValue.equalsIgnoreCase("false"))
			{
				return false;
			}
			else
			{
				throw new MSPException("Unable to parse boolean for attribute " + attributeName + ": " + attributeValue);
			}
		}
	}
	
	protected Date getAttributeValueDate(Node node) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			try
			{
				return xmlDateFormat.parse(attributeValue);
			}
			catch (ParseException e)
			{
				throw new MSPException("Unable to parse date: " + attributeValue, e);
			}
		}
	}
	
	protected Date getAttributeValueDate(Node node, String attributeName) throws MSPException
	{
		String attributeValue = this.getAttributeValue(node, attributeName);
		
		if (attributeValue == null || attributeValue.length() == 0)
		{
			return null;
		}
		else
		{
			try
			{
				return xmlDateFormat.parse(attributeValue);
			}
			catch (ParseException e)
			{
				throw new MSPException("Unable to parse date for attribute " + attributeName + ": " + attributeValue, e);
			}
		}
	}
	
	//Getters
	
	public String getPpmUID()
	{
		return ppmUID;
	}
	
	public Integer getMspUID()
	{
		return mspUID;
	}
	
	public Integer getMspID()
	{
		return mspID;
	}
	
	public String getName()
	{
		return name;
	}
	
	public Date getStartDate()
	{
		return startDate;
	}
	
	public Date getFinishDate()
	{
		return finishDate;
	}
	
	public String getText3()
	{
		return text3;
	}
	
	/**
	 * Creates the list on first use, so the field is never null after this call; bindCustomData
	 * relies on checking the field directly for that reason.
	 */
	public ArrayList<Object> getCustomBindValues()
	{		
		if (customBindValues == null)
		{
			this.setCustomBindValues(new ArrayList<Object>());
		}
		
		return customBindValues;
	}
	
	//Setters
	
	protected void setPpmUID(String ppmUID)
	{
		this.ppmUID = ppmUID;
	}
	
	protected void setMspUID(Integer mspUID)
	{
		this.mspUID = mspUID;
	}
	
	protected void setMspID(Integer mspID)
	{
		this.mspID = mspID;
	}
	
	/**
	 * Unlike the other setters, this one is public.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	protected void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
	
	protected void setFinishDate(Date finishDate)
	{
		this.finishDate = finishDate;
	}
	
	protected void setText3(String text3)
	{
		this.text3 = text3;
	}
	
	protected void setCustomBindValues(ArrayList<Object> customBindValues)
	{
		this.customBindValues = customBindValues;
	}

		
}
