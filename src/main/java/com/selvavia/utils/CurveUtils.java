package com.selvavia.utils;

import com.niku.xmlserver.blob.FiscalCurve;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.NkSegment;
import com.niku.xmlserver.blob.NkSegmentList;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.blob.PVInputStream;
import com.niku.xmlserver.blob.PVOutputStream;
import com.niku.xmlserver.blob.SQLCurveFactory;
import com.niku.xmlserver.core.NkString;
import com.niku.xmlserver.core.NkTime;
import com.selvavia.db.DBConnection;
import com.selvavia.db.DBPreparedStatement;
import com.selvavia.db.DBResultSet;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * A set of static methods to operate on curves of type NkCurve and FiscalCurve.
 * <p>
 * Methods to go from curve to hex string or vice versa
 * <br>
 * Methods to go from dictionary to hex string or vice versa
 * <br>
 * Methods to go from calendar to hex string or vice versa
 * <p>
 * Method to get the variance curve
 * <br>
 * Method to get the forecast curve
 * <p>
 * Method to Allocate from Estimates
 * <p>
 * Curve type 1 is a Percentage curve, curve type 2 is a Value curve.
 */
public class CurveUtils
{
	// ********************************************************************************
	// General Curve Creation Methods
	// ********************************************************************************

	/**
	 * Creates a NkCurve from a Oracle-style hex string.
	 * 
	 * @param byteString
	 *        the Oracle-style hex string to create the NkCurve from.
	 * @return the created NkCurve or null if none could be created.
	 * @throws DecoderException
	 */
	public static NkCurve hexStringToNkCurve(String byteString) throws DecoderException
	{
		// Null and empty input both give null rather than an empty curve, so callers must check
		// for null.
		if (byteString == null || byteString.length() == 0)
		{
			return null;
		}

		// Return the created curve by unpacking the byte array.
		NkCurve nkCurve = new NkCurve(hexStringToByteArray(byteString));
		return nkCurve;
	}

	/**
	 * Creates a FiscalCurve from a Oracle-style hex string.
	 * 
	 * @param byteString
	 *        the Oracle-style hex string to create the FiscalCurve from.
	 * @return the created FiscalCurve or null if none could be created.
	 * @throws DecoderException
	 */
	public static FiscalCurve hexStringToFiscalCurve(String byteString) throws DecoderException
	{
		if (byteString == null || byteString.length() == 0)
		{
			return null;
		}

		// Return the created curve by unpacking the byte array.
		FiscalCurve fiscalCurve = new FiscalCurve(hexStringToByteArray(byteString));
		return fiscalCurve;
	}

	/**
	 * Creates a PVDictionary from a Oracle-style hex string.
	 * 
	 * @param byteString
	 *        the Oracle-style hex string to create the PVDictionary from.
	 * @return the created PVDictionary or null if none could be created.
	 * @throws DecoderException
	 */
	public static PVDictionary hexStringToPvDictionary(String byteString) throws DecoderException
	{
		if (byteString == null || byteString.length() == 0)
		{
			return null;
		}

		// Return the created dictionary by unpacking the byte array.
		PVDictionary pvDictionary = (PVDictionary) PVInputStream.fromBytes(hexStringToByteArray(byteString));
		return pvDictionary;
	}

	/**
	 * Creates a NkCalendar from a Oracle-style hex string.
	 * 
	 * @param byteString
	 *        the Oracle-style hex string to create the NkCalendar from.
	 * @return the created NkCalendar or null if none could be created.
	 * @throws DecoderException
	 */
	public static NkCalendar hexStringToNkCalendar(String byteString) throws DecoderException
	{
		if (byteString == null || byteString.length() == 0)
		{
			return null;
		}

		// Return the created calendar by unpacking the byte array.
		NkCalendar nkCalendar = (NkCalendar) PVInputStream.fromBytes(hexStringToByteArray(byteString));
		return nkCalendar;
	}

	/**
	 * Create a byte array from an Oracle-style hex string.
	 * 
	 * @param byteString
	 *        the Oracle-style hex string to create the byte array from.
	 * @return the converted byte array.
	 * @throws DecoderException
	 */
	public static byte[] hexStringToByteArray(String byteString) throws DecoderException
	{
		// Empty input gives null, not an empty array. Hex.decodeHex accepts upper or lower case
		// and throws DecoderException on an odd length or a non-hex character.
		if (byteString == null || byteString.length() == 0)
		{
			return null;
		}

		// Decode the hex characters into bytes.
		return Hex.decodeHex(byteString.toCharArray());
	}

	/**
	 * Create an Oracle-style hex string from a byte array.
	 * 
	 * @param byteArray
	 *        the byte array to convert to a hex string.
	 * @return the converted hex string.
	 */
	public static String byteArrayToHexString(byte[] byteArray)
	{
		if (byteArray == null || byteArray.length == 0)
		{
			return null;
		}

		// Output is upper case: bytes 0x0A, 0xFF give "0AFF". An empty array gives null, so an
		// empty value comes back from a round trip through the hex methods as null.
		return Hex.encodeHexString(byteArray).toUpperCase();
	}

	/**
	 * Gets the byte array representation for the specified calendar.
	 * 
	 * @param calendar
	 *        the calendar to translate into a byte array.
	 * @return the byte array representation of the calendar.
	 */
	public static byte[] calendarToByteArray(NkCalendar calendar)
	{
		// Serialize with the 0x07000000 format flag.
		return PVOutputStream.toBytes(calendar, 0x07000000);
	}
	
	/**
	 * Converts the calendar to an Oracle-style hex string.
	 * 
	 * @param calendar
	 *        the calendar to translate into a hex string.
	 * @return the Oracle-style hex string representation of the supplied calendar or null if the calendar is null.
	 */
	public static String calendarToHexString(NkCalendar calendar)
	{
		// Check that we have a valid calendar.
		if (calendar == null)
		{
			return null;
		}
		
		return byteArrayToHexString(calendarToByteArray(calendar));
	}

	
	/**
	 * Converts the curve to an Oracle-style hex string.
	 * 
	 * @param curve
	 *        the curve to translate into a hex string.
	 * @return the Oracle-style hex string representation of the supplied curve or null if the curve is null.
	 */
	public static String curveToHexString(NkCurve curve)
	{
		// Check that we have a valid curve.
		if (curve == null)
		{
			return null;
		}
		
		return byteArrayToHexString(curve.toBytes());
	}

	/**
	 * Gets the byte array representation for the specified dictionary.
	 * 
	 * @param pvDictionary
	 *        the dictionary to translate into a byte array.
	 * @return the byte array representation of the dictionary.
	 */
	public static byte[] pvDictionaryToByteArray(PVDictionary pvDictionary)
	{
		// Uses the same flag as calendarToByteArray. Null is left to the caller, as
		// pvDictionaryToHexString handles it.
		return PVOutputStream.toBytes(pvDictionary, 0x07000000);
	}

	/**
	 * Converts the dictionary to an Oracle-style hex string.
	 * 
	 * @param pvDictionary
	 *        the dictionary to translate into a hex string.
	 * @return the Oracle-style hex string representation of the supplied dictionary or null if the dictionary is null.
	 */
	public static String pvDictionaryToHexString(PVDictionary pvDictionary)
	{
		// Check that we have a valid dictionary.
		if (pvDictionary == null)
		{
			return null;
		}
		
		return byteArrayToHexString(pvDictionaryToByteArray(pvDictionary));
	}
	
	// ********************************************************************************
	// Availability Methods
	// ********************************************************************************

	/**
	 * Calculates the availability based on the supplied curves.
	 * 
	 * @param availCurve
	 *        the availability curve
	 * @param calCurve
	 *        the calendar
	 * @return the default availability multiplied by the calendar's hours per day, or null if a curve is missing.
	 */
	public static Double getAvailability(NkCurve availCurve, NkCalendar calCurve)
	{
		if (availCurve == null || calCurve == null)
		{
			return null;
		}
		else
		{
			// Only the availability default is used; its segments are ignored. Example: a default
			// of 0.5 and 8 hours per day give 4.0.
			return availCurve.getDefault() * calCurve.getHoursPerDay();
		}
	}
	
	/**
	 * Converts the supplied calendar to a value curve holding the calendar's total worktime.
	 * 
	 * @param calendar the segmented calendar to convert.
	 * @return the segmented calendar as a value curve.
	 */
	public static NkCurve calendarToOdfCalendar(NkCalendar calendar)
	{
		// Create the value curve with a default of 0 (no time available).
		NkCurve calcurve = new NkCurve(2, 0.0);
		
		// Add in a segment of the max time frame and set the sum to the total worktime on the calendar.
		double worktime = calendar.diffWorktime(NkTime.MIN_VALUE, NkTime.MAX_VALUE);
		// The single segment spans MIN_VALUE to MAX_VALUE with the calendar attached. A null
		// calendar throws NullPointerException at the diffWorktime call above.
		calcurve.addSegment(NkTime.MIN_VALUE, NkTime.MAX_VALUE, worktime, calendar);
		
		return calcurve;
	}
	
	/**
	 * Converts a value curve to a SQL curve, scaling the values by 3600.
	 * 
	 * @param odfCalCurve a NkCurve created by {@link #calendarToOdfCalendar(NkCalendar)}.
	 * @return a String that is a representation of the SQL Curve.
	 */
	public static String odfCalendarToSqlCurve(NkCurve odfCalCurve)
	{
		// Scale by 3600 to go from seconds to hours.
		return SQLCurveFactory.createSQLCurve(odfCalCurve, 3600.0);
	}
	
	
	/**
	 * Converts a calendar into a SQL curve.
	 * 
	 * @param calendar the calendar to convert.
	 * @return the calendar as a SQL Curve in the form of a String.
	 */
	public static String calendarToSqlCurve(NkCalendar calendar)
	{
		// Convert the supplied calendar to an Odf Calendar.
		NkCurve calCurve = calendarToOdfCalendar(calendar);
		
		// Convert the Odf Calendar to an SQL Curve
		return odfCalendarToSqlCurve(calCurve);		
	}
	
	// ********************************************************************************
	// Time-Phased Variance Methods
	// ********************************************************************************

	/**
	 * Gets the variance curve for a plan and an actual curve.
	 * 
	 * @param planCurve
	 *        the plan curve
	 * @param actualCurve
	 *        the actual curve
	 * @return the plan minus the actual, or an empty curve if both are null.
	 */
	public static FiscalCurve getVarianceCurve(FiscalCurve planCurve, FiscalCurve actualCurve)
	{
		// Inputs are cloned before being changed, so the caller's curves are never modified. When
		// both are null the result is an empty curve, not null.
		FiscalCurve result = new FiscalCurve();

		if (planCurve != null && actualCurve == null)
		{
			// Only have a plan curve, so use a copy of that for the variance.
			result = (FiscalCurve) planCurve.clone();
		}
		else if (planCurve == null && actualCurve != null)
		{
			// Only have a actual curve, so use a copy of that for the variance but the sign needs to be reversed.
			result = (FiscalCurve) actualCurve.clone();
			// Example: actual 4 with no plan gives -4, the same as plan 0 minus actual 4.
			result.scaleRate(-1.0);
		}
		else if (planCurve != null && actualCurve != null)
		{
			// Have both so subtract the actual from the plan.
			result = (FiscalCurve) planCurve.clone();
			// Example: plan 10 and actual 4 give a variance of 6.
			result.subCurve(actualCurve);
		}

		return result;
	}

	/**
	 * Builds the forecast curve: the actual curve up to the start of the current period, followed by the plan curve
	 * from the start of the current period onwards.
	 * 
	 * @param planCurve
	 *        the plan curve
	 * @param actualCurve
	 *        the actual curve
	 * @param currentPeriodStart
	 *        the start of the current period
	 * @return the forecast curve, or null if no current period start is supplied.
	 */
	public static FiscalCurve getForecastCurve(FiscalCurve planCurve, FiscalCurve actualCurve,
			NkTime currentPeriodStart)
	{
		// Only a missing period start gives null; missing curves give an empty curve.
		if (currentPeriodStart == null)
		{
			return null;
		}

		FiscalCurve result = new FiscalCurve();

		if (planCurve != null && actualCurve == null)
		{
			// Only have a plan curve, so keep the plan from the current period onwards.
			result = (FiscalCurve) planCurve.clone();
			result.clipSegment(currentPeriodStart, NkTime.MAX_VALUE);
		}
		else if (planCurve == null && actualCurve != null)
		{
			// Only have a actual curve, so keep the actuals up to the current period.
			result = (FiscalCurve) actualCurve.clone();
			result.clipSegment(NkTime.MIN_VALUE, currentPeriodStart);
		}
		else if (planCurve != null && actualCurve != null)
		{
			// Have both so add the actuals up to the current period to the plan from the current period onwards.
			result = (FiscalCurve) planCurve.clone();
			// Both clips split at currentPeriodStart, so the plan covers that point onwards and
			// the actuals everything before it. Working on clones leaves the inputs unchanged.
			result.clipSegment(currentPeriodStart, NkTime.MAX_VALUE);

			FiscalCurve result2 = (FiscalCurve) actualCurve.clone();
			result2.clipSegment(NkTime.MIN_VALUE, currentPeriodStart);

			result.addCurve(result2);

		}

		return result;
	}

	// ********************************************************************************
	// Percentage Curve Methods
	// ********************************************************************************

	/**
	 * Returns a full curve by taking a NkCurve passed in and adding a segment between the start and finish dates with
	 * the curve's default value, then setting each of the curve's own segments on top of it.
	 * 
	 * @param curve
	 *        the curve to fill out
	 * @param availCurve
	 *        the availability curve
	 * @param calCurve
	 *        the calendar
	 * @param curveStart
	 *        the start of the curve
	 * @param curveFinish
	 *        the finish of the curve
	 * @return the full curve
	 * @throws IllegalArgumentException
	 */
	public static NkCurve getFullCurve(NkCurve curve, NkCurve availCurve, NkCalendar calCurve,
			Date curveStart, Date curveFinish) throws IllegalArgumentException
	{
		// Both dates are converted here, before the null checks of the NkTime overload run.
		return getFullCurve(curve, availCurve, calCurve, new NkTime(curveStart), new NkTime(curveFinish));
	}

	/**
	 * Returns a full curve by taking a NkCurve passed in and adding a segment between the start and finish dates with
	 * the curve's default value, then setting each of the curve's own segments on top of it.
	 * 
	 * @param curve
	 *        the curve to fill out
	 * @param availCurve
	 *        the availability curve
	 * @param calCurve
	 *        the calendar
	 * @param curveStart
	 *        the start of the curve
	 * @param curveFinish
	 *        the finish of the curve
	 * @return the full curve
	 * @throws IllegalArgumentException
	 */
	public static NkCurve getFullCurve(NkCurve curve, NkCurve availCurve, NkCalendar calCurve,
			NkTime curveStart, NkTime curveFinish) throws IllegalArgumentException
	{
		// If no curve exists, return a new empty value curve.
		if (curve == null)
		{
			// A null curve gives an empty value curve whatever type was expected. The other
			// arguments go unchecked in that case.
			return new NkCurve(2);
		}

		// We must have an availability curve.
		if (availCurve == null)
		{
			throw new IllegalArgumentException(
					"The Availability curve cannot be null to concert a Value curve to a Percentage curve");
		}

		// Must have a Calendar Curve
		if (calCurve == null)
		{
			throw new IllegalArgumentException(
					"The Calendar curve cannot be null to concert a Value curve to a Percentage curve");
		}

		// Must have valid curve date ranges.
		if (curveStart == null || curveFinish == null)
		{
			throw new IllegalArgumentException(
					"The Calendar curve cannot be null to concert a Value curve to a Percentage curve");
		}

		// Create a new curve of the same type.
		NkCurve newCurve = new NkCurve(curve.getType());

		// Set the default as zero since necessary default segments will be created.
		newCurve.setDefault(0.0);

		// Set a segment with the maximum calendar time frame and default value.
		newCurve.setSegment(curveStart, curveFinish, curve.getDefault(), calCurve);

		// Iterate over the curve and copy its segments into the new curve.
		for (int i = 0; i < curve.getSegments().size(); i++)
		{
			// The range segment is set before this loop so each of the curve's own segments
			// overwrites the default over its span. Segments outside curveStart to curveFinish are
			// copied too. Type 1 takes the rate and every other type the sum.
			NkSegment segment = curve.getSegments().getSegment(i);

			// Percentage curves use the rate, value curves use the sum.
			newCurve.setSegment(segment.getStart(), segment.getFinish(), curve.getType() == 1 ? segment
					.getRate() : segment.getSum(), segment.getCalendar());
		}

		return newCurve;
	}

	/**
	 * Converts a Percentage curve to a Value curve.
	 * 
	 * @param percentageCurve
	 *        the NkCurve to convert from a Percentage to a Value curve.
	 * @param availCurve
	 *        the NkCurve that the Percentage value will be multiplied by
	 * @param calCurve
	 *        the NkCalendar that is used to get the Worktime segments between two dates.
	 * @param curveStart
	 *        the NkTime date parameter to start the Worktime segments.
	 * @param curveFinish
	 *        the NkTime date parameter to finish the Worktime segments.
	 * @return a NkCurve of the TypeID=2(Value curve) that equals the percentage
	 * @throws IllegalArgumentException
	 */
	public static NkCurve percentageToValueCurve(NkCurve percentageCurve, NkCurve availCurve, NkCalendar calCurve,
			NkTime curveStart, NkTime curveFinish) throws IllegalArgumentException
	{
		// Convert the percentage curve to a Value curve.
		if (percentageCurve == null)
		{
			return new NkCurve(2);
		}
		else if (percentageCurve.getType() == 2)
		{
			// Only type 2 is rejected; any other type is treated as a percentage curve.
			throw new IllegalArgumentException("A Value curve cannot be used to convert a Percentage curve to a Value curve");
		}

		// We must have an availability curve.
		if (availCurve == null)
		{
			throw new IllegalArgumentException(
					"The Availability curve cannot be null to concert a Percentage curve to a Value curve");
		}

		// Must have a Calendar Curve
		if (calCurve == null)
		{
			throw new IllegalArgumentException(
					"The Calendar curve cannot be null to concert a Percentage curve to a Value curve");
		}

		// Create a new curve of the opposite type.
		NkCurve valueCurve = new NkCurve(2);

		// Set the default as zero since necessary default segment will be created.
		valueCurve.setDefault(0.0);

		// Set a segment with the maximum calendar time frame and default value.
		valueCurve.setSegment(
				curveStart,
				curveFinish,
				percentageCurve.getDefault() * availCurve.getDefault() * 
				calCurve.diffWorktime(curveStart, curveFinish),
				calCurve);

		// Iterate over the percentage curve and set segments in the new curve with the available time for each
		// segment.
		for (int i = 0; i < percentageCurve.getSegments().size(); i++)
		{
			// Each segment's value is its rate times the availability default times its own
			// worktime, and it overwrites the range default over its span. Example: rate 0.5,
			// availability 1.0 and worktime 40 give 20. Only the availability default is read,
			// never its segments.
			NkSegment segment = percentageCurve.getSegments().getSegment(i);

			valueCurve.setSegment(
					segment.getStart(),
					segment.getFinish(),
					segment.getRate() * availCurve.getDefault() * calCurve.diffWorktime(segment.getStart(), segment.getFinish()),
					segment.getCalendar());
		}

		return valueCurve;
	}
	
	/**
	 * This method takes a team id as a parameter to gather the required curves and convert the ETC into an allocation
	 * curve on the team.
	 * 
	 * @param dbConn
	 *        a DBConnection
	 * @param teamID
	 *        a team id
	 * @return the number of updated records
	 * @throws SQLException
	 */
	public static int allocateFromEstimates(DBConnection dbConn, long teamID) throws SQLException
	{
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;

		try
		{
			// We will get both the calendar and availability from the team's resource.
			String sql = "SELECT PRJR.PRAVAILCURVE AVAIL_CURVE, C.PRVALUE CAL_CURVE\r\n" +
					"FROM PRTEAM TM\r\n" +
					"JOIN PRJ_RESOURCES PRJR ON TM.PRRESOURCEID = PRJR.PRID\r\n" +
					"JOIN PRCALENDAR C ON PRJR.PRCALENDARID = C.PRID\r\n" +
					"WHERE TM.PRID = ?";

			pSQL = dbConn.prepareStatement(sql);
			pSQL.setParam(1, teamID);
			rs = pSQL.executeQuery();

			// Get the curves.
			if (!rs.next())
			{
				// Because of the inner joins, a team with no resource, or a resource with no
				// calendar, also gives no row, not only a missing team.
				throw new SQLException("Unable to get the Availability or Calendar curve for team ID: " + teamID);
			}
			// Only the first row is used; any further rows are ignored.
			NkCurve availCurve = rs.getCurve("AVAIL_CURVE");
			if (availCurve == null)
			{
				throw new SQLException("Unable to get the Availability curve for team ID: " + teamID);
			}
			NkCalendar calCurve = rs.getCalendar("CAL_CURVE");
			if (calCurve == null)
			{
				throw new SQLException("Unable to get the Calendar curve for team ID: " + teamID);
			}

			// The result set stays open while the allocation runs; it and the statement are closed
			// in the finally block below.
			return allocateFromEstimates(dbConn, teamID, availCurve, calCurve);
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (pSQL != null)
			{
				pSQL.close();
			}
		}
	}

	/**
	 * This method uses the supplied availability and calendar curves to convert the team's ETC into an allocation
	 * curve on the team.
	 * 
	 * @param dbConn
	 *        a DBConnection
	 * @param teamID
	 *        a team id
	 * @param availCurve
	 *        the availability curve
	 * @param calCurve
	 *        the calendar curve
	 * @return the number of updated records
	 * @throws SQLException
	 */
	public static int allocateFromEstimates(DBConnection dbConn, long teamID, NkCurve availCurve, NkCalendar calCurve)
			throws SQLException
	{
		// Make sure we have some curves.
		if (availCurve == null)
		{
			throw new SQLException("The Availability curve is null for team ID: " + teamID);
		}

		if (calCurve == null)
		{
			throw new SQLException("The Calendar curve is null for team ID: " + teamID);
		}

		try
		{
			// Rollup the ETCs across all of the assignments for this team.
			NkCurve rollupCurve = rollupEtcCurves(dbConn, teamID);

			// Get the percentage allocation curve from the summed ETCs and the availability and calendar curves.
			NkCurve pctCurve = valueToPercentageCurve(rollupCurve, availCurve, calCurve);

			// Actually save the curve.
			int numRecords = savePercentageCurve(dbConn, teamID, pctCurve);

			return numRecords;
		}
		catch (SQLException | IllegalArgumentException e)
		{
			// IllegalArgumentException from the conversion is turned into SQLException so callers
			// handle one type. A failure before the save leaves nothing committed, since the only
			// commit is inside savePercentageCurve.
			throw new SQLException("Unable to allocate from estimates. Team ID: " + teamID + ". " + e.getMessage(), e);
		}
	}

	/**
	 * This converts a Value curve of a set of assignments to a Percentage curve. It requires the calendar of the
	 * team's resource and the team's availability. For each segment, the rolled-up value is divided by the available
	 * time (availability multiplied by the calendar worktime) to create the Percentage curve.
	 * 
	 * @param valueCurve
	 *        the new rollup ETC curve
	 * @param availCurve
	 *        the team's resource's availability curve in %
	 * @param calCurve
	 *        the team's resource's calendar
	 * @return the Percentage curve
	 * @throws IllegalArgumentException
	 */
	public static NkCurve valueToPercentageCurve(NkCurve valueCurve, NkCurve availCurve, NkCalendar calCurve)
			throws IllegalArgumentException
	{
		// Convert the Value curve to a percentage curve.
		if (valueCurve == null)
		{
			// A null value curve gives an empty percentage curve rather than an error.
			return new NkCurve(1);
		}
		else if (valueCurve.getType() == 1)
		{
			// Only type 1 is rejected; any other type is read as a value curve.
			throw new IllegalArgumentException("A Percentage curve cannot be used to convert a Value curve to a Percentage curve");
		}

		// We must have an availability curve.
		if (availCurve == null)
		{
			throw new IllegalArgumentException(
					"The Availability curve cannot be null to concert a Value curve to a Percentage curve");
		}

		// Must have a Calendar Curve
		if (calCurve == null)
		{
			throw new IllegalArgumentException(
					"The Calendar curve cannot be null to concert a Value curve to a Percentage curve");
		}

		// Create a new curve.
		NkCurve pctCurve = new NkCurve(1);

		// Set the default as zero (no values are default).
		pctCurve.setDefault(0.0);

		NkSegmentList valueSegmentList = valueCurve.getSegments();

		for (int i = 0; i < valueSegmentList.size(); i++)
		{
			// Get the value segment.
			NkSegment valueSegment = valueSegmentList.getSegment(i);

			// Convert to a percentage so we read the value, get the available time for the period and generate the
			// percentage (zero where no time is available).
			double segmentAvail = availCurve.getDefault() *
					calCurve.diffWorktime(valueSegment.getStart(), valueSegment.getFinish());
			// This is the inverse of percentageToValueCurve: sum divided by availability default
			// times worktime. Example: sum 20, availability 1.0 and worktime 40 give 0.5. Zero
			// available time gives 0 instead of the infinity or NaN a double division would give.
			pctCurve.addSegment(
					valueSegment.getStart(),
					valueSegment.getFinish(),
					segmentAvail == 0 ? 0.0 : valueSegment.getSum() / segmentAvail,
					valueSegment.getCalendar());
		}

		return pctCurve;
	}

	/**
	 * Rolls-up the ETC curves of all assignments of the team. Creates a list of segments for the summed ETC curves.
	 * 
	 * @param dbConn
	 *        a DBConnection
	 * @param teamID
	 *        a unique team ID
	 * @return the summed ETC curve
	 * @throws SQLException
	 */
	public static NkCurve rollupEtcCurves(DBConnection dbConn, long teamID) throws SQLException
	{
		DBPreparedStatement pSQL = null;
		DBResultSet rs = null;

		try
		{
			// Create a new curve to store the sum values.
			NkCurve combinedCurve = new NkCurve(2);

			// Get the PREXTENSION curve for all assignments for this team.
			pSQL = dbConn.prepareStatement("SELECT A.PREXTENSION FROM PRASSIGNMENT A WHERE A.TEAM_ID = ?");
			pSQL.setParam(1, teamID);
			rs = pSQL.executeQuery();

			// Get the curve for each assignment.
			while (rs.next())
			{
				// Get the ETC curve.
				NkCurve estCurve = rs.getCurve("PREXTENSION", DBConnection.CurveType.ESTIMATES);

				// Add to the segments to the combinedCurve.
				NkSegmentList estSegmentList = estCurve.getSegments();

				for (int i = 0; i < estSegmentList.size(); i++)
				{
					NkSegment estSegment = estSegmentList.getSegment(i);
					// Each segment's sum is added with no calendar, so all assignments accumulate
					// into one value curve. With no assignments the result is an empty value
					// curve.
					combinedCurve.addSegment(estSegment.getStart(), estSegment.getFinish(), estSegment.getSum(), null);
				}
			}

			return combinedCurve;
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (pSQL != null)
			{
				pSQL.close();
			}
		}
	}

	/**
	 * Saves the percentage curve in the team's PRALLOCCURVE.
	 * 
	 * @param dbConn
	 *        a DBConnection
	 * @param teamID
	 *        a team id
	 * @param pctCurve
	 *        the percentage curve to save
	 * @return the number of updated records
	 */
	private static int savePercentageCurve(DBConnection dbConn, long teamID, NkCurve pctCurve) throws SQLException
	{
		DBPreparedStatement pSQL = null;

		try
		{
			// Update the allocation curve of the team.
			String sql = "UPDATE PRTEAM SET PRALLOCCURVE = ?\r\n" +
					"WHERE PRID = ?";

			pSQL = dbConn.prepareStatement(sql);
			pSQL.setParam(1, pctCurve);
			pSQL.setParam(2, teamID);

			// Zero when no team row has this ID; the commit still runs.
			int numRecords = pSQL.executeUpdate();
			// This commits everything pending on the caller's connection, not just this update.
			dbConn.commit();

			return numRecords;
		}
		finally
		{
			if (pSQL != null)
			{
				pSQL.close();
			}
		}
	}

	// ********************************************************************************
	// Other
	// ********************************************************************************

	public static void printCurve(NkCurve curve)
	{
		// null resolves to the String overload, since the boolean parameter cannot take null.
		printCurve(curve, null);
	}

	public static void printCurve(NkCurve curve, boolean divideBy3600)
	{
		printCurve(curve, null, divideBy3600);
	}

	public static void printCurve(NkCurve curve, String curveName)
	{
		printCurve(curve, curveName, false);
	}

	public static void printCurve(NkCurve curve, String curveName, boolean divideBy3600)
	{

		if (curveName != null)
		{
			System.out.println("Curve: " + curveName);
		}
		else
		{
			System.out.println("Print Curve");
		}
		// Type 1 is labelled Percentage and every other type Value. A null curve throws
		// NullPointerException here.
		String curveTypeName = curve.getType() == 1 ? "Percentage" : "Value";
		System.out.println("  Curve Type: " + curve.getType() + " (" + curveTypeName + ")");
		System.out.println("  Curve Default: " + curve.getDefault());
		System.out.println("  Curve Sum: " + curve.getSum());
		System.out.println("  Curve Segments: " + curve.getSegments().size());

		if (curve instanceof FiscalCurve)
		{
			System.out.println("  Entity Code: " + curve.getEntityCode());
			System.out.println("  Period Type: " + curve.getFiscalPeriodType());
		}

		NkSegmentList segmentList = curve.getSegments();

		if (segmentList.size() == 0)
		{
			System.out.println("No segments");
		}

		for (int i = 0; i < segmentList.size(); i++)
		{
			NkSegment segment = segmentList.getSegment(i);

			// Only type 2 prints sums; every other type prints rates, so divideBy3600 affects type
			// 2 alone.
			if (curve.getType() == 2)
			{
				double segmentSum = divideBy3600 ? segment.getSum() / 3600.0 : segment.getSum();
				System.out.println("  " + (i + 1) + ") " + segment.getStart() + " - " + segment.getFinish() + " - "
						+ segmentSum);
			}

			else
			{
				System.out.println("  " + (i + 1) + ") " + segment.getStart() + " - " + segment.getFinish() + " - "
						+ segment.getRate());
			}
		}
	}

	public static void printDictionary(PVDictionary dictionary)
	{
		boolean isFirst = true;

		// Keys must be NkString and values NkCurve, or the casts throw ClassCastException. A blank
		// line separates curves, with none before the first.
		for (Object curveKeyObject : dictionary.keySet())
		{
			if (!isFirst)
			{
				System.out.println();
			}
			isFirst = false;

			NkString curveKey = (NkString) curveKeyObject;

			printCurve((NkCurve) dictionary.get(curveKey), curveKey.stringValue());
		}
	}
}
