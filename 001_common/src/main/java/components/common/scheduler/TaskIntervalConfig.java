package components.common.scheduler;

import components.common.objectchanges.ObjectPropertyChange;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * When a task runs: every <code>interval</code> units (IntervalUnitEnum value in <code>intervalUnit</code>) at
 * <code>runMinute</code>, limited to the selected week days and hours. No day selected means any day, no hour selected
 * means any hour (Minute/Hour units) or the hour of firstRun / midnight (Day/Week/Month units). Monthly runs take the
 * day of month of firstRun.
 */
public class TaskIntervalConfig {
	@ObjectPropertyChange
	public int interval = 1;
	@ObjectPropertyChange
	public int intervalUnit = IntervalUnitEnum.Day.getValue();
	@ObjectPropertyChange
	public int runMinute = 0;
	/** selected hours of the day, bit n = hour n */
	@ObjectPropertyChange
	public int runHours = 0;
	@ObjectPropertyChange
	public boolean runMonday, runTuesday, runWednesday, runThursday, runFriday, runSaturday, runSunday;
	@ObjectPropertyChange
	public Date firstRun;
	@ObjectPropertyChange
	public boolean runAtStart;

	public TaskIntervalConfig() {
	}

	public TaskIntervalConfig(IntervalUnitEnum unit, int interval, boolean runAtStart) {
		this.intervalUnit = unit.getValue();
		this.interval = interval;
		this.runAtStart = runAtStart;
	}

	public void setDays(boolean on) {
		runMonday = runTuesday = runWednesday = runThursday = runFriday = runSaturday = runSunday = on;
	}

	public void setHours(boolean on) {
		runHours = on ? 0xFFFFFF : 0;
	}

	public void setHour(int hour, boolean on) {
		if (on)
			runHours |= 1 << hour;
		else
			runHours &= ~(1 << hour);
	}

	private boolean[] days() {
		return new boolean[] { runMonday, runTuesday, runWednesday, runThursday, runFriday, runSaturday, runSunday };
	}

	private boolean anyDay() {
		for (boolean d : days())
			if (d)
				return true;
		return false;
	}

	private boolean dayAllowed(DayOfWeek day) {
		return !anyDay() || days()[day.getValue() - 1];
	}

	private static LocalDateTime local(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}

	/**
	 * The first run time after <code>from</code> (minute precision), or null if the settings allow none. Runs every
	 * n days/weeks/months count from the task's last run, else from firstRun, else from <code>from</code>.
	 */
	public Date getNextExecutionTime(Task task, Date from) {
		LocalDateTime now = local(from).withSecond(0).withNano(0);
		int step = Math.max(1, interval);
		int minute = Math.floorMod(runMinute, 60);
		IntervalUnitEnum unit = IntervalUnitEnum.get(intervalUnit);
		if (unit == IntervalUnitEnum.Minute || unit == IntervalUnitEnum.Hour) {
			LocalDateTime limit = now.plusDays(8);
			for (LocalDateTime t = now.plusMinutes(1); t.isBefore(limit); t = t.plusMinutes(1)) {
				boolean match = unit == IntervalUnitEnum.Minute
						? Math.floorMod(t.getHour() * 60 + t.getMinute() - runMinute, step) == 0
						: t.getMinute() == minute && t.getHour() % step == 0;
				if (match && dayAllowed(t.getDayOfWeek()) && (runHours == 0 || (runHours & (1 << t.getHour())) != 0))
					return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
			}
			return null;
		}
		Date anchorDate = task != null && task.getLastRun() != null ? task.getLastRun() : firstRun != null ? firstRun : from;
		LocalDate anchor = local(anchorDate).toLocalDate();
		int hours = runHours != 0 ? runHours : 1 << (firstRun != null ? local(firstRun).getHour() : 0);
		DayOfWeek weekDay = firstRun != null ? local(firstRun).getDayOfWeek() : DayOfWeek.MONDAY;
		int dayOfMonth = local(firstRun != null ? firstRun : anchorDate).getDayOfMonth();
		LocalDate end = now.toLocalDate().plusDays(366L * step + 31);
		for (LocalDate d = now.toLocalDate(); d.isBefore(end); d = d.plusDays(1)) {
			boolean match;
			if (unit == IntervalUnitEnum.Week) {
				long weeks = ChronoUnit.WEEKS.between(anchor.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY));
				match = weeks % step == 0 && (anyDay() ? dayAllowed(d.getDayOfWeek()) : d.getDayOfWeek() == weekDay);
			} else if (unit == IntervalUnitEnum.Month) {
				long months = ChronoUnit.MONTHS.between(YearMonth.from(anchor), YearMonth.from(d));
				match = months % step == 0 && d.getDayOfMonth() == Math.min(dayOfMonth, d.lengthOfMonth());
			} else {
				match = ChronoUnit.DAYS.between(anchor, d) % step == 0 && dayAllowed(d.getDayOfWeek());
			}
			if (!match)
				continue;
			for (int h = 0; h < 24; h++) {
				LocalDateTime t = d.atTime(h, minute);
				if ((hours & (1 << h)) != 0 && t.isAfter(now))
					return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaskIntervalConfig))
			return false;
		TaskIntervalConfig c = (TaskIntervalConfig) obj;
		return c.interval == interval && c.intervalUnit == intervalUnit && c.runMinute == runMinute && c.runHours == runHours
				&& java.util.Arrays.equals(c.days(), days()) && c.runAtStart == runAtStart
				&& (c.firstRun == null ? firstRun == null : c.firstRun.equals(firstRun));
	}

	@Override
	public int hashCode() {
		return ((interval * 31 + intervalUnit) * 31 + runMinute) * 31 + runHours;
	}

	@Override
	public String toString() {
		StringBuilder hours = new StringBuilder();
		for (int h = 0; h < 24; h++)
			if ((runHours & (1 << h)) != 0)
				hours.append(hours.length() > 0 ? "," : "").append(h);
		return String.format("every %d %s at minute %d, hours [%s], days %s, firstRun %s, runAtStart %b", interval,
				IntervalUnitEnum.get(intervalUnit), runMinute, hours, java.util.Arrays.toString(days()), firstRun, runAtStart);
	}
}
