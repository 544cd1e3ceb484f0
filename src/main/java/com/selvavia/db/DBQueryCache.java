package com.selvavia.db;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds prepared statements by query ID in insertion order. The cache owns them and closes each
 * one when it is replaced, removed or when the cache closes.
 */
public class DBQueryCache {
	LinkedHashMap<String, DBPreparedStatement> queryHash;

	/**
	 * Adds a query to the hash by its internally set queryId.
	 * 
	 * @param dbPreparedStatement
	 *            The prepared statement, keyed by its own queryID.
	 * @throws SQLException
	 */
	public void addQuery(DBPreparedStatement dbPreparedStatement) throws SQLException {
		if (dbPreparedStatement.getQueryID() == null) {
			throw new SQLException("Cannot add a DB Prepared Statement to the cache without a query ID");
		}
		// Replacing an ID closes the displaced statement. Re-adding the same instance is skipped,
		// since closing it would close the stored entry.
		DBPreparedStatement previous = this.getQueryHash().put(dbPreparedStatement.getQueryID(), dbPreparedStatement);
		if (previous != null && previous != dbPreparedStatement)
			previous.close();
	}

	/**
	 * Adds a query to the hash by explicitly setting the queryID value.
	 * 
	 * @param queryID
	 *            The prepared statements unique queryID.
	 * @param dbPreparedStatement
	 * @throws SQLException
	 */
	public void addQuery(String queryID, DBPreparedStatement dbPreparedStatement) throws SQLException {
		if (queryID == null) {
			throw new SQLException("Cannot add a DB Prepared Statement to the cache without a null query ID");
		}
		DBPreparedStatement previous = this.getQueryHash().put(queryID, dbPreparedStatement);
		if (previous != null && previous != dbPreparedStatement)
			previous.close();
	}

	/**
	 * Gets a DB Prepared Statement from the query hash
	 * 
	 * @param queryID
	 * @return The prepared statement having the provided queryID
	 * @throws SQLException
	 */
	public DBPreparedStatement getQuery(String queryID) throws SQLException {
		// This separates an unknown ID from an ID mapped to null, which the two-argument addQuery
		// allows. Both cases throw.
		if (!this.getQueryHash().containsKey(queryID)) {
			throw new SQLException("Query ID \"" + queryID + "\" not found in the query hash");
		}

		DBPreparedStatement pSQL = this.getQueryHash().get(queryID);

		if (pSQL == null) {
			throw new SQLException("Query ID " + queryID + " is null.");
		}

		return pSQL;
	}

	/**
	 * Removes a DB Prepared Statement from the query hash
	 * 
	 * @param queryID
	 */
	public void removeQuery(String queryID) throws SQLException {
		if (this.getQueryHash().containsKey(queryID)) {
			DBPreparedStatement pSQL = this.getQueryHash().get(queryID);
			if (pSQL != null)
				pSQL.close();
			// The entry is removed only after close succeeds. If close throws, the entry stays in
			// the map.
			this.getQueryHash().remove(queryID);
		}
	}

	/**
	 * Prints the query ids that exist in the hash
	 */
	public void printQueryIDs() {
		System.out.println("\n Query Cache Contents:");

		for (Map.Entry<String, DBPreparedStatement> entry : this.getQueryHash().entrySet()) {
			System.out.println("  " + entry.getKey());
		}
	}

	/**
	 * Closes the prepared statements in the query hash
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Every statement gets a close attempt. Only the first failure is thrown, and the map is
		// cleared regardless.
		SQLException closeException = null;
		for (Map.Entry<String, DBPreparedStatement> entry : this.getQueryHash().entrySet()) {
			DBPreparedStatement pSQL = entry.getValue();

			if (pSQL != null) {
				try {
					pSQL.close();
				} catch (Exception e) {
					String queryID = entry.getKey();
					if (closeException == null)
						closeException = new SQLException("Unable to close query " + queryID + ". " + e.getMessage(), e);
				}
			}
		}
		this.getQueryHash().clear();
		if (closeException != null)
			throw closeException;
	}

	public LinkedHashMap<String, DBPreparedStatement> getQueryHash() {
		// Created lazily, so callers never see null.
		if (this.queryHash == null) {
			this.setQueryHash(new LinkedHashMap<String, DBPreparedStatement>());
		}

		return this.queryHash;
	}

	private void setQueryHash(LinkedHashMap<String, DBPreparedStatement> queryHash) {
		this.queryHash = queryHash;
	}
}
