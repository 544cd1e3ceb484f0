package com.selvavia.dataProc.actions;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.dataProc.fields.DataField;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.utils.EncryptionException;
import com.selvavia.utils.EncryptionUtilsAES;
import com.selvavia.utils.Utils;
import com.selvavia.xml.XmlFileException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Imports the entries of an LDAP directory search into the staging object.
 * <p>
 * The directory (LDAP_URL, e.g. ldap://host:389) is searched with a simple bind as LDAP_USER when a user is set
 * (anonymously otherwise), over the subtree under LDAP_SEARCH_BASE with LDAP_FILTER (default (objectClass=*)); both may
 * hold ${name} variables. Each entry is one record: the Field / File Position of each data field names the LDAP
 * attribute to read ("dn" gives the entry's DN); multi-valued attributes are joined with ";" and binary ones Base64
 * encoded.
 */
public class DataActionImportLDAP extends DataActionImport {

	/** LDAP generalized time (e.g. 20240131120000Z), read in the server's time zone. */
	private static final String defaultDateFormat = "yyyyMMddHHmmss";

	private String ldapUrl;
	private String ldapUser;
	private String ldapPassword;
	private String ldapSearchBase;
	private String ldapFilter;

	/**
	 * Instantiates a new LDAP import action.
	 *
	 * @param dataProcessor
	 *            the data processor
	 * @param dataProcess
	 *            the data process
	 * @param rs
	 *            the result set holding the action definition
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws ODFException
	 * @throws XmlFileException
	 * @throws IOException
	 * @throws EncryptionException
	 * @throws StringEncrypter.EncryptionException
	 *             when the encrypted password cannot be decrypted
	 */
	protected DataActionImportLDAP(DataProcessor dataProcessor, DataProcess dataProcess, DBResultSet rs)
			throws SQLException, DataProcessorException, ODFException, XmlFileException, IOException, EncryptionException, StringEncrypter.EncryptionException {
		super(dataProcessor, rs);

		ldapUrl = rs.getString("LDAP_URL");
		ldapUser = rs.getString("LDAP_USER");
		ldapPassword = EncryptionUtilsAES.getSensitiveInfo(rs.getString("LDAP_PASSWORD"), rs.getString("LDAP_PASSWORD_E"));
		ldapSearchBase = Utils.nvl(rs.getString("LDAP_SEARCH_BASE"), "");
		ldapFilter = Utils.nvl(rs.getString("LDAP_FILTER"), "(objectClass=*)");

		if (ldapUrl == null) {
			throw new DataProcessorException("A " + getActionType() + " action (" + getName() + ") cannot be instantiated without an LDAP URL.");
		}
	}

	/**
	 * Searches the directory and inserts one staging record per entry found.
	 *
	 * @param dataProcessor the data processor
	 * @param dataProcess the data process
	 * @param result the result to be updated
	 * @param recordHash the record hash map
	 * @param recordID the record id
	 * @return the result
	 * @throws DataProcessorException when the directory cannot be searched or a record cannot be inserted
	 * @throws ImportErrorException when a record is invalid and the import error option is 1
	 * @throws SQLException
	 */
	@Override
	protected Result importData(DataProcessor dataProcessor, DataProcess dataProcess, Result result,
			HashMap<String, String> recordHash, String recordID) throws DataProcessorException, ImportErrorException, SQLException {
		if (recordHash == null) {
			recordHash = new HashMap<String, String>();
		}
		String searchBase = replaceVariables(dataProcessor, dataProcess, recordHash, ldapSearchBase, "LDAP Search Base");
		String filter = replaceVariables(dataProcessor, dataProcess, recordHash, ldapFilter, "LDAP Filter");
		dataProcessor.println("INFO", "LDAP search. URL: " + ldapUrl + ". Base: " + searchBase + ". Filter: " + filter, 2);

		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapUrl);
		if (ldapUser != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, ldapUser);
			env.put(Context.SECURITY_CREDENTIALS, Utils.nvl(ldapPassword, ""));
		}

		DirContext ctx = null;
		NamingEnumeration<SearchResult> entries = null;
		try {
			ctx = new InitialDirContext(env);
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			entries = ctx.search(searchBase, filter, searchControls);

			while (entries.hasMore()) {
				SearchResult entry = entries.next();
				try {
					// One record per entry, keyed by the Field / File Position (attribute name) of each data field.
					HashMap<String, String> entryHash = new HashMap<String, String>(recordHash);
					for (DataField dataField : getStagingStudioObject().getInsertBindDataFields().values()) {
						String attributeName = dataField.getFieldFilePOS();
						if (attributeName.equalsIgnoreCase("dn")) {
							entryHash.put(attributeName, entry.getNameInNamespace());
						} else if (entry.getAttributes().get(attributeName) != null) {
							entryHash.put(attributeName, getAttributeValue(entry.getAttributes().get(attributeName)));
						}
					}

					insertRecord(dataProcessor, dataProcess, null, entryHash, result);
				} catch (ImportErrorException e) {
					result.setStatus(Result.ResultStatus.FAILURE);

					// Import error option 1 aborts the import.
					if (getImportErrorOption() == 1) {
						dataProcessor.rollback();
						throw new ImportErrorException("Data Import Error. LDAP Entry: " + entry.getNameInNamespace() + ". Error: " + e.getMessage());
					}
				} catch (Exception e) {
					result.setStatus(Result.ResultStatus.FAILURE);
					throw new DataProcessorException("Data Import exception. LDAP Entry: " + entry.getNameInNamespace() + ". Error: " + e.getMessage(), e);
				}
			}
		} catch (NamingException e) {
			throw new DataProcessorException("Unable to search the LDAP directory: " + ldapUrl + ". Base: " + searchBase + ". Filter: " + filter + ". " + e.getMessage(), e);
		} finally {
			try {
				if (entries != null) {
					entries.close();
				}
				if (ctx != null) {
					ctx.close();
				}
			} catch (NamingException e) {
				dataProcessor.println("WARN", "Unable to close the LDAP connection. " + e.getMessage(), 2);
			}
		}
		return result;
	}

	/**
	 * Returns the values of an attribute joined with ";", binary values Base64 encoded.
	 *
	 * @param attribute the attribute
	 * @return the attribute value
	 * @throws NamingException when the values cannot be read
	 */
	private String getAttributeValue(Attribute attribute) throws NamingException {
		ArrayList<String> values = new ArrayList<String>();
		for (NamingEnumeration<?> e = attribute.getAll(); e.hasMore();) {
			Object value = e.next();
			values.add(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value));
		}
		return String.join(";", values);
	}

	/**
	 * No field is added: an LDAP record has no import specific field.
	 */
	@Override
	public void addImportSpecificFields(DataActionImport dataActionImport, LinkedHashMap<String, DataField> dataFieldList, String fieldPrefix) {
	}

	@Override
	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}

}
