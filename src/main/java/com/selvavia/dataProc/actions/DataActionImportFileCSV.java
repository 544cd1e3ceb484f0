/*
 * Wraps an opencsv CSVReader built from the caller's delimiter and escape character, optionally
 * with a quote character. Callers pull one parsed row at a time with readNext and call close when
 * done. Quotes are honoured, leading whitespace is kept and no lines are skipped, so a header row
 * comes back as the first record.
 */
package com.selvavia.dataProc.actions;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.BufferedReader;
import java.io.IOException;

public class DataActionImportFileCSV {

	private CSVReader csvReader;
	
	/**
	 * The quote character is fixed to a double quote here; use the four-argument constructor for
	 * another one.
	 */
	public DataActionImportFileCSV (BufferedReader br, char fileDelimiter, char escapeCharacter) {
		
		CSVParser csvParser = new CSVParserBuilder()
				.withSeparator(fileDelimiter)
				.withEscapeChar(escapeCharacter)
				.withQuoteChar('"')
				.withIgnoreQuotations(false)
				.withIgnoreLeadingWhiteSpace(false)
				.build();
		
		this.csvReader = new CSVReaderBuilder(br)
				.withSkipLines(0)
				.withCSVParser(csvParser)
				.build();
		
	}
	
	public DataActionImportFileCSV (BufferedReader br, char fileDelimiter, char escapeCharacter, char quoteChar) {
		
		CSVParser csvParser = new CSVParserBuilder()
				.withSeparator(fileDelimiter)
				.withEscapeChar(escapeCharacter)
				.withQuoteChar(quoteChar)
				.withIgnoreQuotations(false)
				.withIgnoreLeadingWhiteSpace(false)
				.build();
		
		this.csvReader = new CSVReaderBuilder(br)
				.withSkipLines(0)
				.withCSVParser(csvParser)
				.build();
		
	}
	
	/**
	 * opencsv returns null once the input is exhausted, which ends a caller's read loop.
	 */
	public String[] readNext() throws IOException {
	  return this.csvReader.readNext();
	}
	
	public void close() throws IOException {
	  if (this.csvReader != null) this.csvReader.close();
	}
	
}
