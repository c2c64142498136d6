package oss.taskscheduler.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oss.taskscheduler.domain.Taskdata;

public class TaskdataDao {
	private static final Log LOG = LogFactory.getLog(TaskdataDao.class);
	
	/**
	 * Saves a Taskdata object, creates it when it not yet exists.
	 * 
	 * @param pojo The POJO to save
	 */
	public void save(Taskdata pojo) throws Exception {
		// Keyed by task id; saving an existing id replaces the entry.
		SimpleDB.getTaskdataTable().put(pojo.getTaskid(), pojo);
		SimpleDB.save();
	}

	public boolean existsTask(String name) {
		Taskdata task = findTaskByName(name);
		return (task != null);
	}

	/**
	 * Linear scan; returns the first match when several tasks share a name, in hash order.
	 */
	public Taskdata findTaskByName(String name) {
		Taskdata pojo;
		for (Serializable obj : SimpleDB.getTaskdataTable().values()) {
			pojo = (Taskdata)obj;
			if (pojo.getTaskname().equals(name)) {
				return pojo;
			}
		}
		return null;
	}

	public void deleteTask(String name) throws Exception {		
		Taskdata pojo;
		Hashtable<String, Serializable> table = SimpleDB.getTaskdataTable();
		// Create a copy to avoid concurrent modifications.
		Collection<Serializable> collection = table.values();
		// Iterating a snapshot lets entries be removed from the live table inside the loop.
		ArrayList<Serializable> copy = new ArrayList<Serializable>(collection);
		for (Serializable obj : copy) {
			pojo = (Taskdata)obj;
			if (pojo.getTaskname().equals(name)) {
				table.remove(pojo.getTaskid());
			}
		}
		SimpleDB.save();
	}

	/** 
	 * Returns a list of Taskdata objects.
	 * 
	 * @param offset index of the first entry, or -1 for all entries
	 * @param limit maximum number of entries
	 */
	public List<Taskdata> getAll(final int offset, final int limit) {
		ArrayList<Taskdata> list = new ArrayList<Taskdata>();
		for (Serializable pojo : SimpleDB.getTaskdataTable().values()) {
			list.add((Taskdata)pojo);
		}
		// An offset of -1 ignores limit and returns everything.
		if (offset == -1) {
			return list;
		} else {
			int end;
			// Clamps the end so a page past the tail is shorter, e.g. size 5, offset 3, limit 4
			// gives items 3 to 4.
			if (offset + limit > list.size()) {
				end = list.size();
			} else {
				end = offset + limit;
			}
			return list.subList(offset, end);
		}
	}

	/**
	 * Counts via a full copy of the table.
	 */
	public Long countAll() {
		return (long)(getAll(-1, -1).size());
	}

	public Taskdata getById(String taskid) throws Exception {
		return (Taskdata)SimpleDB.getTaskdataTable().get(taskid);
	}

	/**
	 * Unlike save and deleteTask, this does not persist; the caller must commit.
	 */
	public void delete(Taskdata instance) throws Exception {
		SimpleDB.getTaskdataTable().remove(instance.getTaskid());
	}

	/**
	 * Fetch a list of tasks that need to be started.
	 * 
	 * @param startAt
	 * @param offset index of the first entry, or -1 for all entries
	 * @param limit maximum number of entries
	 */
	public List<Taskdata> findTasksToStart(final Date startAt, final int offset, final int limit) throws Exception {
		Taskdata pojo;
		ArrayList<Taskdata> foundTasks = new ArrayList<Taskdata>();
		// Retrieve data with start date before given start date.
		for (Serializable obj : SimpleDB.getTaskdataTable().values()) { 
			pojo = (Taskdata)obj;
			// A task is due when active, clear to start, and either ignoring its start time or
			// scheduled strictly before startAt.
			if (pojo.isActive() && pojo.isCleartostart() && (pojo.isIgnorestartat() || pojo.getStartat().before(startAt))) {
				foundTasks.add(pojo);
			}
		}
		if (offset == -1) {
			return foundTasks;
		} else {
			// Same clamping as getAll; an offset beyond the size still throws.
			int end = offset + limit;
			if (end > foundTasks.size()) {
				end = foundTasks.size();
			}
			return foundTasks.subList(offset, end);
		}
	}

}
