package ml.machdas;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Regel einer wiederkehrenden Tätigkeit
 * 
 * <br />
 * 
 * repeatBase: 1 alle value Tage, 2 Wochentag value alle interval Wochen, 3 Tag value des Monats,
 * 4 value-ter Tag vor Monatsende, 5 codedWeek-ter Wochentag codedDay des Monats, 6 letzter
 * Wochentag value des Monats, jeweils alle interval Monate. Wochentage wie java.util.Calendar
 * (1 = Sonntag ... 7 = Samstag).
 * 
 */
public class Repeat implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private int repeatBase = 1;
	private int value = 1;
	private int interval = 1;
	private Date begin;
	private Date end; // null -> kein Ende
	private Date lastCompleted;
	private int showForXdays = 0;

	/**
	 * Sets until to the next date of the series after the later of lastCompleted and the task's
	 * until date, and from to that date less showForXdays days.
	 * 
	 * @return false, if the next date lies after the end; the task then stays unchanged
	 */
	public boolean calcNext(Task task) {
		Date after = lastCompleted;
		Date until = task.getUntil();
		if ((after == null) || ((until != null) && until.after(after))) {
			after = until;
		}
		if (after == null) {
			after = Util.getToday();
		}

		Date next = getNextDate(Util.dateAdd(after, 1));
		if (Util.compareDate(next, end) > 0) {
			return false;
		}
		task.setUntil(next);
		task.setFrom(Util.dateAdd(next, -showForXdays));
		return true;
	}

	/**
	 * Erster Termin der Reihe ab first, nicht vor begin
	 * 
	 * <br />
	 * 
	 */
	private Date getNextDate(Date first) {
		Date start = begin;
		if (start == null || start.before(first)) {
			start = first;
		}
		Date candidate = (begin == null) ? start : begin;
		int step = Math.max(interval, 1);

		switch (repeatBase) {
		case 1: // alle value Tage
			while (candidate.before(start)) {
				candidate = Util.dateAdd(candidate, Math.max(value, 1));
			}
			return candidate;
		case 2: // Wochentag value alle interval Wochen
			candidate = Util.dateAdd(candidate, (value - getWeekday(candidate) + 7) % 7);
			while (candidate.before(start)) {
				candidate = Util.dateAdd(candidate, 7 * step);
			}
			return candidate;
		default: // monatlich, gezählt ab dem Monat des Beginns
			int[] infos = Util.getDateInfos(candidate);
			int month = infos[1];
			int year = infos[2];
			while ((candidate = getMonthDate(month, year)).before(start)) {
				month += step;
				year += (month - 1) / 12;
				month = (month - 1) % 12 + 1;
			}
			return candidate;
		}
	}

	/**
	 * Termin der Reihe im angegebenen Monat (Basis 3 bis 6)
	 * 
	 * <br />
	 * 
	 */
	private Date getMonthDate(int month, int year) {
		int daysInMonth = Util.getMonthInfos(month, year)[1];
		Date date;
		switch (repeatBase) {
		case 3: // Tag value des Monats
			return Util.createDate(value, month, year);
		case 4: // value-ter Tag vor Monatsende, 1 = letzter Tag
			return Util.createDate(daysInMonth - value + 1, month, year);
		case 5: // codedWeek-ter Wochentag codedDay
			date = Util.createDate(1, month, year);
			date = Util.dateAdd(date, (getCodedDay() - getWeekday(date) + 7) % 7);
			return Util.dateAdd(date, 7 * (getCodedWeek() - 1));
		default: // letzter Wochentag value
			date = Util.createDate(daysInMonth, month, year);
			return Util.dateAdd(date, -((getWeekday(date) - value + 7) % 7));
		}
	}

	private static int getWeekday(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * Alle Werte übernehmen
	 * 
	 * <br />
	 * 
	 */
	public void setAll(Repeat other) {
		repeatBase = other.repeatBase;
		value = other.value;
		interval = other.interval;
		begin = copyDate(other.begin);
		end = copyDate(other.end);
		lastCompleted = copyDate(other.lastCompleted);
		showForXdays = other.showForXdays;
	}

	/**
	 * Compares all fields, dates by day.
	 */
	public boolean equals(Repeat other) {
		return (other != null) && (repeatBase == other.repeatBase) && (value == other.value)
				&& (interval == other.interval) && (showForXdays == other.showForXdays)
				&& (Util.compareDate(begin, other.begin) == 0)
				&& (Util.compareDate(end, other.end) == 0)
				&& (Util.compareDate(lastCompleted, other.lastCompleted) == 0);
	}

	@Override
	public Object clone() {
		Repeat copy = new Repeat();
		copy.setAll(this);
		return copy;
	}

	private static Date copyDate(Date date) {
		return (date == null) ? null : (Date) date.clone();
	}

	public int getRepeatBase() {
		return repeatBase;
	}

	public void setRepeatBase(int repeatBase) {
		this.repeatBase = repeatBase;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Woche (1-4) und Wochentag (1-7) in value: week * 10 + day
	 */
	public void setCodedValue(int week, int day) {
		value = week * 10 + day;
	}

	public int getCodedWeek() {
		return value / 10;
	}

	public int getCodedDay() {
		return value % 10;
	}

	public Date getBegin() {
		return begin;
	}

	public void setBegin(Date begin) {
		this.begin = copyDate(begin);
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = copyDate(end);
	}

	public Date getLastCompleted() {
		return lastCompleted;
	}

	public void setLastCompleted(Date lastCompleted) {
		this.lastCompleted = copyDate(lastCompleted);
	}

	public int getShowForXdays() {
		return showForXdays;
	}

	public void setShowForXdays(int showForXdays) {
		this.showForXdays = showForXdays;
	}
}
