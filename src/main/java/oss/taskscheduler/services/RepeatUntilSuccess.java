/*
 * Runs the subclass's repeatUntilSuccess body again and again until it returns without throwing.
 * Each failure goes to handleError and then waits one minute longer than the failure before it.
 */
package oss.taskscheduler.services;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class RepeatUntilSuccess {
	private static final Log LOG = LogFactory.getLog(TaskService.class);

	public void run() {
		boolean retry; int failures=0;
		do {
			try {
				repeatUntilSuccess();
				retry = false;
			} catch (Throwable e) {
				try { 
					handleError(e);
				} catch (Throwable t) {
					LOG.error("Error during error-handling.", t);
				}
				retry = true;
				failures++;
				try {LOG.error("Waiting "+failures+" minutes.");} catch (Throwable e2) {}
				// The third failure sleeps 60000 * 3 = 180000 ms.
				try {Thread.currentThread().sleep(60000*failures);} catch (Throwable e2) {}
			}
		} while(retry);
	}
	public abstract void repeatUntilSuccess() throws Exception;
	protected void handleError(Throwable e){}
}
