/*
 * Checks the file store in two settings: the fixed directory that saving a task writes to, and a
 * temporary folder driven through DataStoreManager directly. A data file counts only with its
 * "-ready" marker: SimpleDB.load reads a marked data2 ahead of data1, save fails when data2 cannot
 * be written, and restore deletes unmarked files and markers that have no data.
 */
package oss.taskscheduler.dao;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oss.taskscheduler.domain.Taskdata;

public class StoreTest {
	/**
	 * dao.save is expected to write data1 and data1-ready here, so the DataStoreManager in the
	 * tests is pointed at the same directory.
	 */
	private static final String DIR = "/home/taskscheduler";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void saveReplacesData1AndLoadPrefersAMarkedData2() throws Exception {
		TaskdataDao dao = new TxService().getTaskdataDao();
		Taskdata taskdata = new Taskdata("store-task", new Date(), 0, 0, true, "none", false, false);
		dao.save(taskdata);
		DataStoreManager dsm = new DataStoreManager(DIR);
		File data2 = new File(DIR, "data2");
		try {
			assertTrue(new File(DIR, "data1").exists() && new File(DIR, "data1-ready").exists());
			assertFalse(data2.exists());
			// A serialized empty Hashtable, written raw with no marker, so load must ignore it and
			// still find the saved task.
			ByteArrayOutputStream empty = new ByteArrayOutputStream();
			new ObjectOutputStream(empty).writeObject(new Hashtable<String, Object>());
			Files.write(data2.toPath(), empty.toByteArray());
			SimpleDB.load();
			assertNotNull("data2 without marker is passed over", dao.getById(taskdata.getTaskid()));
			// store writes the marker too, so the next load takes data2's empty table and the task
			// is gone.
			dsm.store("data2", empty.toByteArray());
			SimpleDB.load();
			assertNull("a marked data2 is read first", dao.getById(taskdata.getTaskid()));
		} finally {
			// Removing data2 and reloading lets later tests see data1's contents again.
			dsm.remove("data2");
			SimpleDB.load();
			dao.deleteTask("store-task");
		}
	}

	@Test
	public void saveFailsWhenTheStoreCannotBeWritten() throws Exception {
		File data2 = new File(DIR, "data2");
		// A directory under the data2 name makes writing data2 fail.
		data2.mkdir();
		try {
			new TxService().getTaskdataDao().save(new Taskdata("unsaved-task", new Date(), 0, 0, true, "none", false, false));
			// fail throws an AssertionError, which is not an Exception, so the catch below does
			// not swallow it.
			fail("save reported success");
		} catch (Exception expected) {
		} finally {
			data2.delete();
			SimpleDB.load();
		}
	}

	@Test
	public void readNeedsTheMarkerAndRestoreDeletesHalfStoredFiles() throws Exception {
		File dir = folder.getRoot();
		DataStoreManager dsm = new DataStoreManager(dir.getPath());
		// The name is chosen by store, and the listing below shows it writes both name and name +
		// "-ready".
		String name = dsm.store(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, dsm.read(name));
		new File(dir, "unmarked").createNewFile();
		new File(dir, "orphan-ready").createNewFile();
		try {
			dsm.read("unmarked");
			fail("read an unmarked file");
		} catch (Exception expected) {
		}
		dsm.restore();
		String[] left = dir.list();
		// File.list has no set order, and name sorts before name + "-ready" because it is a prefix
		// of it.
		Arrays.sort(left);
		assertArrayEquals(new String[] {name, name + "-ready"}, left);
	}
}
