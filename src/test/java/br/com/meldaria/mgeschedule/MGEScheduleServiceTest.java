/*
 * Drives MGEScheduleService against the JNDI names, H2 table and job homes that ExampleServer.bind
 * registers, and observes the scheduler only through ExampleServer.RUNS and the live threads named
 * "MGESchedule.job:" plus the job name. Each test goes through start, and the @After method stops
 * the service, so a test that restarts midway must call service.stop() before starting again.
 */
package br.com.meldaria.mgeschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import br.com.meldaria.scheduler.CleanupTask;

public class MGEScheduleServiceTest {
	/**
	 * Only SelfScheduledJob gets a schedule from its bean, "&200"; the other beans return null
	 * from getScheduleConfig.
	 */
	private static final String[] JOBS = {"ReportJob", "CalendarJob", "SelfScheduledJob=&200", "BrokenJob"};

	private final MGEScheduleService service = new MGEScheduleService();

	@After
	public void stop() {
		service.stop();
	}

	private void start(String serverHostSched, String... jobs) throws Exception {
		ExampleServer.bind(serverHostSched, jobs);
		// Cleared after bind but before start, so counts left by earlier tests vanish without
		// losing a run of this one.
		ExampleServer.RUNS.clear();
		service.start();
	}

	/** Nomes dos JOBs cuja thread está ativa. */
	private static String jobThreads() {
		TreeSet<String> names = new TreeSet<String>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Dead threads can still be listed, so only live ones count.
			if (t.isAlive() && t.getName().startsWith("MGESchedule.job:")) {
				names.add(t.getName().substring("MGESchedule.job:".length()));
			}
		}
		// A TreeSet keeps the names sorted, so the result compares against literals such as
		// "[CalendarJob, ReportJob]".
		return names.toString();
	}

	private static int runs(String job) {
		Integer runs = ExampleServer.RUNS.get(job);
		return runs == null ? 0 : runs;
	}

	/** Espera até o JOB atingir a quantidade de execuções, falhando após 5 segundos. */
	private static void awaitRuns(String job, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (runs(job) < count) {
			// Polls every 20 ms; past the deadline the assertion fails and reports the count
			// reached.
			assertTrue(job + " executou " + runs(job) + " vez(es)", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void startRunsEachJobUntilStop() throws Exception {
		start("-", JOBS);
		MGESchedule schedule = MGESchedule.getInstance();
		awaitRuns("ReportJob", 3);
		awaitRuns("SelfScheduledJob", 3);
		awaitRuns("CalendarJob", 1);

		service.stop();
		assertEquals("[]", jobThreads());
		// After stop, getInstance is expected to build a new scheduler.
		assertNotSame(schedule, MGESchedule.getInstance());
	}

	@Test
	public void serverHostSchedDecidesWhetherThisServerRuns() throws Exception {
		start("other-host", JOBS);
		assertEquals("[]", jobThreads());

		service.stop();
		start("127.0.0.1", JOBS);
		awaitRuns("ReportJob", 1);
	}

	@Test
	public void onlyTheListedJobsRun() throws Exception {
		// A "host:job" value limits this server to the listed job. An empty host still runs the
		// job, and an empty list runs every job that has a schedule.
		start("127.0.0.1:SelfScheduledJob", JOBS);
		assertEquals("[SelfScheduledJob]", jobThreads());
		awaitRuns("SelfScheduledJob", 1);

		service.stop();
		start(":ReportJob", JOBS);
		assertEquals("[ReportJob]", jobThreads());

		service.stop();
		start("127.0.0.1:", JOBS);
		assertEquals("[CalendarJob, ReportJob, SelfScheduledJob]", jobThreads());
	}

	@Test
	public void jobWithNoScheduleInTheXmlTakesTheBeans() throws Exception {
		start("-", JOBS);
		awaitRuns("SelfScheduledJob", 3);

		service.stop();
		start("-", "ReportJob", "CalendarJob", "SelfScheduledJob", "BrokenJob");
		assertEquals("[CalendarJob, ReportJob]", jobThreads());
	}

	@Test
	public void jobWithInvalidScheduleNeverRuns() throws Exception {
		start("-", JOBS);
		assertEquals("[CalendarJob, ReportJob, SelfScheduledJob]", jobThreads());
		awaitRuns("ReportJob", 2);
		assertEquals(0, runs("BrokenJob"));
	}

	@Test
	public void listenerIsCalledAroundEachRun() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Set before start, so the listener sees the first run. Each entry records RUNS at that
		// moment: "before 0" then "after 1" proves that each pair wraps one onSchedule call.
		MGESchedule.getInstance().setJobListener(new MGESchedule.JobListenerAfter() {
			public void beforeRun() {
				calls.add("before " + runs("ReportJob"));
			}

			public void afterRun() {
				calls.add("after " + runs("ReportJob"));
			}
		});
		start(":ReportJob", JOBS);
		awaitRuns("ReportJob", 2);
		service.stop();
		// Only the first four calls are compared, since further runs may finish before stop.
		assertEquals(Arrays.asList("before 0", "after 1", "before 1", "after 2"), calls.subList(0, 4));
	}

	@Test
	public void cleanupTaskRunsAfterEachRun() throws Exception {
		// The counter is static and shared across tests, so it is reset to zero first.
		CleanupTask.RUNS.set(0);
		start(":ReportJob", JOBS);
		awaitRuns("ReportJob", 3);
		service.stop();
		assertEquals(runs("ReportJob"), CleanupTask.RUNS.get());
	}
}
