/* Stand-in for Clarity PPM's com.niku.union.odf.ObjectController: the Studio object definitions kept in the database (ODF_OBJECTS,
 * ODF_CUSTOM_ATTRIBUTES of stubs/sql/clarity.sql), written by XOG object writes and XBL. */
package com.niku.union.odf;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.odf.object.Attribute;
import com.niku.union.odf.object.ODFObject;
import com.niku.union.persistence.connection.ConnectionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Looks up Studio object definitions by object code, as the database holds
 * them when asked
 * 
 */
public class ObjectController {

	/**
	 * @param objectCode
	 * @return the object definition with its parent's and its attributes, or
	 *         null when the object does not exist
	 * @throws ODFException
	 *             when the definitions cannot be read
	 */
	public ODFObject getODFObject(String objectCode) throws ODFException {
		try (Connection connection = ConnectionContext.getContext("niku").getConnection(0);
				PreparedStatement pSQL = connection.prepareStatement("SELECT * FROM ODF_OBJECTS WHERE CODE = LOWER(?)")) {
			pSQL.setString(1, objectCode);
			ResultSet rs = pSQL.executeQuery();
			if (!rs.next()) return null;
			Table primaryTable = new Table(rs.getString("PRIMARY_TABLE"));
			Table caTable = rs.getString("CA_TABLE") == null ? null
					: rs.getString("CA_TABLE").equalsIgnoreCase(primaryTable.getName()) ? primaryTable : new Table(rs.getString("CA_TABLE"));
			ODFObject odfObject = new ODFObject(rs.getInt("ID"), rs.getString("CODE"), rs.getString("NAME"), primaryTable, caTable);
			odfObject.setDisplayDescription(rs.getString("DESCRIPTION"));
			odfObject.setPartitionModelCode(rs.getString("PARTITION_MODEL_CODE"));
			odfObject.setSource(rs.getString("SOURCE"));
			odfObject.setFlags(rs.getBoolean("RAISE_EVENTS"), rs.getBoolean("IS_PROCESS_ENABLED"), rs.getBoolean("IS_COPY_ENABLED"), rs.getBoolean("IS_EXPORT_ENABLED"),
					rs.getBoolean("DW_ENABLED"), rs.getBoolean("IS_API_ENABLED"));
			if (rs.getString("PARENT_OBJECT_CODE") != null) odfObject.setParent(getODFObject(rs.getString("PARENT_OBJECT_CODE")));

			PreparedStatement attributes = connection.prepareStatement("SELECT * FROM ODF_CUSTOM_ATTRIBUTES WHERE OBJECT_NAME = ? ORDER BY ID");
			attributes.setString(1, odfObject.getCode());
			rs = attributes.executeQuery();
			while (rs.next()) {
				Table table = caTable == null || primaryTable.getName().equalsIgnoreCase(rs.getString("TABLE_NAME")) ? primaryTable : caTable;
				Attribute attribute = new Attribute(rs.getString("INTERNAL_NAME"), rs.getString("NAME"), rs.getString("DATA_TYPE"), rs.getInt("DATA_SIZE"), table);
				attribute.setDisplayDescription(rs.getString("DESCRIPTION"));
				attribute.setScale(rs.getObject("SCALE") == null ? null : rs.getInt("SCALE"));
				attribute.setDefault(rs.getString("DEFAULT_VALUE"));
				attribute.setExtendedType(rs.getString("EXTENDED_TYPE"), rs.getString("LOOKUP_TYPE"));
				attribute.setApiAlias(rs.getString("API_ALIAS"));
				odfObject.addAttribute(rs.getLong("ID"), attribute);
			}
			return odfObject;
		} catch (SQLException e) {
			throw new ODFException("Unable to read the definition of object " + objectCode + ": " + e.getMessage(), e);
		}
	}
}
