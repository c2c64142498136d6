/*
 * Exercises TaskService and TaskdataDao over one TxService: creating, flagging and deleting tasks
 * by name, which stored tasks count as due, how paging bounds are clamped, and what commit and
 * rollback keep.
 */
package oss.taskscheduler.services;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import oss.taskscheduler.dao.TaskdataDao;
import oss.taskscheduler.dao.TxService;
import oss.taskscheduler.domain.Taskdata;

public class TaskServiceTest {
	/**
	 * The DAO and the service in the first test share this transaction, so commit and rollback act
	 * on both.
	 */
	private final TxService tx = new TxService();
	private final TaskdataDao dao;

	public TaskServiceTest() throws Exception {
		dao = tx.getTaskdataDao();
	}

	private Taskdata save(String name, long startat, boolean active, boolean cleartostart, boolean ignorestartat) throws Exception {
		Taskdata taskdata = new Taskdata(name, new Date(startat), 0, 0, active, "none", cleartostart, ignorestartat);
		dao.save(taskdata);
		return taskdata;
	}

	@Test
	public void storedTaskKeepsItsSettingsAndDeleteTaskRemovesEveryTaskOfTheName() throws Exception {
		TaskService service = new TaskService(tx);
		service.deleteTask("service-task");
		Taskdata created = service.createNewTask("service-task", "none", new Date(), 1000, 0, 0, true, false, null);
		assertFalse(created.isCleartostart());
		// A second create under an existing name returns null and leaves the first task's period
		// of 1000.
		assertNull(service.createNewTask("service-task", "none", new Date(), 2000, 0, 0, true, false, null));
		assertEquals(Integer.valueOf(1000), service.findTaskByName("service-task").getRepeatperiod());
		service.setTaskClearToStart("service-task", true);
		assertTrue(service.findTaskByName("service-task").isCleartostart());
		// An unknown name is expected to pass without an exception.
		service.setTaskClearToStart("service-unknown", true);
		// A second record with the same name, saved through the DAO, so deleteTask must remove
		// both.
		save("service-task", 0, true, false, false);
		service.deleteTask("service-task");
		assertFalse(service.existsTask("service-task"));
	}

	@Test
	public void daoFindsOnlyDueTasksAndClampsPages() throws Exception {
		long now = System.currentTimeMillis();
		List<Taskdata> saved = new ArrayList<Taskdata>();
		// Due means active, clear to start, and a start no later than now unless ignorestartat is
		// set; only dao-due and dao-ignorestartat pass.
		saved.add(save("dao-due", now - 60000, true, true, false));
		saved.add(save("dao-inactive", now - 60000, false, true, false));
		saved.add(save("dao-not-clear", now - 60000, true, false, false));
		saved.add(save("dao-future", now + 60000, true, true, false));
		saved.add(save("dao-ignorestartat", now + 60000, true, true, true));
		try {
			List<String> due = new ArrayList<String>();
			for (Taskdata taskdata : dao.findTasksToStart(new Date(now), -1, -1)) {
				if (taskdata.getTaskname().startsWith("dao-")) due.add(taskdata.getTaskname());
			}
			due.sort(null);
			assertEquals(List.of("dao-due", "dao-ignorestartat"), due);
			assertEquals(1, dao.findTasksToStart(new Date(now), 0, 1).size());
			int count = dao.countAll().intValue();
			// -1 for both bounds returns every record.
			assertEquals(count, dao.getAll(-1, -1).size());
			// Paging is clamped to the records left; for example, with 10 records, offset 9 and
			// size 5 give 1.
			assertEquals(1, dao.getAll(count - 1, 5).size());
			assertSame(saved.get(0), dao.getById(saved.get(0).getTaskid()));
		} finally {
			for (Taskdata taskdata : saved) dao.delete(taskdata);
			// Deleting and committing keeps these records out of later runs.
			tx.commit();
		}
	}

	@Test
	public void deleteIsSavedOnCommitAndRollbackReloadsTheSavedState() throws Exception {
		String id = save("tx-task", 0, true, false, false).getTaskid();
		dao.delete(dao.getById(id));
		assertNull(dao.getById(id));
		// Rollback reloads the saved state, which still holds the record deleted above.
		tx.rollback();
		assertNotNull(dao.getById(id));
		dao.delete(dao.getById(id));
		tx.commit();
		// After the commit the saved state lacks the record, so rollback does not bring it back.
		tx.rollback();
		assertNull(dao.getById(id));
	}
}
