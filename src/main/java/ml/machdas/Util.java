package ml.machdas;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.program.Program;

/**
 * 
 * Hilfsfunktionen für Datumsangaben, Texte, Browser und den Tageswechsel
 * 
 * <br />
 * 
 * Alle gelieferten Datumsangaben liegen auf 00:00 Uhr Ortszeit.
 * 
 */
public class Util {
	private static final String[] daysShortName = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
	private static final String[] monthsName = { "Januar", "Februar", "M\u00e4rz", "April", "Mai",
			"Juni", "Juli", "August", "September", "Oktober", "November", "Dezember" };
	// Index = Calendar weekday - 1, as stored in Repeat.
	private static final String[] repeatDays = { "So", "Mo", "Di", "Mi", "Do", "Fr", "Sa" };

	// One timer is shared by every setNewDayTimer call.
	private static Timer newDayTimer;

	/**
	 * Kalender auf 00:00 Uhr des Datums
	 * 
	 * <br />
	 * 
	 */
	private static Calendar getCalendar(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static Date getToday() {
		return getCalendar(new Date()).getTime();
	}

	/**
	 * Datum erzeugen, month 1-12
	 * 
	 * <br />
	 * 
	 */
	public static Date createDate(int day, int month, int year) {
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	/**
	 * Datum erzeugen aus {Tag, Monat, Jahr}
	 * 
	 * <br />
	 * 
	 */
	public static Date createDate(int[] dateInfos) {
		return createDate(dateInfos[0], dateInfos[1], dateInfos[2]);
	}

	/**
	 * Kalendertage addieren
	 * 
	 * <br />
	 * 
	 */
	public static Date dateAdd(Date date, int days) {
		Calendar calendar = getCalendar(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * getDateInfos
	 * 
	 * <br />
	 * 
	 * @return {Tag, Monat 1-12, Jahr}
	 */
	public static int[] getDateInfos(Date date) {
		Calendar calendar = getCalendar(date);
		return new int[] { calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.YEAR) };
	}

	/**
	 * Vergleicht zwei Daten nach Tagen; null liegt nach jedem Datum
	 * 
	 * <br />
	 * 
	 * @return -1, 0 oder 1
	 */
	public static int compareDate(Date date1, Date date2) {
		if (date1 == null) {
			return (date2 == null) ? 0 : 1;
		}
		if (date2 == null) {
			return -1;
		}
		return getCalendar(date1).getTime().compareTo(getCalendar(date2).getTime());
	}

	public static int compareToday(Date date) {
		return compareDate(date, getToday());
	}

	/**
	 * dateToText
	 * 
	 * <br />
	 * 
	 * @return TT.MM.JJJJ oder "-" für null
	 */
	public static String dateToText(Date date) {
		if (date == null) {
			return "-";
		}
		int[] infos = getDateInfos(date);
		return String.format("%02d.%02d.%04d", infos[0], infos[1], infos[2]);
	}

	/**
	 * textToDate
	 * 
	 * <br />
	 * 
	 * @return Datum für T.M.JJJJ oder TT.MM.JJJJ, null sonst
	 */
	public static Date textToDate(String text) {
		if (text == null || !text.matches("\\d{1,2}\\.\\d{1,2}\\.\\d{4}")) {
			return null;
		}
		String[] parts = text.split("\\.");
		int day = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int year = Integer.parseInt(parts[2]);
		if (month < 1 || month > 12 || day < 1 || day > getMonthInfos(month, year)[1]) {
			return null;
		}
		return createDate(day, month, year);
	}

	/**
	 * getDaysShortName
	 * 
	 * <br />
	 * 
	 * @return Mo (1) ... So (7)
	 */
	public static String getDaysShortName(int day) {
		return daysShortName[day - 1];
	}

	/**
	 * getMonthsName
	 * 
	 * <br />
	 * 
	 * @return Januar (1) ... Dezember (12)
	 */
	public static String getMonthsName(int month) {
		return monthsName[month - 1];
	}

	/**
	 * getMonthInfos
	 * 
	 * <br />
	 * 
	 * @return {Tage vor dem 1. in dessen Woche (Montag zuerst), Tage des Monats, Tage des
	 *         Vormonats}
	 */
	public static int[] getMonthInfos(int month, int year) {
		Calendar calendar = new GregorianCalendar(year, month - 1, 1);
		int daysBefore = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, -1);
		return new int[] { daysBefore, days, calendar.getActualMaximum(Calendar.DAY_OF_MONTH) };
	}

	/**
	 * Kalenderwoche nach ISO 8601
	 * 
	 * <br />
	 * 
	 */
	public static int getWeekOfDate(Date date) {
		Calendar calendar = getCalendar(date);
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.setMinimalDaysInFirstWeek(4);
		return calendar.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Ersetzt jedes Vorkommen von search
	 * 
	 * <br />
	 * 
	 */
	public static String subStringReplace(String text, String search, String replacement) {
		return text.replace(search, replacement);
	}

	/**
	 * Ersetzt jedes Vorkommen von search; mit html werden &amp; &lt; &gt; &quot; maskiert
	 * 
	 * <br />
	 * 
	 */
	public static String subStringReplace(String text, String search, String replacement,
			boolean html) {
		if (html) {
			replacement = replacement.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;").replace("\"", "&quot;");
		}
		return subStringReplace(text, search, replacement);
	}

	/**
	 * Wiederholungsregel als Text
	 * 
	 * <br />
	 * 
	 */
	public static String repeatToText(Repeat repeat) {
		String months = " alle " + repeat.getInterval() + " Monate";
		switch (repeat.getRepeatBase()) {
		case 1:
			return "alle " + repeat.getValue() + " Tage";
		case 2:
			return repeatDays[repeat.getValue() - 1] + " alle " + repeat.getInterval() + " Wochen";
		case 3:
			return "am " + repeat.getValue() + "." + months;
		case 4:
			return "am " + repeat.getValue() + ". Tag vor Monatsende" + months;
		case 5:
			return "am " + repeat.getCodedWeek() + ". " + repeatDays[repeat.getCodedDay() - 1]
					+ months;
		default:
			return "am letzten " + repeatDays[repeat.getValue() - 1] + months;
		}
	}

	/**
	 * Datei mit dem zugeordneten Programm (Browser) öffnen
	 * 
	 * <br />
	 * 
	 * @return true bei Erfolg
	 */
	public static boolean launchBrowser(String file) {
		return Program.launch(file);
	}

	/**
	 * runnable an jedem folgenden Mitternacht ausführen
	 * 
	 * <br />
	 * 
	 */
	public void setNewDayTimer(final Runnable runnable) {
		synchronized (Util.class) {
			if (newDayTimer == null) {
				newDayTimer = new Timer("Tageswechsel");
			}
			newDayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runnable.run();
					synchronized (Util.class) {
						// Not again after removeNewDayTimer
						if (newDayTimer != null) {
							setNewDayTimer(runnable);
						}
					}
				}
			}, dateAdd(getToday(), 1));
		}
	}

	/**
	 * Timer für den Tageswechsel beenden
	 * 
	 * <br />
	 * 
	 */
	public static void removeNewDayTimer() {
		synchronized (Util.class) {
			if (newDayTimer != null) {
				newDayTimer.cancel();
				newDayTimer = null;
			}
		}
	}
}
