/*
 * Base class for a schedulable task described by JAXB-annotated properties and backed by a
 * Taskdata record. Most accessors read and write that record, so changes made through them reach
 * what the DAO saves. TaskService builds a fresh subclass instance for each run through a public
 * constructor taking Taskdata, then calls execute. Nested task definitions form the child list.
 */
package oss.taskscheduler.tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.xml.TaskDefinition;

@XmlAccessorType(XmlAccessType.PROPERTY)
public abstract class ExecutableTask {
	private static final long serialVersionUID = 1L;
	/**
	 * Every delegating accessor reads this record, so it must be set before any of them is called.
	 */
	private Taskdata taskData;
	/**
	 * Nested child definitions from the XML element; null when there are none.
	 */
	private List<TaskDefinition> tasks;
	/**
	 * Kept only on this object and never stored in Taskdata. TaskService sets it on top-level
	 * tasks.
	 */
	private boolean rootTask = false;
	@SuppressWarnings("unused")
	private ExecutableTask(){}
	public ExecutableTask(final Taskdata taskData) {
		this.taskData=taskData;
	}
	/**
	 * equals and hashCode both delegate to the Taskdata record; obj is handed to the record's
	 * equals as given.
	 */
	public boolean equals(Object obj) {
		return taskData.equals(obj);
	}
	public abstract void execute()  throws Exception;
	@XmlElement
	protected List<TaskDefinition> getTasks() {
		return tasks;
	}
	protected void setTasks(List<TaskDefinition> tasks) {
		this.tasks = tasks;
	}
	@XmlTransient
	public List<ExecutableTask> getTaskList() {
		if(tasks!=null) return (List)tasks;
		return new ArrayList<ExecutableTask>();
	}
	@XmlAttribute
	public int getErrorrepeatcounter() {
		return taskData.getErrorrepeatcounter();
	}
	@XmlAttribute
	public int getErrorrepeatdelay() {
		return taskData.getErrorrepeatdelay();
	}
	@XmlAttribute
	public Integer getRepeatperiod() {
		return taskData.getRepeatperiod();
	}
	@XmlAttribute
	public Date getStartat() {
		return taskData.getStartat();
	}
	@XmlTransient
	public String getTaskid() {
		return taskData.getTaskid();
	}
	@XmlAttribute
	public String getTaskname() {
		return taskData.getTaskname();
	}
	public int hashCode() {
		return taskData.hashCode();
	}
	@XmlAttribute
	public boolean isActive() {
		return taskData.isActive();
	}
	public void setActive(boolean active) {
		taskData.setActive(active);
	}
	public void setErrorrepeatcounter(int errorrepeatcounter) {
		taskData.setErrorrepeatcounter(errorrepeatcounter);
	}
	public void setErrorrepeatdelay(int errorrepeatdelay) {
		taskData.setErrorrepeatdelay(errorrepeatdelay);
	}
	public void setRepeatperiod(Integer repeatperiod) {
		taskData.setRepeatperiod(repeatperiod);
	}
	public void setStartat(Date startat) {
		taskData.setStartat(startat);
	}
	public void setTaskid(String taskid) {
		taskData.setTaskid(taskid);
	}
	public void setTaskname(String taskname) {
		taskData.setTaskname(taskname);
	}
	public String toString() {
		return taskData.toString();
	}
	public Taskdata getTaskdata() {
		return taskData;
	}
	@XmlAttribute
	public String getClassname() {
		return taskData.getClassname();
	}
	public void setClassname(String classname) {
		taskData.setClassname(classname);
	}
	@XmlTransient
	public boolean isRootTask() {
		return rootTask;
	}
	public void setRootTask(boolean root) {
		this.rootTask = root;
	}
	@XmlTransient
	public boolean isCleartostart() {
		return taskData.isCleartostart();
	}
	public void setCleartostart(boolean cleartostart) {
		taskData.setCleartostart(cleartostart);
	}
	@XmlAttribute
	public boolean isIgnorestartat() {
		return taskData.isIgnorestartat();
	}
	public void setIgnorestartat(boolean ignorestartat) {
		taskData.setIgnorestartat(ignorestartat);
	}
	@XmlAttribute
	public Integer getTimeout() {
		return taskData.getTimeout();
	}
	public void setTimeout(Integer timeout) {
		taskData.setTimeout(timeout);
	}	
}
