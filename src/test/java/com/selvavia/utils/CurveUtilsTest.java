/*
 * Builds curves, calendars and PRTEAM/PRASSIGNMENT rows with small helpers, then checks
 * CurveUtils' conversions between percentage and work-second curves, its variance and forecast
 * sums, its allocation of a team from assignment estimates, and its hex and byte round trips
 * through PostgreSQL. Every date is a 2024 midnight from t(), and etc() lays hours into whole
 * weeks, so each expected rate can be worked out by hand. Database tests insert their own team,
 * resource and calendar rows, all on project 1 and task 1.
 */
package com.selvavia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.xmlserver.blob.FiscalCurve;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.core.NkString;
import com.niku.xmlserver.core.NkTime;
import com.selvavia.TestDB;
import com.selvavia.db.DBConnection;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.junit.jupiter.api.Test;

/**
 * CurveUtils called as a GEL script calls it. Weeks run Monday to Saturday 00:00 (5 work days of 8 h = 144000 work
 * seconds); value curves hold work seconds.
 */
public class CurveUtilsTest {

	/**
	 * The one 8-hour calendar shared by every helper and test that needs one.
	 */
	private static final NkCalendar calendar = new NkCalendar(8);

	static NkTime t(String day) {
		return new NkTime(Timestamp.valueOf(day + " 00:00:00"));
	}

	static List<Double> rates(NkCurve curve) {
		// Collects the rate of each segment in order.
		List<Double> rates = new ArrayList<>();
		for (int i = 0; i < curve.getSegments().size(); i++)
			rates.add(curve.getSegments().getSegment(i).getRate());
		return rates;
	}

	/** @return a team whose resource has the availability (or none) and an 8 h calendar (or none) */
	static long team(Double availability, boolean withCalendar) throws SQLException {
		// The calendar is stored as the bytes calendarToByteArray gives; without one, PRCALENDARID
		// stays null.
		Long calendarID = withCalendar ? TestDB.insertWithKey("PRCALENDAR", "PRID", "PRNAME", "cal", "PRVALUE", CurveUtils.calendarToByteArray(calendar)) : null;
		// Availability is a type 1 curve with the given constant rate; null leaves PRAVAILCURVE
		// empty.
		long resourceID = TestDB.insertWithKey("PRJ_RESOURCES", "PRID", "PRCALENDARID", calendarID, "PRAVAILCURVE",
				availability == null ? null : new NkCurve(1, availability).toBytes());
		return TestDB.insertWithKey("PRTEAM", "PRID", "PRRESOURCEID", resourceID, "PRPROJECTID", 1);
	}

	/** Adds an assignment to the team whose PREXTENSION holds the curves under the names (none: no PREXTENSION) */
	static void assignment(long teamID, Object... namesAndCurves) throws SQLException {
		PVDictionary dictionary = new PVDictionary();
		// Arguments come in pairs: a name, then the curve stored under it.
		for (int i = 0; i < namesAndCurves.length; i += 2)
			dictionary.put(new NkString((String) namesAndCurves[i]), namesAndCurves[i + 1]);
		TestDB.insertWithKey("PRASSIGNMENT", "PRID", "PRTASKID", 1, "TEAM_ID", teamID, "PREXTENSION", namesAndCurves.length == 0 ? null : CurveUtils.pvDictionaryToByteArray(dictionary));
	}

	static NkCurve etc(double... weekHours) {
		// Type 2 curve with one segment per argument: week i runs from January 8+7i to 13+7i,
		// Monday to Saturday midnight, holding weekHours[i] × 3600 work seconds, so etc(10, 10)
		// fills January 8–13 and 15–20 with 36000 each. Timestamp.valueOf accepts single-digit
		// days such as "2024-01-8".
		NkCurve curve = new NkCurve(2);
		for (int i = 0; i < weekHours.length; i++)
			curve.setSegment(t("2024-01-" + (8 + 7 * i)), t("2024-01-" + (13 + 7 * i)), weekHours[i] * 3600, calendar);
		return curve;
	}

	@Test
	public void allocateFromEstimatesForTeam() throws Exception {
		// Half availability of a 40-hour week leaves 20 available hours per week.
		long teamID = team(0.5, true);
		assignment(teamID, "prEstCurve", etc(20));
		assignment(teamID, "prEstCurve", etc(10, 10), "prActCurve", etc(99));
		assignment(teamID, "prActCurve", etc(40));
		assignment(teamID);
		NkCurve twoWeeks = new NkCurve(2); // over the weekend between them, which has no work time
		twoWeeks.setSegment(t("2024-01-08"), t("2024-01-20"), 60 * 3600, calendar);
		assignment(teamID, "prEstCurve", twoWeeks);

		try (DBConnection dbConn = TestDB.connect()) {
			assertEquals(1, CurveUtils.allocateFromEstimates(dbConn, teamID));
		}

		NkCurve allocation = new NkCurve((byte[]) TestDB.value("SELECT PRALLOCCURVE FROM PRTEAM WHERE PRID = ?", teamID));
		assertEquals(1, allocation.getType());
		// Week one holds 20 + 10 + 30 (half of the 60 h spread) = 60 h over 20 available, so 3.0;
		// week two holds 10 + 30 = 40 h, so 2.0. The actual curves of 99 and 40 h and the
		// assignment without PREXTENSION add nothing.
		assertEquals(List.of(3.0, 2.0), rates(allocation));
	}

	@Test
	public void allocateFromEstimatesWithoutAvailableTime() throws Exception {
		long teamID = team(0.0, true);
		assignment(teamID, "prEstCurve", etc(20));
		try (DBConnection dbConn = TestDB.connect()) {
			assertEquals(1, CurveUtils.allocateFromEstimates(dbConn, teamID));
		}
		// With zero availability the rate comes out 0.0 rather than a quotient.
		assertEquals(List.of(0.0), rates(new NkCurve((byte[]) TestDB.value("SELECT PRALLOCCURVE FROM PRTEAM WHERE PRID = ?", teamID))));
	}

	@Test
	public void percentageValueAndFullCurves() {
		// Both curves start at 0.5, and the percentage then rises to 1.0 for the week of January
		// 15.
		NkCurve percentage = new NkCurve(1, 0.5), availability = new NkCurve(1, 0.5);
		percentage.setSegment(t("2024-01-15"), t("2024-01-20"), 1.0, null);

		NkCurve value = CurveUtils.percentageToValueCurve(percentage, availability, calendar, t("2024-01-08"), t("2024-01-27"));
		// Value is percentage × availability × work time: 0.5×0.5×40 = 10 h, then 1.0×0.5×40 = 20
		// h, then 10 h, 40 h in all; segment 1 is the middle week.
		assertEquals(40 * 3600, value.getSum(), 1e-6);
		assertEquals(20 * 3600, value.getSegments().getSegment(1).getSum(), 1e-6);
		// Converting back yields the original rates, and getFullCurve yields the same three
		// segments.
		assertEquals(List.of(0.5, 1.0, 0.5), rates(CurveUtils.valueToPercentageCurve(value, availability, calendar)));
		assertEquals(List.of(0.5, 1.0, 0.5), rates(CurveUtils.getFullCurve(percentage, availability, calendar, Timestamp.valueOf("2024-01-08 00:00:00"),
				Timestamp.valueOf("2024-01-27 00:00:00"))));
		// 0.5 of an 8-hour day gives 4.0.
		assertEquals(4.0, CurveUtils.getAvailability(availability, calendar));
	}

	@Test
	public void varianceAndForecastCurves() {
		FiscalCurve plan = new FiscalCurve(), actual = new FiscalCurve();
		plan.setSegment(t("2024-01-01"), t("2024-02-01"), 100, null);
		plan.setSegment(t("2024-02-01"), t("2024-03-01"), 200, null);
		plan.setSegment(t("2024-03-01"), t("2024-04-01"), 300, null);
		actual.setSegment(t("2024-01-01"), t("2024-02-01"), 90, null);
		actual.setSegment(t("2024-02-01"), t("2024-03-01"), 50, null);

		// Variance is plan minus actual, 600 − 140 = 460; a missing side counts as zero, and two
		// missing sides give an empty curve.
		assertEquals(460, CurveUtils.getVarianceCurve(plan, actual).getSum(), 1e-6);
		assertEquals(600, CurveUtils.getVarianceCurve(plan, null).getSum(), 1e-6);
		assertEquals(-140, CurveUtils.getVarianceCurve(null, actual).getSum(), 1e-6);
		assertEquals(0, CurveUtils.getVarianceCurve(null, null).getSegments().size());
		// At February 1 the forecast is actual before that date (90) plus plan from it on (200 +
		// 300) = 590; without an actual it is 500, and without a plan 90.
		assertEquals(590, CurveUtils.getForecastCurve(plan, actual, t("2024-02-01")).getSum(), 1e-6);
		assertEquals(500, CurveUtils.getForecastCurve(plan, null, t("2024-02-01")).getSum(), 1e-6);
		assertEquals(90, CurveUtils.getForecastCurve(null, actual, t("2024-02-01")).getSum(), 1e-6);
		// The plan's sum is still 600, so none of the calls above changed it.
		assertEquals(600, plan.getSum(), 1e-6);
	}

	@Test
	public void hexConversionsThroughTheDatabase() throws Exception {
		long teamID = team(1.0, true);
		FiscalCurve curve = new FiscalCurve();
		curve.setEntityCode("CORP");
		curve.setSegment(t("2024-01-08"), t("2024-01-13"), 7, null);
		String hex = CurveUtils.curveToHexString(curve);
		// The hex goes into the bytea through DECODE; ENCODE returns lower-case hex, hence the
		// toUpperCase before comparing.
		TestDB.execute("UPDATE PRTEAM SET HARD_CURVE = DECODE('" + hex + "', 'hex') WHERE PRID = " + teamID);
		String stored = (String) TestDB.value("SELECT ENCODE(HARD_CURVE, 'hex') FROM PRTEAM WHERE PRID = ?", teamID);
		assertEquals(hex, stored.toUpperCase());
		// The entity code survives the round trip, and the same hex also reads as a plain NkCurve.
		assertEquals("CORP", CurveUtils.hexStringToFiscalCurve(stored).getEntityCode());
		assertEquals(7, CurveUtils.hexStringToNkCurve(stored).getSum(), 1e-6);

		// Reads back as upper-case hex the calendar bytes that team() stored.
		String calendarHex = (String) TestDB.value("SELECT UPPER(ENCODE(C.PRVALUE, 'hex')) FROM PRTEAM TM JOIN PRJ_RESOURCES R ON R.PRID = TM.PRRESOURCEID "
				+ "JOIN PRCALENDAR C ON C.PRID = R.PRCALENDARID WHERE TM.PRID = ?", teamID);
		NkCalendar storedCalendar = CurveUtils.hexStringToNkCalendar(calendarHex);
		assertEquals(calendarHex, CurveUtils.calendarToHexString(storedCalendar));
		// calendarToSqlCurve gives one line: MIN|MAX|work hours between them, then a newline.
		assertEquals(NkTime.MIN_VALUE + "|" + NkTime.MAX_VALUE + "|" + storedCalendar.diffWorktime(NkTime.MIN_VALUE, NkTime.MAX_VALUE) / 3600 + "\n",
				CurveUtils.calendarToSqlCurve(storedCalendar));

		PVDictionary dictionary = new PVDictionary();
		dictionary.put(new NkString("cost"), curve);
		// A dictionary holding a curve survives the hex round trip with its sum of 7.
		assertEquals(7, ((NkCurve) CurveUtils.hexStringToPvDictionary(CurveUtils.pvDictionaryToHexString(dictionary)).get(new NkString("cost"))).getSum(), 1e-6);
	}

	@Test
	public void rulesAndErrors() throws Exception {
		// One team whose resource has no calendar, and one whose resource has no availability
		// curve.
		long noCalendar = team(1.0, false), noAvailability = team(null, true);
		try (DBConnection dbConn = TestDB.connect()) {
			assertTrue(assertThrows(SQLException.class, () -> CurveUtils.allocateFromEstimates(dbConn, noCalendar)).getMessage()
					.startsWith("Unable to get the Availability or Calendar curve for team ID"));
			assertTrue(assertThrows(SQLException.class, () -> CurveUtils.allocateFromEstimates(dbConn, noAvailability)).getMessage()
					.startsWith("Unable to get the Availability curve for team ID"));
			// The overload that takes the curves directly still refuses a null calendar.
			assertTrue(assertThrows(SQLException.class, () -> CurveUtils.allocateFromEstimates(dbConn, noAvailability, new NkCurve(1), null)).getMessage()
					.startsWith("The Calendar curve is null"));
		}
		NkCurve percentage = new NkCurve(1), value = new NkCurve(2);
		// Each conversion refuses a curve of the wrong type, and getFullCurve also refuses a null
		// calendar.
		assertThrows(IllegalArgumentException.class, () -> CurveUtils.valueToPercentageCurve(percentage, percentage, calendar));
		assertThrows(IllegalArgumentException.class, () -> CurveUtils.percentageToValueCurve(value, percentage, calendar, t("2024-01-08"), t("2024-01-13")));
		assertThrows(IllegalArgumentException.class, () -> CurveUtils.getFullCurve(percentage, percentage, null, t("2024-01-08"), t("2024-01-13")));
		// Null input gives an empty curve of the target type: 1 for a percentage curve, 2 for a
		// value curve.
		assertEquals(1, CurveUtils.valueToPercentageCurve(null, null, null).getType());
		assertEquals(2, CurveUtils.percentageToValueCurve(null, null, null, null, null).getType());
		assertNull(CurveUtils.getForecastCurve(new FiscalCurve(), null, null));
		assertNull(CurveUtils.getAvailability(null, calendar));
		// Empty input yields null rather than an empty curve.
		assertNull(CurveUtils.hexStringToNkCurve(""));
		assertNull(CurveUtils.byteArrayToHexString(new byte[0]));
		// "ABC" has an odd number of hex digits, which the commons-codec decoder rejects.
		assertThrows(DecoderException.class, () -> CurveUtils.hexStringToNkCalendar("ABC"));
	}
}
