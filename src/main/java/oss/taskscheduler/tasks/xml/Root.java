/*
 * Maps the XML root element to Java: each repeated tasks element becomes a TaskDefinition and the
 * fastforwardonstart attribute becomes a boolean, both bound through getters and setters because
 * access is PROPERTY.
 */
package oss.taskscheduler.tasks.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import oss.taskscheduler.tasks.ExecutableTask;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class Root {

	private List<TaskDefinition> tasks;
	/**
	 * Stays false when the attribute is absent.
	 */
	private boolean fastforwardonstart;

	@XmlElement
	protected List<TaskDefinition> getTasks() {
		return tasks;
	}

	protected void setTasks(List<TaskDefinition> tasks) {
		this.tasks = tasks;
	}

	@XmlTransient
	public List<ExecutableTask> getTaskList() {
		if (tasks != null) {
			// The unchecked cast through the raw List holds because every element is a
			// TaskDefinition, a subclass of ExecutableTask; the same list is returned, not a copy.
			return (List<ExecutableTask>)(List)tasks;
		}else{
			// Without any tasks elements the field stays null, so callers get an empty list.
			return new ArrayList<ExecutableTask>();
		}
	}

	@XmlAttribute
	public boolean isFastforwardonstart() {
		return fastforwardonstart;
	}

	public void setFastforwardonstart(boolean fastforwardonstart) {
		this.fastforwardonstart = fastforwardonstart;
	}

}
