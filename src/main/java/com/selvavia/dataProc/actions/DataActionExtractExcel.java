package com.selvavia.dataProc.actions;

import com.selvavia.dataProc.DataProcessor;
import com.selvavia.dataProc.DataProcessorException;
import com.selvavia.db.DBResultSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DataActionExtractExcel extends DataActionExtractFile
{
    //Number of rows written between flushes of the xlsx buffer.
    private static final int bufferFlushSize = 500;

    //Mime type for xlsx files.
    private final static String fileMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    //The Excel tab name.
    private String excelTab;

    //Default tab name.
    private static String defaultTabName = "Sheet1";

    protected DataActionExtractExcel (
        DataProcessor dataProcessor, DBResultSet rs)
        throws SQLException, DataProcessorException
    {
        super (dataProcessor, rs);

        setExcelTab (rs.getString ("EXCEL_TAB"));
        setFileExtension (".xlsx");

        validateRequiredFields (rs);
    }

    protected int writeFile(
        File fileDir, File file, File tempFile, char[] fileSeparatorChars,
        DBResultSet rs, boolean rsNext, int colCount)
        throws IOException, DataProcessorException, SQLException, EncryptedDocumentException, InvalidFormatException
    {
        SXSSFWorkbook wb = null;
        FileOutputStream fos = null;
        int numRecords = 0;

        try
        {
            //First check if the file exists and we need to add a tab.
            if (file.exists () && getAddTabToWB ())
            {
                try
                {
                    //Initialize workbook on existing file.
                    wb = new SXSSFWorkbook (new XSSFWorkbook (file));
                }

                catch (FileNotFoundException fnfe)
                {
                    //The file is already open in another process.
                    throw new DataProcessorException (
                        "The file is already open and cannot be written to. File: " + 
                        file.getAbsolutePath ());
                }

                //See if the tab already exists in the file.
                int tabIndex = wb.getSheetIndex (getExcelTab ());

                //If it does exist, then remove it.
                if (tabIndex >= 0)
                    wb.removeSheetAt (tabIndex);
            }

            else
                //Initialize workbook on new file.
                wb = new SXSSFWorkbook ();

            //Add the tab.
            SXSSFSheet ws = wb.createSheet (getExcelTab ());

            //Keep track of the row count.
            int r = 0;

            //Write the header row.
            r += writeFileHeader(ws, r, rs, colCount);
    
            //Write the select statement data.
            numRecords += writeFileData (ws, r, rs, rsNext, colCount);
    
            //Write the file.
            fos = new FileOutputStream  (tempFile);
            wb.write (fos);

            return numRecords;
        }

        finally
        {
            if (fos != null)
                fos.close ();

            if (wb != null)
                wb.close ();
        }
    }

    private int writeFileData(
        SXSSFSheet ws, int r, DBResultSet rs, boolean rsNext, int colCount)
        throws IOException, SQLException
    {
        //Tally rows written.
        int numRecords = 0;
        CellStyle dateStyle = ws.getWorkbook ().createCellStyle ();
        dateStyle.setDataFormat ((short) 22);

        //Write each select statement row.
        while (rsNext)
		{
            //Add a new row.
            SXSSFRow row = ws.createRow (r);

            //Process each column.
            for (int i = 1; i <= colCount; i++) // cols
            {
                if (rs.getObject (i) != null)
                {
                    int type = rs.getMetaData ().getColumnType (i);
                    Cell cell = row.createCell (i - 1);

                    //See which data type the column belongs to.
                    switch (type)
                    {
                        case Types.BIGINT:
                        case Types.DECIMAL:
                        case Types.DOUBLE:
                        case Types.FLOAT:
                        case Types.INTEGER:
                        case Types.NUMERIC:
                        case Types.REAL:
                        case Types.SMALLINT:
                        case Types.TINYINT:
                            cell.setCellValue (rs.getDouble (i));
                            break;

                        case Types.DATE:
                        case Types.TIME:
                        case Types.TIMESTAMP:
                            cell.setCellValue (rs.getTimestamp (i));
                            cell.setCellStyle (dateStyle);
                            break;

                        default:
                            cell.setCellValue (rs.getString (i));
                    }
                }

            } // for (... col < colCount

            //Move to the next row number.
            r++;

            //Add to the number of records written.
            numRecords++;

            //Need to flush the API cache.
            if (r % bufferFlushSize == 0)
                ws.flushRows ();

            //If we processed a batch then return.
            if (getBatchSize () != 0 && numRecords % getBatchSize () == 0)
                return numRecords;

	    //Get the next row in the result set.
            rsNext = rs.next ();
        }

        //Return the number of records written to the Excel file.
        return numRecords;
    }

    private int writeFileHeader(
        Sheet ws, int r, DBResultSet rs, int colCount)
        throws SQLException, IOException
    {
        //If we need to add headers, add the first row.
        if (getIncludeHeaders ())
        {
            //Add a new row.
            Row row = ws.createRow (r);

            //Process each column.
            for (int i = 1; i <= colCount; i++)
            {
		String value = rs.getMetaData ().getColumnLabel (i);

		if (value != null)
		{
                    Cell cell = row.createCell (i - 1);
                    cell.setCellValue (value);
                }
            }

            return 1;
        }

        else
            return 0; //No headers.
    }

    protected void validateRequiredFields (DBResultSet rs)
        throws DataProcessorException, SQLException
    {
        //Make sure we have a path for the export file.
        if (getFilePath () == null)
        {
            throw new DataProcessorException (
                "A " + getActionType() + " action (" + getName () +
                ") cannot be instantiated without a file path.");
        }

        if (getFilePath () == null ||
            getFileName () == null ||
            rs.getBigDecimal ("EXTRACT_FILE_EXISTS") == null ||
            rs.getBigDecimal ("ZERO_EXTRACTS") == null)
        {
            throw new DataProcessorException (
                "A " + getActionType() + " action (" + getName () +
                ") cannot be instantiated without values in all required File " +
                "fields.");
        }
    }

    public String getExcelTab ()
    {
        if (excelTab == null || excelTab.length () == 0)
            return defaultTabName;
        else
            return excelTab;
    }

    protected String getFileMimeType ()
    {
        return fileMimeType;
    }

    public int getFileEncryption ()
    {
        return 0; //Default to no encryption.
    }

    private void setExcelTab (String excelTab)
    {
        this.excelTab = excelTab;
    }
}
