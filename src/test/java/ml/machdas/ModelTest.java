/*
 * Exercises the model and helper classes with JUnit 5: recurrence calculation through
 * Repeat.calcNext, date parsing, comparison and arithmetic, text rendering, task list filtering,
 * change tracking, configuration upgrades and categories. The private helpers build dates and
 * Repeat objects and drive a task completion, and the tests assert the resulting fields. Some
 * tests read the real current date or briefly swap the JVM default time zone, restoring it
 * afterwards.
 */
package ml.machdas;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class ModelTest {
	private static Date d(int day, int month, int year) {
		return Util.createDate(day, month, year);
	}

	/**
	 * The tests pin these bases: 1 is every N days, 2 a weekday every N weeks, 3 a day of month, 4
	 * a day counted back from month end, 5 an nth weekday and 6 a last weekday. The checkNext
	 * cases show that show gives the lead time: from is until minus show days.
	 */
	private static Repeat rep(int base, int value, int interval, Date begin, int show) {
		Repeat r = new Repeat();
		r.setRepeatBase(base);
		r.setValue(value);
		r.setInterval(interval);
		r.setBegin(begin);
		r.setShowForXdays(show);
		return r;
	}

	// wie Machdas.guiTaskCompleted
	private static boolean complete(Task t, Repeat r, Date last) {
		// The modified Repeat is stored again with setRepeat after setting lastCompleted, so the
		// task ends up holding it whether or not getRepeat returns the stored object.
		t.setRepeat(r);
		Repeat tmp = t.getRepeat();
		tmp.setLastCompleted(last);
		t.setRepeat(tmp);
		return t.getRepeat().calcNext(t);
	}

	private static void checkNext(Repeat r, Date last, Date until, Date from) {
		Task t = new Task("x", "");
		// Setting until to the completion date makes the completion date the starting point for
		// the next occurrence.
		t.setUntil(last);
		assertTrue(complete(t, r, last));
		assertEquals(until, t.getUntil());
		assertEquals(from, t.getFrom());
	}

	/**
	 * The separate-thread timeout turns a calcNext that never terminates into a failure after five
	 * seconds instead of a hung build.
	 */
	@Test
	@Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void calcNextAllBases() {
		// alle 3 Tage ab 27.12.2027: 30.12. -> 2.1.2028
		checkNext(rep(1, 3, 1, d(27, 12, 2027), 2), d(30, 12, 2027), d(2, 1, 2028), d(31, 12, 2027));
		// Montag alle 2 Wochen ab Mi 1.12.2027: 6.12., 20.12., 3.1.2028
		checkNext(rep(2, 2, 2, d(1, 12, 2027), 1), d(20, 12, 2027), d(3, 1, 2028), d(2, 1, 2028));
		// am 15. alle 2 Monate ab Oktober: November wird übersprungen
		checkNext(rep(3, 15, 2, d(10, 10, 2027), 0), d(15, 10, 2027), d(15, 12, 2027), d(15, 12, 2027));
		// vorletzter Tag im Februar 2028 (Schaltjahr)
		checkNext(rep(4, 2, 1, d(1, 1, 2028), 3), d(30, 1, 2028), d(28, 2, 2028), d(25, 2, 2028));
		// 2. Dienstag; 1.2.2028 ist selbst ein Dienstag
		Repeat r = rep(5, 0, 1, d(1, 1, 2028), 10);
		// Coded value (2, 3) is read as the 2nd Tuesday. After 11.1.2028, February's first Tuesday
		// is the 1st, so the 2nd is 8.2, and from is 8.2 minus 10 days, which is 29.1.
		r.setCodedValue(2, 3);
		checkNext(r, d(11, 1, 2028), d(8, 2, 2028), d(29, 1, 2028));
		// letzter Freitag alle 3 Monate ab Oktober 2027
		checkNext(rep(6, 6, 3, d(1, 10, 2027), 7), d(29, 10, 2027), d(28, 1, 2028), d(21, 1, 2028));
	}

	@Test
	void calcNextRespectsEnd() {
		// Every 7 days from 1.3.2028 gives 8.3 and then 15.3. An end of 14.3 rejects 15.3, so
		// calcNext returns false and leaves until and from untouched. An end of 15.3 accepts it,
		// so the end date is inclusive, and from becomes 13.3.
		Repeat r = rep(1, 7, 1, d(1, 3, 2028), 2);
		r.setEnd(d(14, 3, 2028));
		Task t = new Task("x", "");
		t.setUntil(d(8, 3, 2028));
		t.setFrom(d(6, 3, 2028));
		assertFalse(complete(t, r, d(8, 3, 2028)));
		assertEquals(d(8, 3, 2028), t.getUntil());
		assertEquals(d(6, 3, 2028), t.getFrom());
		r.setEnd(d(15, 3, 2028));
		assertTrue(complete(t, r, d(8, 3, 2028)));
		assertEquals(d(15, 3, 2028), t.getUntil());
		assertEquals(d(13, 3, 2028), t.getFrom());
	}

	@Test
	void calcNextStartsAfterLaterOfCompletedAndUntil() {
		// Both orderings give 11.3, so the next date follows whichever is later: the completion
		// date or the old until.
		Repeat r = rep(1, 1, 1, d(1, 3, 2028), 0);
		Task t = new Task("x", "");
		t.setUntil(d(10, 3, 2028));
		assertTrue(complete(t, r, d(5, 3, 2028)));
		assertEquals(d(11, 3, 2028), t.getUntil());
		t = new Task("x", "");
		t.setUntil(d(5, 3, 2028));
		assertTrue(complete(t, r, d(10, 3, 2028)));
		assertEquals(d(11, 3, 2028), t.getUntil());
	}

	@Test
	void compareAndParseDates() {
		Date day = d(1, 2, 2028);
		// Null counts as later than any date, and only the calendar day is compared, so 15 hours
		// later still returns 0.
		assertEquals(1, Util.compareDate(null, day));
		assertEquals(-1, Util.compareDate(day, null));
		assertEquals(0, Util.compareDate(null, null));
		assertEquals(0, Util.compareDate(day, new Date(day.getTime() + 15 * 3600000L)));
		assertEquals(-1, Util.compareDate(day, d(2, 2, 2028)));

		assertEquals(day, Util.textToDate("1.2.2028"));
		assertEquals(day, Util.textToDate("01.02.2028"));
		// Invalid days, the "-" placeholder, empty text, letters and two-digit years all yield
		// null, while leading zeros are optional.
		for (String s : new String[] { "31.02.2028", "-", "", "abc", "1.2.28" }) {
			assertNull(Util.textToDate(s), s);
		}
		assertEquals("-", Util.dateToText(null));
		assertEquals("01.02.2028", Util.dateToText(day));
	}

	@Test
	void monthInfosDateAddAndWeeks() {
		assertArrayEquals(new int[] { 4, 31, 31 }, Util.getMonthInfos(1, 2027));
		assertEquals(29, Util.getMonthInfos(3, 2028)[2]);
		assertEquals(d(2, 1, 2028), Util.dateAdd(d(30, 12, 2027), 3));
		TimeZone old = TimeZone.getDefault();
		// Dates are built inside the block, so they use the Berlin zone. Adding days across the
		// daylight-saving switches must still land on midnight of the target day. The finally
		// block restores the zone so that later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Sommerzeit ab 26.3.2028, Winterzeit ab 29.10.2028
			assertEquals(d(27, 3, 2028), Util.dateAdd(d(25, 3, 2028), 2));
			assertEquals(d(28, 10, 2028), Util.dateAdd(d(30, 10, 2028), -2));
		} finally {
			TimeZone.setDefault(old);
		}
		// ISO week numbering: 1.1.2027 is a Friday, so it and Sunday the 3rd belong to week 53 of
		// 2026, and Monday the 4th starts week 1.
		assertEquals(53, Util.getWeekOfDate(d(1, 1, 2027)));
		assertEquals(53, Util.getWeekOfDate(d(3, 1, 2027)));
		assertEquals(1, Util.getWeekOfDate(d(4, 1, 2027)));
	}

	@Test
	void textHelpers() {
		String text = "#T# und #T#";
		// With true, every occurrence is replaced and &, <, > and the double quote in the
		// replacement are escaped as HTML entities.
		assertEquals("&lt;a &amp; &quot;b&quot;&gt; und &lt;a &amp; &quot;b&quot;&gt;",
				Util.subStringReplace(text, "#T#", "<a & \"b\">", true));
		assertEquals("<a & \"b\"> und <a & \"b\">",
				Util.subStringReplace(text, "#T#", "<a & \"b\">", false));

		Repeat r5 = rep(5, 0, 1, null, 0);
		r5.setCodedValue(2, 3);
		assertEquals("alle 3 Tage", Util.repeatToText(rep(1, 3, 1, null, 0)));
		assertEquals("Mo alle 2 Wochen", Util.repeatToText(rep(2, 2, 2, null, 0)));
		assertEquals("am 15. alle 1 Monate", Util.repeatToText(rep(3, 15, 1, null, 0)));
		assertEquals("am 2. Tag vor Monatsende alle 1 Monate", Util.repeatToText(rep(4, 2, 1, null, 0)));
		assertEquals("am 2. Di alle 1 Monate", Util.repeatToText(r5));
		assertEquals("am letzten Fr alle 3 Monate", Util.repeatToText(rep(6, 6, 3, null, 0)));
	}

	@Test
	void taskListFilters() {
		// This test uses the real current date, so current means from up to today and future means
		// from after today. The third filter argument 1 keeps tasks without a Repeat, and 2 keeps
		// those with one.
		Date today = Util.getToday();
		Task now = new Task("heute", "A");
		now.setFrom(today);
		now.setPriority(2);
		Task later = new Task("morgen", "A");
		later.setFrom(Util.dateAdd(today, 1));
		later.setPriority(3);
		later.setRepeat(new Repeat());
		Task old = new Task("gestern", "B");
		old.setFrom(Util.dateAdd(today, -1));
		old.setPriority(1);
		old.setRepeat(new Repeat());
		TaskList list = new TaskList();
		list.addTask(now);
		list.addTask(later);
		list.addTask(old);

		assertEquals(List.of(now, old), list.getCurTasks(0, null, 0));
		assertEquals(List.of(later), list.getFutTasks(0, null, 0));
		assertEquals(List.of(now), list.getCurTasks(2, null, 0));
		assertEquals(List.of(old), list.getCurTasks(0, "B", 0));
		assertEquals(List.of(now), list.getCurTasks(0, null, 1));
		assertEquals(List.of(old), list.getCurTasks(0, null, 2));
		assertEquals(List.of(), list.getFutTasks(0, null, 1));
		assertEquals(List.of(later), list.getFilteredTasks(3, "A", 2));
	}

	@Test
	void repeatChangeTracking() {
		Task t = new Task("x", "");
		t.setRepeat(rep(1, 3, 1, d(1, 3, 2028), 0));
		// The change flag is static, so it is shared by all tasks. Below, a begin that differs
		// only by hours does not count as a change, but a new lastCompleted does.
		Task.resetChanged();
		t.setRepeat(rep(1, 3, 1, new Date(d(1, 3, 2028).getTime() + 5 * 3600000L), 0));
		assertFalse(Task.haveChanged());
		Repeat done = rep(1, 3, 1, d(1, 3, 2028), 0);
		done.setLastCompleted(d(4, 3, 2028));
		t.setRepeat(done);
		assertTrue(Task.haveChanged());
		assertEquals(d(4, 3, 2028), t.getRepeat().getLastCompleted());
	}

	@Test
	void configurationUpgrade() {
		Configuration c = new Configuration();
		c.version = 0.5f;
		c.tableColumnWidth = null;
		c.mainWindowWidth = 0;
		c.mainWindowHeight = 0;
		c.confirmDelete = false;
		c.colorTableEntries = false;
		c.launchBrowserAfterHtmlExport = false;
		c.displayCalendarWeek = true;
		// Upgrading from 0.5 fills default widths and window size, enables three options, disables
		// the calendar week and raises the version to 1.1.
		c.checkAndUpdate();
		assertArrayEquals(new int[] { 20, 440, 100, 60, 60, 70, 60, 60, 60 }, c.tableColumnWidth);
		assertEquals(780, c.mainWindowWidth);
		assertEquals(500, c.mainWindowHeight);
		assertTrue(c.confirmDelete && c.colorTableEntries && c.launchBrowserAfterHtmlExport);
		assertFalse(c.displayCalendarWeek);
		assertEquals(1.1f, c.version);

		// ab 0.7: eigene Breiten bleiben, nur leere Spalten 7 und 8 werden gesetzt
		c = new Configuration();
		c.version = 0.9f;
		c.mainWindowWidth = 900;
		c.tableColumnWidth = new int[] { 1, 2, 3, 4, 5, 6, 7, 0, 80 };
		c.checkAndUpdate();
		// Arrays.toString gives a readable failure message for the array comparison.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 60, 80]", Arrays.toString(c.tableColumnWidth));
		assertEquals(900, c.mainWindowWidth);
	}

	@Test
	void categories() {
		TaskCategories cats = new TaskCategories();
		cats.addCategory("A");
		cats.resetChanged();
		// Adding an existing name does not set the changed flag, and getCategory with an index
		// past the end returns null.
		cats.addCategory("A");
		assertFalse(cats.haveChanged());
		cats.addCategory("B");
		assertTrue(cats.haveChanged());
		assertArrayEquals(new String[] { "A", "B" }, cats.getCategoryArray());
		assertNull(cats.getCategory(2));
	}
}
