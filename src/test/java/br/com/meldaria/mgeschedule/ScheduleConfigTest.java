/*
 * Builds ScheduleConfig objects directly and checks isOnTime against fixed calendars, plus
 * rejection of malformed schedules.
 */
package br.com.meldaria.mgeschedule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ScheduleConfigTest {
	private final MGESchedule schedule = MGESchedule.getInstance();

	@Test
	public void calendarScheduleMatchesEveryField() {
		// 17/12/2026, quinta-feira (DAY_OF_WEEK 5), 14:10; MONTH conta a partir de 0.
		Calendar c = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 14, 10);
		// Five fields where any matches; minute list "5,10" contains 10, and month 11 is December.
		assertTrue(schedule.new ScheduleConfig("5,10 14 17 11 5").isOnTime(c));
		assertTrue(schedule.new ScheduleConfig("0,* * * * *").isOnTime(c));
		assertFalse(schedule.new ScheduleConfig("10 14 17 11 1,2").isOnTime(c));

		// Verificado a cada 10 segundos, roda uma única vez no minuto.
		MGESchedule.ScheduleConfig config = schedule.new ScheduleConfig("10 14 17 11 5");
		assertTrue(config.isOnTime(c));
		c.add(Calendar.SECOND, 10);
		// Ten seconds later the minute is unchanged, so the same config must not fire again.
		assertFalse(config.isOnTime(c));
	}

	@Test
	public void intervalScheduleWaitsForTheInterval() {
		MGESchedule.ScheduleConfig config = schedule.new ScheduleConfig("&60000");
		Calendar c = new GregorianCalendar();
		assertTrue(config.isOnTime(c));
		// A 60000 ms interval fires on the first check, then not at once again.
		assertFalse(config.isOnTime(c));
	}

	@Test
	public void invalidSchedules() {
		// Six fields and a zero interval must both throw InvalidSchedule.
		for (String cfg : new String[] {"* * * * * *", "&0"}) {
			try {
				schedule.new ScheduleConfig(cfg);
				fail(cfg);
			} catch (MGESchedule.InvalidSchedule expected) {
			}
		}
	}
}
