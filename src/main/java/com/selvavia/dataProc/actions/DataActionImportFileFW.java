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
import com.selvavia.xml.XmlFileException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataActionImportFileFW extends DataActionImportFile {
	private static final String indexSeparator = "-";

	/**
	 * Constructor
	 * 
	 * @param dataProcessor
	 *            The DataProcessor Object
	 * @param rs
	 *            The DBResultSet Object
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws ODFException
	 * @throws EncryptionException
	 * @throws StringEncrypter.EncryptionException
	 * @throws XmlFileException
	 * @throws IOException
	 */
	protected DataActionImportFileFW(DataProcessor dataProcessor, DBResultSet rs) throws SQLException, DataProcessorException, ODFException,
			EncryptionException, StringEncrypter.EncryptionException, XmlFileException, IOException {
		super(dataProcessor, rs);
	}

	/**
	 * Consumes the Fixed Width file rows
	 * 
	 * @param dataProcessor
	 *            The DataProcessor Object
	 * @param dataProcess
	 *            The DataProcess Object
	 * @param fileName
	 *            The File Name
	 * @param br
	 *            The BufferedReader Object
	 * @param fileResult
	 *            The File Result Object
	 * @throws SQLException
	 * @throws DataProcessorException
	 * @throws IOException
	 * @throws ImportErrorException
	 */
	@Override
	protected void consumeFileRows(DataProcessor dataProcessor, DataProcess dataProcess, String fileName, BufferedReader br, Result fileResult) throws SQLException, DataProcessorException, IOException, ImportErrorException {
		LinkedHashMap<String, int[]> columnIndexList = this.getFileColumnIndexArray();
		String line;
		String nextLine;
		int rowNum = 0;
		try {
			// The trailer parameter is reset first, so it stays empty when no trailer line is
			// found.
			dataProcess.addParameter(trailerRowVariable, "");
			line = br.readLine();
			nextLine = br.readLine();
			// One line of lookahead is kept so that the last line can be recognised as the
			// trailer, because it is the only line for which nextLine is null.
			while (line != null) {
				// rowNum counts every physical line from 0, including blank ones, so blank lines
				// are skipped but still shift later row numbers.
				if (line.length() > 0 && rowNum >= this.getFirstDataRow()) {
					if (this.getLastRowIsTrailer() && nextLine == null) { // this.getLastRowIsTrailer()
																			// set
																			// to
																			// true
																			// and
																			// last
																			// line
																			// detected
						dataProcess.addParameter(trailerRowVariable, line);
					} else {
						insertLine(dataProcessor, dataProcess, columnIndexList, fileResult, fileName, line, rowNum);
					}
				}
				line = nextLine;
				nextLine = br.readLine();

				// If the last data row has been specified and we've reached it exit the method
				if (this.getLastDataRow() != null && rowNum >= this.getLastDataRow()) {
					break;
				}

				rowNum++;
			}
		} catch (MalformedInputException e) {
			throw new DataProcessorException("Unable to read file data with selected file encoding. " + e.getMessage(), e);
		}
	}

	/**
	 * Inserts a record with the current file line
	 * 
	 * @param dataProcessor
	 *            The DataProcessor Object
	 * @param dataProcess
	 *            The DataProcess Object
	 * @param columnIndexList
	 *            The LinkedHashMap of column index arrays
	 * @param fileResult
	 *            The Result Object
	 * @param fileName
	 *            The File Name
	 * @param line
	 *            The current line being processed
	 * @param rowNum
	 *            The row number
	 * @throws SQLException
	 * @throws ImportErrorException
	 * @throws DataProcessorException
	 */
	private void insertLine(DataProcessor dataProcessor, DataProcess dataProcess, LinkedHashMap<String, int[]> columnIndexList, Result fileResult, String fileName, String line, int rowNum) throws SQLException, ImportErrorException,
			DataProcessorException {
		try {
			final HashMap<String, String> recordHash = new HashMap<String, String>();
			recordHash.put("file_name", fileName);
			// The file row number is 1-based. For example, rowNum 0 becomes "1".
			recordHash.put("file_rnum", String.valueOf(rowNum + 1));

			String fieldValue;
			int columnNo = 1;
			for (Map.Entry<String, int[]> entry : columnIndexList.entrySet()) {
				fieldValue = null;
				int startIndex = entry.getValue()[0];

				// The last column in map order takes the rest of the line and ignores its end
				// index. Map order is field-list order, not start position.
				if (columnNo == columnIndexList.size()) {
					fieldValue = line.substring(startIndex);
				} else {
					// The end index is exclusive. For example, "0-5" on "ABCDEFGH" yields "ABCDE",
					// and "3-3" yields an empty value.
					fieldValue = line.substring(startIndex, entry.getValue()[1]);
				}

				// Trim the value if necessary
				if (fieldValue != null) {
					fieldValue = fieldValue.trim();
				}

				recordHash.put(entry.getKey(), fieldValue);
				columnNo++;
			}

			insertRecord(dataProcessor, dataProcess, null, recordHash, fileResult);
		} catch (StringIndexOutOfBoundsException ex) {
			fileResult.setStatus(Result.ResultStatus.FAILURE);
			fileResult.incrementErrorRecords(1);
			dataProcessor.println("WARN", "Fixed Width Length exceeded. File: " + fileName + ". Row Number: " + (rowNum + 1) + ". Error: " + ex.getMessage(), 0);
			if (this.getImportErrorOption() == 1) {
				dataProcessor.rollback();
				throw new ImportErrorException("Data Import Error. Fixed Width Length exceeded. File: " + fileName + ". Row Number: " + (rowNum + 1) + ". Error: " + ex.getMessage());
			}
		} catch (ImportErrorException ex) {
			fileResult.setStatus(Result.ResultStatus.FAILURE);
			if (this.getImportErrorOption() == 1) {
				dataProcessor.rollback();
				throw new ImportErrorException("Data Import Error. File: " + fileName + ". Row Number: " + (rowNum + 1) + ". Error: " + ex.getMessage());
			}
		} catch (Exception e) {
			fileResult.setStatus(Result.ResultStatus.FAILURE);
			throw new DataProcessorException("Data Import exception. File: " + fileName + ". Row Number: " + (rowNum + 1) + ". Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets the staging studio object column index array
	 * 
	 * @return The LinkedHashMap of column index arrays
	 * @throws DataProcessorException
	 */
	private LinkedHashMap<String, int[]> getFileColumnIndexArray() throws DataProcessorException {
		LinkedHashMap<String, int[]> columnIndexList = new LinkedHashMap<String, int[]>();

		// With no staging fields, an empty map is returned, and each row then carries only
		// file_name and file_rnum.
		if (this.getStagingStudioObject() == null || this.getStagingStudioObject().getDataFieldList() == null) {
			return columnIndexList;
		}

		LinkedHashMap<String, DataField> dataFieldList = this.getStagingStudioObject().getDataFieldList();
		for (DataField dataField : dataFieldList.values()) {
			if (dataField.getIsDataField() && dataField.getFieldFilePOS() != null) {
				int[] indexArray = parseFieldFilePosition(dataField);
				// The position string is the map key, so two fields with the same position
				// collapse into one entry, and the later one wins.
				columnIndexList.put(dataField.getFieldFilePOS(), indexArray);
			}
		}

		return columnIndexList;
	}

	/**
	 * Parses the field file position and converts it to an array of indexes
	 * 
	 * @param dataField
	 *            The DataField Object
	 * @return The parsed index array
	 * @throws DataProcessorException
	 */
	private int[] parseFieldFilePosition(DataField dataField) throws DataProcessorException {
		String fieldFilePOS = dataField.getFieldFilePOS();
		// The position must have the form "start-end" and is split at the first "-". For example,
		// "10-20" gives [10, 20], while "-5" fails because its start is empty.
		int separatorIndex = fieldFilePOS.indexOf(indexSeparator);
		if (separatorIndex == -1) {
			throw new DataProcessorException("The Field/File Position does not contain an index separator (" + indexSeparator + "). Data Field: " + dataField.getFieldLabel() + ".");
		}

		// A trailing separator such as "10-" is rejected here, before parsing.
		if (separatorIndex + 1 >= fieldFilePOS.length()) {
			throw new DataProcessorException("The Field/File Position does not contain an end index. Data Field: " + dataField.getFieldLabel() + ".");
		}

		int[] indexArray = new int[2]; // start/end index array
		String startIndexString = fieldFilePOS.substring(0, separatorIndex);
		try {
			indexArray[0] = Integer.valueOf(startIndexString);
		} catch (NumberFormatException e) {
			throw new DataProcessorException("Unable to convert the Start Index to an integer. Data Field: " + dataField.getFieldLabel() + ". Start Index (" + startIndexString + ").");
		}

		String endIndexString = fieldFilePOS.substring(separatorIndex + 1);
		try {
			indexArray[1] = Integer.valueOf(endIndexString);
		} catch (NumberFormatException e) {
			throw new DataProcessorException("Unable to convert the End Index to an integer. Data Field: " + dataField.getFieldLabel() + ". End Index (" + endIndexString + ").");
		}

		// Equal start and end indexes are allowed.
		if (indexArray[0] > indexArray[1]) {
			throw new DataProcessorException("The Start Index (" + indexArray[0] + ") must be less than or equal to the End Index (" + indexArray[1] + "). Data Field: " + dataField.getFieldLabel());
		}

		return indexArray;
	}

}
