/*
 * Example task that prints its name, waits 2100 ms and then ends with an exception.
 */
package oss.taskscheduler.example;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.ExecutableTask;

public class Task2 extends ExecutableTask {

	private static final Log LOG = LogFactory.getLog(Task2.class);
	
	/**
	 * Constructor 
	 */
	public Task2(Taskdata taskdata) {
		super(taskdata);
	}
	
	@Override
	public void execute() throws Exception {
		System.out.println("**execute**" + getTaskname());
		// sleep is static, so it pauses the calling thread whatever reference it is reached
		// through.
		Thread.currentThread().sleep(2100);
		// Thrown after the wait on every call.
		throw new Exception();
	}


	
}
