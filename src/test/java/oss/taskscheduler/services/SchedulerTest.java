/*
 * Runs XML task trees through TaskService.initAndRun and checks the outcome in two ways: the
 * shared RUNS list that Recorder appends to, and the Taskdata stored under each task name. Every
 * test calls start, which records the names for the @After cleanup, deletes leftovers and launches
 * the loop; await then polls until a condition holds. Loops from earlier tests keep running in
 * their daemon threads, so RUNS gathers entries from all tests and the assertions count by
 * distinct task name.
 */
package oss.taskscheduler.services;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oss.taskscheduler.dao.TxService;
import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.ExecutableTask;
import oss.taskscheduler.tasks.xml.Root;

/**
 * Runs task trees through TaskService.initAndRun, each in a daemon thread that polls until this
 * test class's JVM ends (surefire forks one JVM per test class).
 */
public class SchedulerTest {
	/** Names of the tasks run, in order; a name ending in "-slow" sleeps 1 s and then adds "... end". */
	static final List<String> RUNS = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Named as the class of every generated task; the name's suffix picks the behaviour.
	 */
	public static class Recorder extends ExecutableTask {
		public Recorder(Taskdata taskdata) {
			super(taskdata);
		}
		@Override
		public void execute() throws Exception {
			// Recorded before throwing, so each failed attempt and each retry adds one entry.
			RUNS.add(getTaskname());
			if (getTaskname().endsWith("-fail")) throw new Exception("fails on purpose");
			if (getTaskname().endsWith("-slow")) {
				Thread.sleep(1000);
				RUNS.add(getTaskname() + " end");
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final TaskService service;
	private final List<String> names = new ArrayList<String>();

	public SchedulerTest() throws Exception {
		service = new TaskService(null);
	}

	@After
	public void deleteTasks() throws Exception {
		// Also called by start before a run, so it clears both leftovers and this test's tasks.
		for (String name : names) service.deleteTask(name);
	}

	/** A null repeatperiod leaves the attribute out. */
	private static String task(String name, long startat, Integer repeatperiod, String more, String children) {
		// Keeps milliseconds, so the stored start can be compared exactly with startat.
		String at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(startat));
		// Each attribute closes the quote of the one before; for example task("a", t, null, "",
		// "") yields taskname='a', classname, startat and active='true', with no repeatperiod.
		return "<tasks taskname='" + name + "' classname='" + Recorder.class.getName() + "' startat='" + at
				+ (repeatperiod == null ? "" : "' repeatperiod='" + repeatperiod) + "' active='true' " + more + ">" + children + "</tasks>";
	}

	private Root load(boolean fastforwardonstart, String tasks) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), ("<root fastforwardonstart='" + fastforwardonstart + "'>" + tasks + "</root>").getBytes());
		return TaskService.load(file);
	}

	/** Deletes what an earlier run may have left under these names, then starts the program's loop. */
	private void start(final Root root, String... taskNames) throws Exception {
		// Names are added before deleteTasks so records left under them by an earlier run are
		// removed first.
		names.addAll(Arrays.asList(taskNames));
		deleteTasks();
		// initAndRun keeps polling, so it gets its own thread, and that thread is a daemon so it
		// does not keep the JVM alive.
		Thread poller = new Thread(() -> service.initAndRun(root));
		poller.setDaemon(true);
		poller.start();
	}

	private Taskdata stored(String name) throws Exception {
		return service.findTaskByName(name);
	}

	/** True once the task is stored with a start time other than startat, i.e. after its first run ended. */
	private boolean advanced(String name, long startat) throws Exception {
		return stored(name) != null && stored(name).getStartat().getTime() != startat;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms and gives up after 15 s; fail throws, which ends the loop.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) fail("timed out");
		}
	}

	@Test
	public void startRunsTheShippedRootTaskAndThenItsChild() throws Exception {
		Root root = TaskService.load(new File(getClass().getResource("/TaskManager.xml").toURI()));
		ExecutableTask task1 = root.getTaskList().get(0);
		ExecutableTask task2 = task1.getTaskList().get(0);
		assertEquals("oss.taskscheduler.example.Task1", task1.getClassname());
		assertEquals("oss.taskscheduler.example.Task2", task2.getClassname());
		// Renamed so its records don't share names with other tests' tasks.
		task1.setTaskname("shipped-Task1");
		task2.setTaskname("shipped-Task2");
		start(root, "shipped-Task1", "shipped-Task2");
		// The child's lastrun is set only after it runs, which the test expects to happen after
		// its root.
		await(() -> stored("shipped-Task2") != null && stored("shipped-Task2").getLastrun() != null);
		assertNotNull(stored("shipped-Task1").getLastrun());
		assertTrue(stored("shipped-Task1").isCleartostart());
		assertNotEquals(stored("shipped-Task1").getTaskid(), stored("shipped-Task2").getTaskid());
	}

	@Test
	public void dueTaskRunsOnceAndItsStartAdvancesByThePeriodOrStaysWithoutOne() throws Exception {
		// A start one second in the past makes the task due at once.
		long startat = System.currentTimeMillis() - 1000;
		start(load(false, task("repeat", startat, 60000, "", "") + task("repeat-noperiod", startat, null, "", "")), "repeat", "repeat-noperiod");
		await(() -> advanced("repeat", startat));
		// One run with a 60000 ms period moves the start to exactly startat + 60000.
		assertEquals(startat + 60000, stored("repeat").getStartat().getTime());
		assertNotNull(stored("repeat").getLastrun());
		assertEquals(1, Collections.frequency(RUNS, "repeat"));
		// Without a period the start stays in the past, so the task is due again and runs a second
		// time.
		await(() -> Collections.frequency(RUNS, "repeat-noperiod") >= 2);
		assertEquals(startat, stored("repeat-noperiod").getStartat().getTime());
	}

	@Test
	public void aTaskWhoseClassCannotBeLoadedLeavesTheNextDueTaskToRun() throws Exception {
		// Starting 1.5 s ahead leaves time to break one task's class before either is due.
		long startat = System.currentTimeMillis() + 1500;
		start(load(false, task("badclass-a", startat, 60000, "", "") + task("badclass-b", startat, 60000, "", "")), "badclass-a", "badclass-b");
		await(() -> stored("badclass-b") != null);
		// The class name change below reaches the loop only if the DAO hands out its stored
		// instances, which TaskServiceTest asserts for getById.
		List<Taskdata> order = new TxService().getTaskdataDao().getAll(-1, -1);
		order.removeIf(taskdata -> !names.contains(taskdata.getTaskname()));
		order.get(0).setClassname("no.such.Task");
		await(() -> RUNS.contains(order.get(1).getTaskname()));
	}

	@Test
	public void failingRunIsRepeatedErrorrepeatcounterTimes() throws Exception {
		long startat = System.currentTimeMillis() - 1000;
		// errorrepeatcounter 2 gives one run plus two repeats, 3 entries; a counter of 0 gives a
		// single entry.
		start(load(false, task("retry2-fail", startat, 60000, "errorrepeatcounter='2' errorrepeatdelay='100'", "")
				+ task("retry0-fail", startat, 60000, "errorrepeatcounter='0' errorrepeatdelay='100'", "")),
				"retry2-fail", "retry0-fail");
		// The start advances only after the run and all its repeats have ended.
		for (String name : names) {
			await(() -> advanced(name, startat));
		}
		assertEquals(3, Collections.frequency(RUNS, "retry2-fail"));
		assertEquals(1, Collections.frequency(RUNS, "retry0-fail"));
	}

	@Test
	public void runLongerThanTimeoutIsStopped() throws Exception {
		long startat = System.currentTimeMillis() - 1000;
		// The 300 ms timeout is shorter than Recorder's 1 s sleep.
		start(load(false, task("timeout-slow", startat, 60000, "timeout='300'", "")), "timeout-slow");
		await(() -> advanced("timeout-slow", startat));
		// 1.2 s more would be enough for an unstopped run to add "timeout-slow end".
		Thread.sleep(1200);
		assertTrue(RUNS.contains("timeout-slow"));
		assertFalse(RUNS.contains("timeout-slow end"));
	}

	@Test
	public void childRunsAfterItsRootAndTheRootWaitsForIt() throws Exception {
		long startat = System.currentTimeMillis() - 1000;
		// The child sits inside the root's element; both repeat every 300 ms, and the child has
		// ignorestartat set.
		start(load(false, task("chain-root", startat, 300, "", task("chain-child-slow", startat, 300, "ignorestartat='true'", ""))),
				"chain-root", "chain-child-slow");
		// The root's second run shows that the first chain has finished.
		await(() -> Collections.frequency(RUNS, "chain-root") >= 2);
		List<String> chain = new ArrayList<String>(RUNS);
		chain.removeIf(run -> !run.startsWith("chain-"));
		// The root runs again only after the slow child's end entry, so it waits for its child.
		assertEquals(Arrays.asList("chain-root", "chain-child-slow", "chain-child-slow end", "chain-root"), chain.subList(0, 4));
	}

	@Test
	public void fastForwardMovesAPastStartToTheNextPeriodBoundary() throws Exception {
		final int hour = 3600000;
		long startat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse("2020-01-01T10:00").getTime();
		long before = System.currentTimeMillis();
		Root root = load(true, task("fastforward-noperiod", startat, null, "", "") + task("fastforward", startat, hour, "", ""));
		// All tasks are inactive, so nothing runs and only the fast-forward on start changes the
		// stored start.
		for (ExecutableTask task : root.getTaskList()) task.setActive(false);
		start(root, "fastforward-noperiod", "fastforward");
		await(() -> stored("fastforward") != null);
		assertEquals(startat, stored("fastforward-noperiod").getStartat().getTime());
		long moved = stored("fastforward").getStartat().getTime();
		// Example: with now at startat + 5.5 h, the start moves to startat + 6 h, a whole number
		// of hours, after before, and at most one hour past now.
		assertEquals(0, (moved - startat) % hour);
		assertTrue(moved > before);
		assertTrue(moved - hour <= System.currentTimeMillis());
	}

	@Test
	public void adapterMakesTheTaskdataTransactionsAndServices() throws Exception {
		final List<String> made = Collections.synchronizedList(new ArrayList<String>());
		// Each factory method records its call before building the real object.
		service.setAdapter(new TaskServiceAdapter() {
			@Override
			public Taskdata createTaskdata(String taskname, Date startat, int errorrepeatcounter, int errorrepeatdelay, boolean active, String classname, boolean cleartostart, boolean ignorestartat) {
				made.add("taskdata");
				return new Taskdata(taskname, startat, errorrepeatcounter, errorrepeatdelay, active, classname, cleartostart, ignorestartat);
			}
			@Override
			public TxService startTx() {
				made.add("tx");
				return new TxService();
			}
			@Override
			public TaskService createNewTaskService(TxService startTx) throws Exception {
				made.add("service");
				return new TaskService(startTx);
			}
		});
		start(load(false, task("adapter", System.currentTimeMillis() - 1000, 60000, "", "")), "adapter");
		await(() -> RUNS.contains("adapter"));
		// Exactly one call of each, in this order, for the single task.
		assertEquals(Arrays.asList("taskdata", "tx", "service"), made);
	}
}
