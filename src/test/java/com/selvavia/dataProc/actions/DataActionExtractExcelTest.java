/*
 * Tests the Extract Excel action (type 17) by reusing DataActionExtractFileTest: its seeded
 * extract5_rows table and its process helper, with the action type overridden. Each test runs the
 * process through DataProcessor.main, then opens the output with POI's XSSFWorkbook to check sheet
 * names, cell values and cell types.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.sql.Timestamp;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extract Excel (17): query rows to an .xlsx sheet, in a new workbook or as a
 * tab of an existing one
 * 
 */
public class DataActionExtractExcelTest {

	/**
	 * Not static, so each test gets a new directory and the workbooks of one test cannot leak into
	 * the other.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void rows() throws Exception {
		// That setup only creates and fills the table when it is missing or empty, so either test
		// class may run first.
		DataActionExtractFileTest.rows();
	}

	@Test
	public void commandLineWritesWorkbook() throws Exception {
		// The process parameter grp is a, so the query returns ids 1 and 2. The added TIMESTAMP
		// column checks that dates are written as date cells.
		DataActionExtractFileTest.process("ext5_xl", dir, "rego_action_type", 17, "rego_excel_tab", "Data", "rego_file_include_headers", 1, "rego_sql_text",
				"SELECT id, name, amount, TIMESTAMP '2024-03-01 10:30:00' due FROM extract5_rows WHERE grp = ${grp} ORDER BY id");

		DataProcessor.main(TestDB.commandLine("ext5_xl"));

		// The workbook is named by the process code plus .xlsx, although the helper's default
		// extension is csv.
		try (XSSFWorkbook wb = new XSSFWorkbook(dir.resolve("ext5_xl.xlsx").toFile())) {
			assertEquals(1, wb.getNumberOfSheets());
			Row header = wb.getSheet("Data").getRow(0), first = wb.getSheet("Data").getRow(1), second = wb.getSheet("Data").getRow(2);
			assertEquals("id name amount due", header.getCell(0) + " " + header.getCell(1) + " " + header.getCell(2) + " " + header.getCell(3));
			assertEquals(1.0, first.getCell(0).getNumericCellValue());
			assertEquals("Zoë", first.getCell(1).getStringCellValue());
			assertEquals(12.5, first.getCell(2).getNumericCellValue());
			assertTrue(DateUtil.isCellDateFormatted(first.getCell(3)));
			assertEquals(Timestamp.valueOf("2024-03-01 10:30:00").getTime(), first.getCell(3).getDateCellValue().getTime());
			// Bob's NULL amount leaves no cell at all in that row, not an empty one.
			assertNull(second.getCell(2));
			// One header row plus the two data rows.
			assertEquals(3, wb.getSheet("Data").getPhysicalNumberOfRows());
		}
	}

	@Test
	public void addTabToExistingWorkbook() throws Exception {
		// Both codes start from the same workbook: a Keep sheet, and a Data sheet whose only row
		// is at index 5.
		for (String code : new String[] { "ext5_tab", "ext5_notab" }) {
			try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(dir.resolve(code + ".xlsx").toFile())) {
				wb.createSheet("Keep").createRow(0).createCell(0).setCellValue("kept");
				wb.createSheet("Data").createRow(5).createCell(0).setCellValue("old");
				wb.write(out);
			}
		}
		DataActionExtractFileTest.process("ext5_tab", dir, "rego_action_type", 17, "rego_excel_tab", "Data", "rego_add_tab_to_wb", 1);
		// Without an add-tab setting or a tab name, the whole file is replaced.
		DataActionExtractFileTest.process("ext5_notab", dir, "rego_action_type", 17);

		DataProcessor.main(TestDB.commandLine("ext5_tab"));
		DataProcessor.main(TestDB.commandLine("ext5_notab"));

		try (XSSFWorkbook wb = new XSSFWorkbook(dir.resolve("ext5_tab.xlsx").toFile())) {
			assertEquals("Keep Data", wb.getSheetName(0) + " " + wb.getSheetName(1));
			assertEquals("kept", wb.getSheet("Keep").getRow(0).getCell(0).getStringCellValue());
			assertEquals("Bob; Jr.", wb.getSheet("Data").getRow(1).getCell(1).getStringCellValue());
			// Row 5 of the old Data sheet is gone, so the tab is rewritten rather than merged,
			// while Keep and the sheet order stay.
			assertNull(wb.getSheet("Data").getRow(5));
		}
		try (XSSFWorkbook wb = new XSSFWorkbook(dir.resolve("ext5_notab.xlsx").toFile())) {
			assertEquals(1, wb.getNumberOfSheets());
			// The new workbook's only sheet is Sheet1, and without headers row 0 holds the first
			// data row.
			assertEquals("Zoë", wb.getSheet("Sheet1").getRow(0).getCell(1).getStringCellValue());
		}
	}
}
