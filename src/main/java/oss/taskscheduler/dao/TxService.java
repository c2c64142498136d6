/*
 * Loads the stored tables once at class initialization; commit saves them, while rollback reloads
 * the last saved copy, dropping unsaved changes.
 */
package oss.taskscheduler.dao;

public class TxService {

	static {
		SimpleDB.load();
	}
	
	/**
	 * Returns a DAO for Taskdata objects.
	 */
	public TaskdataDao getTaskdataDao() throws Exception {
		return new TaskdataDao();
	}

	public void commit() throws Exception {
		SimpleDB.save();
	}

	public void rollback() {
		SimpleDB.load();
	}
	
}
