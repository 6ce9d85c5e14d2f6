package components.common.backup;

import static org.junit.jupiter.api.Assertions.*;

import components.common.scheduler.TaskIntervalConfig;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class BackupTargetConfigTest {

	private LocalDateTime nextRun(BackupIntervalEnum interval) {
		BackupTargetConfig config = new BackupTargetConfig();
		config.setBackupInterval(interval.getValue());
		TaskIntervalConfig c = config.getAutoBackupIntervalConfig();
		Date next = c.getNextExecutionTime(null, new Date());
		assertNotNull(next, interval + ": " + c);
		return LocalDateTime.ofInstant(next.toInstant(), ZoneId.systemDefault());
	}

	@Test
	void backupIntervalsPlanAtRunHour() {
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime daily = nextRun(BackupIntervalEnum.Daily);
		assertEquals(13, daily.getHour());
		assertEquals(30, daily.getMinute());
		assertTrue(daily.isAfter(now) && daily.isBefore(now.plusDays(1)));

		LocalDateTime weekly = nextRun(BackupIntervalEnum.Weekly);
		assertEquals(DayOfWeek.FRIDAY, weekly.getDayOfWeek());
		assertEquals(13, weekly.getHour());
		assertTrue(weekly.isBefore(now.plusDays(8)));

		LocalDateTime monthly = nextRun(BackupIntervalEnum.Monthly);
		assertEquals(1, monthly.getDayOfMonth());
		assertEquals(13, monthly.getHour());
		assertTrue(monthly.isBefore(now.plusDays(32)));
	}
}
