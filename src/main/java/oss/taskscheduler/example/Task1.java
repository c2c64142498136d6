/*
 * Example task that logs its name and prints it with the current time on each call to execute.
 */
package oss.taskscheduler.example;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.ExecutableTask;

public class Task1 extends ExecutableTask {

	private static final Log LOG = LogFactory.getLog(Task1.class);
	private int i = 2;

	public Task1(Taskdata taskdata) {
		super(taskdata);
	}
	
	@Override
	public void execute() throws Exception {
		if (i == 1) {
			i ++;
			throw new Exception();
		}
		LOG.info("**execute**" + getTaskname());
		// Printed to standard output as well as logged, with the time taken from a fresh Date.
		System.out.println("**execute**" + getTaskname() + " " + (new Date()).toString());
	}
	
}
