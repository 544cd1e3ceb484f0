/*
 * Reads an Excel workbook with Apache POI and turns each sheet row into a string map that is
 * passed to insertRecord. The File overload opens the workbook and getSheetList picks the sheets
 * to read. Each sheet's rows are then walked from getFirstDataRow up to the last row, or until
 * getLastDataRow is reached. When data starts after row 0, that first row becomes a header map
 * from upper-cased header text to a one-based column number. getRawCellValue turns every cell into
 * text or null, and record keys use the same one-based column numbers as the header map.
 */
package com.selvavia.dataProc.actions;

import com.niku.union.odf.exception.ODFException;
import com.niku.union.security.StringEncrypter;
import com.selvavia.dataProc.DataProcess;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;
import com.selvavia.result.Result;
import com.selvavia.result.Result.ResultStatus;
import com.selvavia.utils.EncryptionException;
import com.selvavia.xml.XmlFileException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.Version;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

public class DataActionImportExcel extends DataActionImportFile {

  /**
   * Used to render date cells and returned as the default date format, so date text produced here
   * matches getDefaultDateFormat.
   */
  public static SimpleDateFormat excelDateFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
  private static String resultName = "Excel Data Import";

  private int excelTabOption;
  private String excelTab;

  /**
   * Both Excel columns are read before validateRequiredFields runs, and the superclass constructor
   * runs first so that the inherited getters used during validation are already populated.
   */
  protected DataActionImportExcel(DataProcessor dataProcessor, DBResultSet rs) throws SQLException,
                                  DataProcessorException, ODFException, EncryptionException, StringEncrypter.EncryptionException,
                                  XmlFileException, IOException {
    super(dataProcessor, rs);

    this.setExcelTabOption(rs.getInt("EXCEL_TAB_OPTION"));
    this.setExcelTab(rs.getString("EXCEL_TAB"));

    this.validateRequiredFields(rs);
  }

  @Override
  protected void consumeFileData(DataProcessor dataProcessor, DataProcess dataProcess, File file, Result fileResult)
                                 throws IOException, SQLException, DataProcessorException, ImportErrorException, ZeroImportException,
                                 TabNotFoundException {

    Workbook wb = null;
    try {
      dataProcessor.println("Apache POI Version: " + Version.getVersion(), 3);
      // The null password and true read-only flag open the file without writing to it, and the
      // finally block below closes the workbook whether or not consumption fails.
      wb = WorkbookFactory.create(file, null, true);
      this.consumeFileData(dataProcessor, dataProcess, file.getName(), wb, fileResult);
    } catch (InvalidFormatException | EncryptedDocumentException e) {
      // Only format and encryption errors are wrapped here; I/O and import exceptions pass through
      // unchanged.
      throw new DataProcessorException("Unable to read excel workbook. " + e.getMessage(), e);
    } finally {
      if (wb != null)
        wb.close();
    }

  }

  protected void consumeFileData(DataProcessor dataProcessor, DataProcess dataProcess, String fileName, Workbook wb, Result fileResult)
                                 throws SQLException, DataProcessorException, ImportErrorException, ZeroImportException,
                                 TabNotFoundException {

    ArrayList<Sheet> sheetList = this.getSheetList(dataProcessor, fileName, wb, fileResult);

    // Sheets are consumed in list order, so an exception on one sheet stops all later sheets.
    for (Sheet sheet : sheetList)
      this.consumeFileRows(dataProcessor, dataProcess, fileName, sheet, fileResult);

  }

  private void consumeFileRows(DataProcessor dataProcessor, DataProcess dataProcess, String fileName, Sheet sheet, Result fileResult)
                               throws SQLException, DataProcessorException, ImportErrorException {

    // r is a zero-based POI row index, and getLastRowNum is zero-based too, so the +1 makes the
    // loop include the last physical row.
    int r = this.getFirstDataRow();
    int maxRow = sheet.getLastRowNum() + 1;

    DataFormatter dataFormatter = new DataFormatter();
    FormulaEvaluator evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
    HashMap<String,String> headerMap = null;

    // The header row is always sheet row 0, whatever the first data row is. For example, "Amount"
    // in column C maps "AMOUNT" to "3", and a repeated header keeps the later column.
    if (r > 0) {
      Row row = sheet.getRow(0);
      if (row != null) {
        headerMap = new HashMap<>();
        for (int c = 0; c < row.getLastCellNum(); c++) {
          Cell cell = row.getCell(c);
          String headerValue = this.getRawCellValue(dataFormatter, evaluator, cell);
          if (headerValue != null) headerMap.put(headerValue.toUpperCase(), String.valueOf(c + 1));
        }
      }
    }

    for (; r < maxRow; r++) {
      try {
        Row row = sheet.getRow(r);
        // Rows missing from the sheet produce no record, but the last-row check below still
        // applies to them.
        if (row != null) {
          // Keys are file_name, file_rnum (one-based, so index 4 gives "5") and "1" to "n" per
          // cell, with null for empty or blank cells.
          HashMap<String,String> recordHash = new HashMap<>();

          recordHash.put("file_name", fileName);
          recordHash.put("file_rnum", String.valueOf(r + 1));

          // getLastCellNum is one past the last cell index (or -1 for an empty row), so this
          // covers every defined cell.
          for (int c = 0; c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            recordHash.put(String.valueOf(c + 1), this.getRawCellValue(dataFormatter, evaluator, cell));
          }

          this.insertRecord(dataProcessor, dataProcess, headerMap, recordHash, fileResult);
        }
      } catch (ImportErrorException e) {

        // A row error marks the file failed; with import-error option 1 the work is rolled back
        // and the sheet aborts, otherwise the loop continues with the next row.
        fileResult.setStatus(ResultStatus.FAILURE);

        if (this.getImportErrorOption() == 1) {
          dataProcessor.rollback();

          throw new ImportErrorException("Data Import Error. File: " + fileName + ". Tab: " + sheet.getSheetName()
                                         + ". Row Number: " + (r + 1) + ". Error: " + e.getMessage());
        }
      } catch (Exception e) {
        // Any other exception aborts the import and carries the tab and one-based row number in
        // its message.
        fileResult.setStatus(ResultStatus.FAILURE);
        throw new DataProcessorException("Data Import exception. File: " + fileName + ". Tab: " + sheet.getSheetName() + ". Row Number: "
                                         + (r + 1) + ". Error: " + e.getMessage(), e);
      }

      // The check runs after row r is handled, so a last data row of 10 stops after index 10,
      // which is sheet row 11.
      if (this.getLastDataRow() != null && r >= this.getLastDataRow().intValue())
        break; // exit at last file row

    }
  }

  /**
   * Formula cells are judged by their evaluated result. Date-formatted numbers use the shared date
   * pattern, while other numbers use NumberToTextConverter, so 3.0 becomes "3" whatever the cell's
   * display format. Text, boolean and error cells go through DataFormatter. A value equal to the
   * null placeholder, ignoring case, becomes null.
   */
  private String getRawCellValue(DataFormatter dataFormatter, FormulaEvaluator evaluator, Cell cell) {

    if (cell == null)
      return null;

    String cellValue = null;
    CellType cellType = cell.getCellTypeEnum();
    // evaluateFormulaCellEnum computes the formula and stores its result in the cell, so the
    // getters below read the computed value.
    if (cellType.equals(CellType.FORMULA))
      cellType = evaluator.evaluateFormulaCellEnum(cell);

    if (cellType.equals(CellType.BLANK))
      return null;

    if (cellType.equals(CellType.NUMERIC)
        && (DateUtil.isCellDateFormatted(cell) || DateUtil.isCellInternalDateFormatted(cell))) {

      Date date = cell.getDateCellValue();
      cellValue = excelDateFormatter.format(date);
    } else if (cellType.equals(CellType.NUMERIC))
      cellValue = NumberToTextConverter.toText(cell.getNumericCellValue());
    else
      cellValue = dataFormatter.formatCellValue(cell, evaluator);

    if (cellValue.equalsIgnoreCase(this.getNullPlaceholder()))
      cellValue = null;

    return cellValue;
  }

  /**
   * Any tab option other than 1 returns every sheet in workbook order. Option 1 returns only the
   * named tab, or the first sheet when no tab is configured.
   */
  private ArrayList<Sheet> getSheetList(DataProcessor dataProcessor, String fileName, Workbook wb, Result fileResult)
                                        throws DataProcessorException, SQLException, ZeroImportException, TabNotFoundException {

    ArrayList<Sheet> sheetList = new ArrayList<>();

    if (this.getExcelTabOption() != 1) {
      for (int i = 0; i < wb.getNumberOfSheets(); i++)
        sheetList.add(wb.getSheetAt(i));
      return sheetList;
    }

    String tabName = (this.getExcelTab() == null) ? wb.getSheetAt(0).getSheetName() : this.getExcelTab();

    Sheet sheet = wb.getSheet(tabName);

    if (sheet == null) {

      String exceptionDescr = "Import action: " + this.getName() + ". File: " + fileName + ". Tab does not exist: " + tabName;

      // With tab-not-found options 2 or 3 a missing tab aborts; otherwise a warning is logged and
      // an empty list is returned, so this file imports nothing.
      if (this.getTabNotFoundOption() == 2 || this.getTabNotFoundOption() == 3) // notify
        throw new TabNotFoundException(exceptionDescr);

      dataProcessor.println("WARN", exceptionDescr, 0);
    } else
      sheetList.add(sheet);

    return sheetList;
  }

  @Override
  protected void validateRequiredFields(DBResultSet rs) throws DataProcessorException, SQLException {

    if (this.getFilePath() == null)
      throw new DataProcessorException("A " + this.getActionType() + " action (" + this.getName()
                                       + ") cannot be instantiated without a file path.");

    // The listed columns are read from the action row, so a missing value in any of them stops
    // construction.
    if (this.getFilePath() == null || this.getFileName() == null || rs.getBigDecimal("FILE_PREFIX_OPTION") == null
        || rs.getBigDecimal("FILES_TO_PROCESS") == null || rs.getBigDecimal("FILE_PROCESSED") == null || rs.getBigDecimal("FILE_FIRST_ROW") == null
        || rs.getBigDecimal("EXCEL_TAB_OPTION") == null || rs.getBigDecimal("IMPORT_ERRORS") == null) {
      throw new DataProcessorException(
                                       "A " + this.getActionType() + " action (" + this.getName() + ") cannot be instantiated without values in all File fields.");
    }

  }

  public int getExcelTabOption() {
    return this.excelTabOption;
  }

  public String getExcelTab() {
    return this.excelTab;
  }

  /**
   * Gets the Result name
   *
   * @return the Result name
   */
  protected String getResultName() {
    return resultName;
  }

  /**
   * Gets the default date format for the action type.
   * <p>
   * This is the default date format to be used when
   * no specific data format is provided.
   *
   * @return The default date format
   */
  @Override
  public String getDefaultDateFormat() {
    return excelDateFormatter.toPattern();
  }

  private void setExcelTabOption(int excelTabOption) {
    this.excelTabOption = excelTabOption;
  }

  private void setExcelTab(String excelTab) {
    this.excelTab = excelTab;
  }

}
