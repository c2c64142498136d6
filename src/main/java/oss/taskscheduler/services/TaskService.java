/*
 * Schedules persisted tasks. initAndRun registers the XML task tree, stores a Taskdata record for
 * each task through the DAO, and then polls for due tasks every 600 ms. A due task that is
 * registered and clear to start gets a fresh instance made from its class name. That instance runs
 * on its own thread with a timeout, inside a new transaction and TaskService made by the adapter.
 * executeTask runs the task with error repeats, marks its child tasks clear to start, and saves
 * the next start time. The registry map and its ExecutableTask objects are shared between the
 * polling loop and the worker threads.
 */
package oss.taskscheduler.services;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oss.taskscheduler.dao.TaskdataDao;
import oss.taskscheduler.dao.TxService;
import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.ExecutableTask;
import oss.taskscheduler.tasks.xml.Root;

public class TaskService {
	private static final Log LOG = LogFactory.getLog(TaskService.class);
	/**
	 * All DAO calls of this instance go through the TxService given to the constructor, or through
	 * the one made here when none is given.
	 */
	protected TaskdataDao taskdataDao;
	/**
	 * Factory for Taskdata records, per-run transactions and per-run TaskService instances;
	 * setAdapter replaces it.
	 */
	private TaskServiceAdapter adapter =null;
	public TaskService(TxService transaction)  throws Exception {
		if(transaction==null) transaction = new TxService();
		taskdataDao = transaction.getTaskdataDao();
		adapter = new TaskServiceAdapter() {
			@Override
			public Taskdata createTaskdata(String taskname,Date startat,int errorrepeatcounter,int errorrepeatdelay,boolean active,String classname,boolean cleartostart,boolean ignorestartat) {
				return new Taskdata(taskname,startat,errorrepeatcounter,errorrepeatdelay,active,classname,cleartostart,ignorestartat);
			}
			@Override
			public TxService startTx() {
				return new TxService();
			}
			@Override
			public TaskService createNewTaskService(TxService transaction) throws Exception {
				return new TaskService(transaction);
			}
		};
	}
	public boolean existsTask(String taskname) throws Exception {
		return taskdataDao.existsTask(taskname);
	}
	public Taskdata findTaskByName(String taskname) throws Exception {
		return taskdataDao.findTaskByName(taskname);
	}
	public Taskdata createNewTask(String taskname,String classname, Date startat,Integer repeatperiod,int errorrepeatcounter,int errorrepeatdelay,boolean active,boolean ignorestartat,Integer timeout) throws Exception {
		// An existing name returns null and leaves the stored record and its startat untouched.
		// The new record is saved with cleartostart false.
		if(existsTask(taskname)) return null;
		Taskdata taskdata = adapter.createTaskdata(taskname,startat,errorrepeatcounter,errorrepeatdelay,active,classname,false,ignorestartat);
		taskdata.setRepeatperiod(repeatperiod);
		taskdata.setTimeout(timeout);
		taskdataDao.save(taskdata);
		return taskdata;
	}
	public void deleteTask(String taskname) throws Exception {
		taskdataDao.deleteTask(taskname);
	}
	private List<Taskdata> findTasksToStart(int offset,int limit) throws Exception {
		return taskdataDao.findTasksToStart(new Date(), offset, limit);
	}
	/**
	 * A missing task is only logged, never thrown.
	 */
	public void setTaskClearToStart(final String taskname,final boolean cleartostart) throws Exception {
		Taskdata taskdata = findTaskByName(taskname);
		if(taskdata!=null) {
			taskdata.setCleartostart(cleartostart);
			taskdataDao.save(taskdata);
		} else {
			LOG.warn("Task not found: taskname: "+taskname);
		}		
	}
	/**
	 * The task's name must be a key of taskInRegistry, whose entry holds the root flag and the
	 * child list.
	 */
	public void executeTask(final ExecutableTask task,final HashMap<String,ExecutableTask> taskInRegistry) throws Exception {
		// These values are captured before execution, so the next start below is computed from the
		// startat the run began with.
		final int errorrepeatcounter = task.getErrorrepeatcounter();
		final int errorrepeatdelay = task.getErrorrepeatdelay();
		final Integer repeatperiod = task.getRepeatperiod();
		final Date startat= task.getStartat();
		final boolean active = task.isActive();
		final String taskname = task.getTaskname();
		final boolean ignorestartat = task.isIgnorestartat();
		final ExecutableTask registeredTask = taskInRegistry.get(taskname);
				
		// A root task is skipped while any descendant's stored record is still clear to start.
		if(registeredTask.isRootTask() && !allChildsStopped(registeredTask.getTaskList())) return;
		// A task that is inactive, or not yet due without ignorestartat, neither runs nor gets
		// rescheduled.
		if(active&&(ignorestartat||startat.before(new Date()))) {
			int errorcounter = 0; boolean executeagain;
			LOG.info("Task starting: "+taskname);
			do try {
				// lastrun is set on every attempt, including repeats.
				task.getTaskdata().setLastrun(new Date());
				task.execute();
				// Children are marked clear to start only after a successful execute. Database
				// errors here are retried without end and never count as task errors.
				new RepeatUntilSuccess() {
					@Override
					public void repeatUntilSuccess() throws Exception {
						for(ExecutableTask executableTask:registeredTask.getTaskList()) {
							final Taskdata taskdata = executableTask.getTaskdata();
							setTaskClearToStart(taskdata.getTaskname(),true);
						}
					}
					@Override
					protected void handleError(Throwable e) {
						LOG.error("Database-Access-Problem.", e);
					}
				}.run();
				executeagain = false;
			} catch (Throwable e) {
				try {LOG.error("Exception in Task "+taskname,e);} catch (Throwable e2) {}
				// errorcounter is incremented after the comparison. With errorrepeatcounter 2,
				// failures one and two repeat, and the third stops because 2 < 2 is false, so
				// there are at most 3 attempts. A value of 0 or less gives no repeat.
				if(errorrepeatcounter>0 && errorcounter++<errorrepeatcounter) {
					executeagain = true;
					try {
						LOG.error("Repeat "+errorcounter);
						// errorrepeatdelay is a delay in milliseconds.
						Thread.currentThread().sleep(errorrepeatdelay);
					} catch (Throwable e2) {}
				} else executeagain = false;
			} while(executeagain);
			LOG.info("Task ended: "+taskname);
			// Runs whether the attempts succeeded or not, so a failed task is still rescheduled
			// and saved.
			new RepeatUntilSuccess() {
				@Override
				public void repeatUntilSuccess() throws Exception {
					// Only children lose their stored flag, so they wait until their parent marks
					// them clear again.
					if(!registeredTask.isRootTask()) task.setCleartostart(false);
					// Adds repeatperiod to the previous start, not to now, so missed periods run
					// back to back; without a repeatperiod the start time stays.
					if(repeatperiod!=null) {
						task.setStartat(new Date(repeatperiod+startat.getTime()));
					}
					// This saves the Taskdata of the fresh instance built from the stored record,
					// not the registry's instance.
					taskdataDao.save(task.getTaskdata());
				}
				@Override
				protected void handleError(Throwable e) {
					LOG.error("Database-Access-Problem.", e);
				}
			}.run();
		}
	}
	/**
	 * Checks the stored flag of every direct child first, then recurses into each child's
	 * children. An empty list returns true.
	 */
	private boolean allChildsStopped(List<ExecutableTask> taskList) throws Exception {
		for(ExecutableTask task:taskList) {
			final String taskname = task.getTaskname();
			final Taskdata taskdata = findTaskByName(taskname);
			if(taskdata.isCleartostart()) return false;
		}
		for(ExecutableTask task:taskList) {
			if(!allChildsStopped(task.getTaskList())) return false;
		}
		return true;
	}
	/**
	 * Catches and logs every Exception, so one poll's failure does not end the polling loop.
	 */
	public void findAndStartCurrentTasks(final HashMap<String,ExecutableTask> taskInRegistry) {
		try {
			// -1, -1 is passed as offset and limit for the whole due list.
			final List<Taskdata> taskdatas = findTasksToStart(-1, -1);
			LOG.info("Tasks ready to start: "+taskdatas.size());
			for(Taskdata taskdata:taskdatas) {
				// Records that are due but missing from the registry are skipped.
				final ExecutableTask executable = taskInRegistry.get(taskdata.getTaskname());
				Integer timeout = executable!=null ? executable.getTimeout() : null;
				// -1 makes ThreadWithTimeout wait without a limit.
				if(timeout==null) timeout = -1;
				// The registry flag is set false by the worker for the length of the run, so the
				// next polls skip a task that is still running.
				if(executable!=null&&executable.isCleartostart()) {
					final String classname = taskdata.getClassname();
					// The task class must have a public constructor taking Taskdata; a task whose class
					// cannot be made is skipped, and the later due tasks still start.
					final ExecutableTask executableTask;
					try {
						executableTask = (ExecutableTask) Class.forName(classname).getConstructor(Taskdata.class).newInstance(taskdata);
					} catch (Exception e) {
						LOG.error("", e);
						continue;
					}
					ThreadWithTimeout.asyncRun(new Runnable() {
						@Override
						public void run() {
							// Each run has its own transaction and TaskService. It commits on
							// success and rolls back on any Throwable.
							final TxService startTx = adapter.startTx();
							try {
								executable.setCleartostart(false);
								adapter.createNewTaskService(startTx).executeTask(executableTask, taskInRegistry);
								startTx.commit();
							} catch (Throwable e1) {
								LOG.error("", e1);
								try {
									startTx.rollback();
								} catch (Exception e) {
									LOG.error("", e);
								}
							} finally {
								// Restored even after a failure or rollback, so the next poll can
								// start the task again.
								executable.setCleartostart(true);
							}
						}
					},timeout);
				}
			}
		} catch (Exception e) {
			LOG.error("", e);
		}
	}
	/**
	 * Never returns. Polling continues with whatever was registered even if task creation failed
	 * part way.
	 */
	public void initAndRun(Root root) {
		final boolean fastforwardonstart = root.isFastforwardonstart();
		final List<ExecutableTask> taskList = root.getTaskList();
		final HashMap<String,ExecutableTask> taskInRegistry = new HashMap<String,ExecutableTask>();
		try {
			createTasks(taskInRegistry,taskList,true,fastforwardonstart);
		} catch (Exception e) {
			LOG.error("Failed to create tasks.", e);
		}
		while(true) {
			try {findAndStartCurrentTasks(taskInRegistry);} catch (Throwable e) {LOG.error("",e);}
			try {
				Thread.currentThread().sleep(600);
			} catch (InterruptedException e) {}
		}
	}
	/**
	 * Walks the tree depth first. Only top-level tasks are marked root and stored clear to start;
	 * children get only their in-memory flag set.
	 */
	private void createTasks(HashMap<String, ExecutableTask> taskInRegistry,List<ExecutableTask> taskList,boolean rootTask,boolean fastforwardonstart) throws Exception {
		if(taskList==null) return;
		for(ExecutableTask task:taskList) {
			task.setCleartostart(true);
			final Taskdata taskdata = task.getTaskdata();
			final String taskname = taskdata.getTaskname();
			final String classname = taskdata.getClassname();
			Date startat = taskdata.getStartat();
			final Integer repeatperiod = taskdata.getRepeatperiod();
			final int errorrepeatcounter = taskdata.getErrorrepeatcounter();
			final int errorrepeatdelay = taskdata.getErrorrepeatdelay();
			final boolean active = taskdata.isActive();
			final boolean ignorestartat = taskdata.isIgnorestartat();
			final Integer timeout = taskdata.getTimeout();
			// Example: startat 10:00, repeatperiod 3600000 ms and now 12:30 give 9000000 / 3600000
			// = 2, plus 1 = 3 periods, so the start becomes 13:00, the first slot after now. This
			// affects only new records, because createNewTask keeps existing ones.
			if(fastforwardonstart&&repeatperiod!=null&&repeatperiod>0&&startat.before(new Date())) {
				final Date now = new Date();
				final long start = startat.getTime();
				startat = new Date(start+(((now.getTime()-start)/repeatperiod+1)*repeatperiod));
			}
			// A duplicate name replaces the earlier registry entry.
			taskInRegistry.put(taskname,task);
			createNewTask(taskname,classname,startat,repeatperiod,errorrepeatcounter,errorrepeatdelay,active,ignorestartat,timeout);
			if(rootTask) {
				task.setRootTask(true);
				setTaskClearToStart(taskname,true);
			}
			createTasks(taskInRegistry,task.getTaskList(),false,fastforwardonstart);
		}
	}
	/**
	 * Unmarshals the XML file with JAXB into a Root holding the top-level task list.
	 */
	public static Root load(File file) throws Exception {
		JAXBContext jaxb = JAXBContext.newInstance(Root.class);	
		Unmarshaller unmarshaller = jaxb.createUnmarshaller();
		return (Root) unmarshaller.unmarshal(file);
	}
	public void setAdapter(TaskServiceAdapter adapter) {
		this.adapter = adapter;
	}
}
