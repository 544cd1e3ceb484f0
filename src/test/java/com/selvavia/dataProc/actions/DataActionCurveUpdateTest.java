/*
 * Runs curve update actions through DataProcessor.main and reads back the stored curve, fiscal
 * curve, dictionary or calendar bytes. run inserts a process with one action row per column list,
 * optionally nesting an action under the previous one. segments builds the segment query from
 * literal start, finish and value triples whose columns S, F and V match run's default segment
 * field names. team creates a resource, an optional 8 h calendar and a team row, which teamSelect
 * reads back as ALLOC, AVAIL and CAL for the allocation cases. The last test runs each failing
 * case as its own process and checks the result description.
 */
package com.selvavia.dataProc.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.niku.xmlserver.blob.FiscalCurve;
import com.niku.xmlserver.blob.NkCalendar;
import com.niku.xmlserver.blob.NkCurve;
import com.niku.xmlserver.blob.PVDictionary;
import com.niku.xmlserver.blob.PVInputStream;
import com.niku.xmlserver.core.NkDate;
import com.niku.xmlserver.core.NkString;
import com.niku.xmlserver.core.NkTime;
import com.selvavia.TestDB;
import com.selvavia.dataProc.DataProcessor;
import com.selvavia.utils.CurveUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Curve Update actions (type 20) run from the command line on PRTEAM, PRASSIGNMENT and test tables. Weeks run Monday
 * to Saturday 00:00 (5 work days of 8 h = 144000 work seconds); value curves hold work seconds.
 */
public class DataActionCurveUpdateTest {

	/**
	 * The LEFT JOIN keeps teams whose resource has no calendar, leaving CAL null. Callers append
	 * the team ID to finish the WHERE clause.
	 */
	private static final String teamSelect = "SELECT TM.PRALLOCCURVE ALLOC, R.PRAVAILCURVE AVAIL, C.PRVALUE CAL FROM PRTEAM TM "
			+ "JOIN PRJ_RESOURCES R ON R.PRID = TM.PRRESOURCEID LEFT JOIN PRCALENDAR C ON C.PRID = R.PRCALENDARID WHERE TM.PRID = ";

	/**
	 * Midnight of the given yyyy-mm-dd day as a curve time.
	 */
	static NkTime t(String day) {
		return new NkTime(Timestamp.valueOf(day + " 00:00:00"));
	}

	/** @return the segment query: one row per start, finish, value */
	static String segments(String... rows) {
		List<String> selects = new ArrayList<>();
		// Reads the rows three at a time, so their count must be a multiple of three.
		// segments("2024-01-08", "2024-01-13", "0.5") gives SELECT TIMESTAMP '2024-01-08' S,
		// TIMESTAMP '2024-01-13' F, CAST(0.5 AS NUMERIC) V. Further triples are joined by UNION
		// ALL.
		for (int i = 0; i < rows.length; i += 3)
			selects.add("SELECT TIMESTAMP '" + rows[i] + "' S, TIMESTAMP '" + rows[i + 1] + "' F, CAST(" + rows[i + 2] + " AS NUMERIC) V");
		return String.join(" UNION ALL ", selects);
	}

	/** Inserts a process with one action per column list (nested under the previous one if it has "nested") and runs it. */
	static long run(String code, Object[]... actions) throws Exception {
		long processID = TestDB.insert("odf_ca_rego_data_processor", "CODE", code, "NAME", code, "rego_debug_level", 1);
		// Holds the ID of the last inserted action, which the next action takes as
		// rego_parent_action when marked nested.
		Long parentID = null;
		for (int i = 0; i < actions.length; i++) {
			// Defaults for every action: type 20, sort order by position, commit, and segment
			// fields S, F and V. The LinkedHashMap copy is needed because Map.of is immutable and
			// rejects the null values that some cases put.
			Map<Object, Object> columns = new LinkedHashMap<>(Map.of("CODE", code + i, "NAME", code + i, "ODF_PARENT_ID", processID,
					"rego_action_type", 20, "rego_sort_order", i, "rego_is_commit", 1, "rego_segment_start_field", "S",
					"rego_segment_finish_field", "F", "rego_segment_value_field", "V"));
			// The given pairs override the defaults, such as another action type or other segment
			// field names.
			for (int c = 0; c < actions[i].length; c += 2)
				columns.put(actions[i][c], actions[i][c + 1]);
			// The nested marker is not a column, so it is removed and replaced by the previous
			// action's ID.
			if (columns.remove("nested") != null)
				columns.put("rego_parent_action", parentID);
			List<Object> pairs = new ArrayList<>();
			columns.forEach((column, value) -> pairs.addAll(Arrays.asList(column, value)));
			parentID = TestDB.insert("odf_ca_rego_data_action", pairs.toArray());
		}
		DataProcessor.main(TestDB.commandLine(code));
		return processID;
	}

	/** @return a team whose resource has the availability and an 8 h calendar (or none) */
	static long team(double availability, NkCurve alloc, boolean withCalendar) throws Exception {
		// The calendar row is stored only when asked for. Without it PRCALENDARID stays null, and
		// teamSelect's LEFT JOIN then yields a null CAL.
		Long calendarID = withCalendar ? TestDB.insertWithKey("PRCALENDAR", "PRID", "PRNAME", "cal", "PRVALUE", CurveUtils.calendarToByteArray(new NkCalendar(8))) : null;
		long resourceID = TestDB.insertWithKey("PRJ_RESOURCES", "PRID", "PRCALENDARID", calendarID, "PRAVAILCURVE", new NkCurve(1, availability).toBytes());
		// A null allocation curve leaves PRALLOCCURVE null, so the action has no old segments to
		// keep.
		return TestDB.insertWithKey("PRTEAM", "PRID", "PRRESOURCEID", resourceID, "PRPROJECTID", 1, "PRALLOCCURVE", alloc == null ? null : alloc.toBytes());
	}

	static Object[] alloc(long teamID, int metric, String segmentQuery, int complete, String curveDefault) {
		// metric goes to rego_alloc_metric, complete to rego_segment_is_complete and curveDefault
		// to rego_curve_default. The update writes the result through ${ALLOC}, named after the
		// column teamSelect returns.
		return new Object[] { "rego_curve_type", "alloc", "rego_alloc_metric", metric, "rego_curve_field", "ALLOC", "rego_avail_curve_fld", "AVAIL",
				"rego_cal_curve_fld", "CAL", "rego_curve_default", curveDefault, "rego_segment_is_complete", complete,
				"rego_sql_query_optional", teamSelect + teamID, "rego_seg_sel_sql2", segmentQuery,
				"rego_curve_upd_sql2", "UPDATE PRTEAM SET PRALLOCCURVE = ${ALLOC} WHERE PRID = " + teamID };
	}

	static NkCurve allocCurve(long teamID) throws Exception {
		return new NkCurve((byte[]) TestDB.value("SELECT PRALLOCCURVE FROM PRTEAM WHERE PRID = ?", teamID));
	}

	static List<Double> rates(NkCurve curve) {
		List<Double> rates = new ArrayList<>();
		for (int i = 0; i < curve.getSegments().size(); i++)
			rates.add(curve.getSegments().getSegment(i).getRate());
		return rates;
	}

	@Test
	public void allocCurvePerMetric() throws Exception {
		NkCurve old = new NkCurve(1, 1.0);
		old.setSegment(t("2024-01-01"), t("2024-01-06"), 0.2, null);
		old.setSegment(t("2024-01-15"), t("2024-01-20"), 0.3, null);
		long percent = team(1.0, old, false), hours = team(1.0, old, true), fte = team(0.5, null, true), onlyDefault = team(1.0, old, false);
		run("cu_alloc", // 50 % over the old segments; 20 h (in work seconds) of a 40 h week; 0.5 FTE = all of a half-time resource; a default only
				alloc(percent, 1, segments("2024-01-08", "2024-01-13", "0.5"), 0, "0.8"),
				alloc(hours, 2, segments("2024-01-08", "2024-01-13", "72000"), 1, null),
				alloc(fte, 3, segments("2024-01-08", "2024-01-13", "0.5"), 1, null),
				alloc(onlyDefault, 1, null, 0, "0.6"));

		// Percent, not complete: the new 0.5 week of 8 January sits between the kept old weeks,
		// giving rates 0.2, 0.5 and 0.3, and the default becomes 0.8.
		NkCurve curve = allocCurve(percent);
		assertEquals(0.8, curve.getDefault());
		assertEquals(List.of(0.2, 0.5, 0.3), rates(curve));
		// Hours, complete: the old segments are dropped. 72000 work seconds in a 144000-second
		// week is rate 0.5, and the sum stays 72000.
		curve = allocCurve(hours);
		assertEquals(List.of(0.5), rates(curve));
		assertEquals(72000, curve.getSum(), 1e-6);
		// FTE: 0.5 FTE of a resource with availability 0.5 is all of it, so the rate is 1.0.
		assertEquals(List.of(1.0), rates(allocCurve(fte)));
		// No segment query: only the default changes, to 0.6, and the old segments stay.
		curve = allocCurve(onlyDefault);
		assertEquals(0.6, curve.getDefault());
		assertEquals(List.of(0.2, 0.3), rates(curve));
	}

	@Test
	public void fiscalCurveIsCreatedForEntityAndPeriod() throws Exception {
		TestDB.execute("CREATE TABLE cu_fiscal (ID NUMERIC PRIMARY KEY, COST BYTEA, COST_TOTAL NUMERIC)");
		long id = TestDB.insert("cu_fiscal");
		// The entity comes through ${ENTITY} from the ENTITY column of the optional query, and
		// ${COST_SUM} receives the new curve's total.
		run("cu_fiscal", new Object[] { "rego_curve_type", "fiscal", "rego_curve_field", "COST", "rego_fiscal_curve_entity", "${ENTITY}",
				"rego_fiscal_curve_period", "monthly", "rego_sql_query_optional", "SELECT COST, 'CORP' ENTITY FROM cu_fiscal WHERE ID = " + id,
				"rego_seg_sel_sql2", segments("2024-01-01", "2024-02-01", "100", "2024-02-01", "2024-03-01", "200"),
				"rego_curve_upd_sql2", "UPDATE cu_fiscal SET COST = ${COST}, COST_TOTAL = ${COST_SUM} WHERE ID = " + id });

		FiscalCurve curve = new FiscalCurve((byte[]) TestDB.value("SELECT COST FROM cu_fiscal WHERE ID = ?", id));
		// With no old curve, one is built for entity CORP with the period in upper case, and 100 +
		// 200 gives COST_TOTAL 300.
		assertEquals("CORP", curve.getEntityCode());
		assertEquals("MONTHLY", curve.getFiscalPeriodType());
		assertEquals(2, curve.getSegments().size());
		assertEquals(200, curve.getSegments().getSegment(1).getSum(), 1e-6);
		assertEquals(300, ((Number) TestDB.value("SELECT COST_TOTAL FROM cu_fiscal WHERE ID = ?", id)).doubleValue(), 1e-6);
	}

	@Test
	public void generalCurvesNestedUnderQuery() throws Exception {
		TestDB.execute("CREATE TABLE cu_general (ID NUMERIC PRIMARY KEY, CODE VARCHAR(30), CURVE BYTEA, CURVE_TOTAL NUMERIC);"
				+ "CREATE TABLE cu_general_seg (ROW_ID NUMERIC, S TIMESTAMP, F TIMESTAMP, V NUMERIC)");
		NkCurve old = new NkCurve(2);
		// Old curve: 50 over 1 to 11 January, whose 8 work days are Monday 1 to Friday 5 and
		// Monday 8 to Wednesday 10.
		old.setSegment(t("2024-01-01"), t("2024-01-11"), 50, null);
		long first = TestDB.insert("cu_general", "CODE", "cu_gen", "CURVE", old.toBytes()), second = TestDB.insert("cu_general", "CODE", "cu_gen");
		// The first row's new segment, 6 to 16 January, overlaps the old one. The second row has
		// no old curve and gets a single value of 7.
		TestDB.execute("INSERT INTO cu_general_seg VALUES (" + first + ", '2024-01-06', '2024-01-16', 20), (" + second + ", '2024-02-01', '2024-02-02', 7)");
		// The first action is a query over both rows, and the nested curve action runs under it.
		// ${id} is filled with each row's ID.
		run("cu_general", new Object[] { "rego_action_type", 6, "rego_sql_text", "SELECT ID, CURVE FROM cu_general WHERE CODE = 'cu_gen'" },
				new Object[] { "nested", true, "rego_curve_type", "general", "rego_curve_field", "CURVE",
						"rego_seg_sel_sql2", "SELECT S, F, V FROM cu_general_seg WHERE ROW_ID = ${id}",
						"rego_curve_upd_sql2", "UPDATE cu_general SET CURVE = ${CURVE}, CURVE_TOTAL = ${CURVE_SUM} WHERE ID = ${id}" });

		NkCurve curve = new NkCurve((byte[]) TestDB.value("SELECT CURVE FROM cu_general WHERE ID = ?", first));
		assertEquals(2, curve.getSegments().size());
		assertEquals(50 * 5 / 8.0 + 20, curve.getSum(), 1e-6); // 5 of the 8 work days of the old segment (standard calendar) are kept
		// CURVE_TOTAL equals that sum, 31.25 + 20.
		assertEquals(51.25, ((Number) TestDB.value("SELECT CURVE_TOTAL FROM cu_general WHERE ID = ?", first)).doubleValue(), 1e-6);
		assertEquals(7, ((Number) TestDB.value("SELECT CURVE_TOTAL FROM cu_general WHERE ID = ?", second)).doubleValue(), 1e-6);
	}

	@Test
	public void dictionaryCurveKeepsOtherCurves() throws Exception {
		NkCalendar calendar = new NkCalendar(8);
		NkCurve etc = new NkCurve(2), actuals = new NkCurve(2);
		// Segments are set through the 8 h calendar, so values are work seconds: 8 h in the week
		// of 1 January and 16 h in the week of 15 January.
		etc.setSegment(t("2024-01-01"), t("2024-01-06"), 8 * 3600, calendar);
		etc.setSegment(t("2024-01-15"), t("2024-01-20"), 16 * 3600, calendar);
		actuals.setSegment(t("2023-12-25"), t("2023-12-30"), 4 * 3600, calendar);
		PVDictionary dictionary = new PVDictionary();
		dictionary.put(new NkString("prEstCurve"), etc);
		dictionary.put(new NkString("prActCurve"), actuals);
		long teamID = team(1.0, null, true);
		// PREXTENSION holds both curves in one dictionary under the keys prEstCurve and
		// prActCurve.
		long id = TestDB.insertWithKey("PRASSIGNMENT", "PRID", "PRTASKID", 1, "TEAM_ID", teamID, "PREXTENSION", CurveUtils.pvDictionaryToByteArray(dictionary));
		// rego_curve_type names the dictionary key to update, so only prEstCurve should change.
		run("cu_dictionary", new Object[] { "rego_curve_type", "prEstCurve", "rego_curve_field", "PREXTENSION", "rego_cal_curve_fld", "CAL",
				"rego_sql_query_optional", "SELECT A.PREXTENSION, C.PRVALUE CAL FROM PRASSIGNMENT A JOIN PRTEAM TM ON TM.PRID = A.TEAM_ID "
						+ "JOIN PRJ_RESOURCES R ON R.PRID = TM.PRRESOURCEID JOIN PRCALENDAR C ON C.PRID = R.PRCALENDARID WHERE A.PRID = " + id,
				"rego_seg_sel_sql2", segments("2024-01-08", "2024-01-13", "144000"),
				"rego_curve_upd_sql2", "UPDATE PRASSIGNMENT SET PREXTENSION = ${PREXTENSION}, PRESTSUM = ${PREXTENSION_SUM} WHERE PRID = " + id });

		dictionary = (PVDictionary) PVInputStream.fromBytes((byte[]) TestDB.value("SELECT PREXTENSION FROM PRASSIGNMENT WHERE PRID = ?", id));
		etc = (NkCurve) dictionary.get(new NkString("prEstCurve"));
		// 144000 work seconds fill the week of 8 January. Against a 40 h week the rates are 8/40 =
		// 0.2, 1.0 and 16/40 = 0.4, and the sum is 8 + 40 + 16 = 64 h, also written to PRESTSUM.
		assertEquals(List.of(0.2, 1.0, 0.4), rates(etc));
		assertEquals(64 * 3600, etc.getSum(), 1e-6);
		// prActCurve is written back unchanged, at 4 h.
		assertEquals(4 * 3600, ((NkCurve) dictionary.get(new NkString("prActCurve"))).getSum(), 1e-6);
		assertEquals(64 * 3600, ((Number) TestDB.value("SELECT PRESTSUM FROM PRASSIGNMENT WHERE PRID = ?", id)).doubleValue(), 1e-6);
	}

	@Test
	public void calResetDayToBase() throws Exception {
		TestDB.execute("CREATE TABLE cu_calendar (ID NUMERIC PRIMARY KEY, CAL BYTEA, CAL_ODF BYTEA, CAL_SQL TEXT)");
		NkCalendar calendar = new NkCalendar(8);
		// Day exceptions: 8 January, inside the reset range, is set to 0 h; 5 February, outside
		// it, is set to 4 h.
		calendar.setDayHours(new NkDate(java.sql.Date.valueOf("2024-01-08"), false), 0);
		calendar.setDayHours(new NkDate(java.sql.Date.valueOf("2024-02-05"), false), 4);
		long id = TestDB.insert("cu_calendar", "CAL", CurveUtils.calendarToByteArray(calendar));
		// The reset's start and finish come from the RESET_START and RESET_FINISH text columns of
		// the query.
		run("cu_calendar", new Object[] { "rego_curve_type", "calResetDayToBase", "rego_cal_curve_fld", "CAL",
				"rego_segment_start_field", "RESET_START", "rego_segment_finish_field", "RESET_FINISH",
				"rego_sql_query_optional", "SELECT CAL, '2024-01-01T00:00:00' RESET_START, '2024-01-31T00:00:00' RESET_FINISH FROM cu_calendar WHERE ID = " + id,
				"rego_curve_upd_sql2", "UPDATE cu_calendar SET CAL = ${CAL}, CAL_ODF = ${CAL_ODF}, CAL_SQL = ${CAL_SQL} WHERE ID = " + id });

		calendar = (NkCalendar) PVInputStream.fromBytes((byte[]) TestDB.value("SELECT CAL FROM cu_calendar WHERE ID = ?", id));
		// 8 January is back to 8 h, so its week has 40 h. 5 February keeps its 4 h, so its week
		// has 36 h.
		assertEquals(40 * 3600, calendar.diffWorktime(t("2024-01-08"), t("2024-01-13")));
		assertEquals(36 * 3600, calendar.diffWorktime(t("2024-02-05"), t("2024-02-10")));
		// Total work hours over the calendar's full range. CAL_ODF must hold the same total as
		// work seconds, and CAL_SQL one line of start|finish|hours.
		double hours = calendar.diffWorktime(NkTime.MIN_VALUE, NkTime.MAX_VALUE) / 3600;
		assertEquals(hours * 3600, new NkCurve((byte[]) TestDB.value("SELECT CAL_ODF FROM cu_calendar WHERE ID = ?", id)).getSum(), 1e-3);
		assertEquals(NkTime.MIN_VALUE + "|" + NkTime.MAX_VALUE + "|" + hours + "\n", TestDB.value("SELECT CAL_SQL FROM cu_calendar WHERE ID = ?", id));
	}

	/** @return the result description of a process that has one failing action */
	static String error(String code, Object[] action) throws Exception {
		// The process ID returned by run selects the description that the failed action left on
		// the process.
		return (String) TestDB.value("SELECT rego_result_desc FROM odf_ca_rego_data_processor WHERE ID = ?", run(code, new Object[][] { action }));
	}

	@Test
	public void curveRulesAndErrors() throws Exception {
		// One team lacks a calendar for the missing-calendar case, and the other has one, so each
		// remaining case fails only on its own point.
		long noCalendar = team(1.0, null, false), withCalendar = team(1.0, null, true);
		String week = segments("2024-01-08", "2024-01-13", "0.5");
		// A fiscal query with no old curve and an empty entity text.
		String fiscal = "SELECT CAST(NULL AS BYTEA) COST, '' ENTITY";
		Object[][] cases = {
				{ "The segment start field is not a date: text", alloc(withCalendar, 1, week.replace("TIMESTAMP '2024-01-08'", "'2024-01-08'"), 0, null) },
				{ "The segment value field is not numeric: int4", alloc(withCalendar, 1, week.replace("AS NUMERIC", "AS INTEGER"), 0, null) },
				{ "The Calendar Curve Field is not found in the result set: CAL", alloc(noCalendar, 2, week, 0, null) },
				{ "The Curve Field is not found in the result set: PRALLOCCURVE", new Object[] { "rego_curve_type", "general", "rego_curve_field", "PRALLOCCURVE",
						"rego_sql_query_optional", "SELECT 1 ONE", "rego_curve_upd_sql2", "UPDATE PRTEAM SET PRALLOCCURVE = NULL WHERE PRID = -1" } },
				{ "An Entity Code is required to create a new Fiscal Curve", new Object[] { "rego_curve_type", "fiscal", "rego_curve_field", "COST",
						"rego_fiscal_curve_entity", "${ENTITY}", "rego_sql_query_optional", fiscal, "rego_curve_upd_sql2", "UPDATE PRTEAM SET HARD_CURVE = ${COST} WHERE PRID = -1" } },
				{ "Illegal Fiscal Period Type: DAILY", new Object[] { "rego_curve_type", "fiscal", "rego_curve_field", "COST", "rego_fiscal_curve_entity", "CORP",
						"rego_fiscal_curve_period", "daily", "rego_sql_query_optional", fiscal, "rego_curve_upd_sql2", "UPDATE PRTEAM SET HARD_CURVE = ${COST} WHERE PRID = -1" } },
				{ "A curve update must be nested under a Data Provider action or provide a SQL Query", new Object[] { "rego_curve_type", "general",
						"rego_curve_field", "C", "rego_curve_upd_sql2", "UPDATE PRTEAM SET HARD_CURVE = ${C} WHERE PRID = -1" } } };
		// Each case runs as its own process, cu_err0, cu_err1 and so on, and the description need
		// only contain the expected message. The INTEGER cast is reported by its database type
		// name, int4.
		for (int i = 0; i < cases.length; i++) {
			String description = error("cu_err" + i, (Object[]) cases[i][1]);
			assertTrue(description != null && description.contains((String) cases[i][0]), description);
		}
	}
}
