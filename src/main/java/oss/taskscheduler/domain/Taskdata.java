package oss.taskscheduler.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * 
 * The task data table contains all data and state information about tasks.
 * 
 * 
 */
public class Taskdata implements Serializable {

	/**
	 * Instances are persisted by Java serialization inside the data store; changing fields can
	 * make stored files unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Primary key. Uniquely identifies the task. */
	private String taskid;
	
	/** Readable name for the task. */
	private String taskname;
	
	/** When the task starts. */
	private Date startat;
	
	/** Time interval to repeat. */
	private Integer repeatperiod;
	
	/** Number of times the task will be repeated on failure. */
	private int errorrepeatcounter;

	/** Time interval between retries. */
	private int errorrepeatdelay;
	
	/** Full classname of the executable component. */
	private String classname;
		
	/** If true, the item is active */
	private boolean active;
	
	/** If true, the task is ready to start. */
	private boolean cleartostart;	

	/** If true, the start time will be ignored. */
	private boolean ignorestartat;

	/** The most recent time the task was executed. */
	private Date lastrun;

	/** Task timeout. */
	private Integer timeout;
	
	/**
	 * Empty constructor.
	 */
	public Taskdata() {
	}

	/**
	 * Constructor 
	 */
	public Taskdata(String taskname, Date startat, int errorrepeatcounter, int errorrepeatdelay, boolean active, String classname, boolean cleartostart, boolean ignorestartat) {
		// Each construction generates a new random id, so two tasks with the same name still get
		// distinct keys.
		this.taskid = UUID.randomUUID().toString();
		this.taskname = taskname;
		// startat is stored as given; findTasksToStart dereferences it unless ignorestartat is
		// set, so a null value fails there.
		this.startat = startat;
		this.errorrepeatcounter = errorrepeatcounter;
		this.errorrepeatdelay = errorrepeatdelay;
		this.active = active;
		this.classname = classname;
		this.cleartostart = cleartostart;
		this.ignorestartat = ignorestartat;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public String getTaskname() {
		return taskname;
	}

	public void setTaskname(String taskname) {
		this.taskname = taskname;
	}
	
	public Date getStartat() {
		return startat;
	}

	public void setStartat(Date startat) {
		this.startat = startat;
	}
	
	/**
	 * repeatperiod and timeout are Integer and may be null, as this constructor never sets them.
	 */
	public Integer getRepeatperiod() {
		return repeatperiod;
	}

	public void setRepeatperiod(Integer repeatperiod) {
		this.repeatperiod = repeatperiod;
	}
		
	public int getErrorrepeatcounter() {
		return errorrepeatcounter;
	}

	public void setErrorrepeatcounter(int errorrepeatcounter) {
		this.errorrepeatcounter = errorrepeatcounter;
	}
	
	public int getErrorrepeatdelay() {
		return errorrepeatdelay;
	}

	public void setErrorrepeatdelay(int errorrepeatdelay) {
		this.errorrepeatdelay= errorrepeatdelay;
	}
			
	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCleartostart() {
		return cleartostart;
	}

	public void setCleartostart(boolean cleartostart) {
		this.cleartostart = cleartostart;
	}	

	public boolean isIgnorestartat() {
		return ignorestartat;
	}

	public void setIgnorestartat(boolean ignorestartat) {
		this.ignorestartat= ignorestartat;
	}
		
	public Date getLastrun() {
		return lastrun;
	}

	public void setLastrun(Date lastrun) {
		this.lastrun = lastrun;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

}
