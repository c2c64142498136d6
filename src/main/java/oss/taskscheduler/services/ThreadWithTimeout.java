/*
 * Runs a Runnable on a new thread and checks every 50 ms until the thread ends or the timeout in
 * milliseconds has passed. A negative timeout waits without limit. A thread still alive after the
 * timeout is forcibly stopped. asyncRun does this wait on an extra thread, so its caller returns
 * at once.
 */
package oss.taskscheduler.services;

public class ThreadWithTimeout {
	public static void run(final Runnable runnable, final long timeout) {
		final long startTime = System.currentTimeMillis();
		final Thread thread = new Thread(runnable);
		thread.start();
		// With timeout 0 the wait ends on the first check, so a thread still alive then is
		// stopped.
		while(thread.isAlive()&&(timeout<0||System.currentTimeMillis()-startTime<timeout)) {
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {}
		}
		if(!thread.isAlive()) {
			System.out.println(runnable.getClass().getCanonicalName()+" has been finished.");
		} else {
			System.out.println(runnable.getClass().getCanonicalName()+" has been aborted (Thread.stop).");
			// Forcibly stops the thread; from Java 20 on Thread.stop throws
			// UnsupportedOperationException, and the thread is interrupted instead.
			try {
				thread.stop();
			} catch (UnsupportedOperationException e) {
				thread.interrupt();
			}
		}
	}
	public static void asyncRun(final Runnable runnable,final long timeout) {
		new Thread() {
			@Override
			public void run() {
				ThreadWithTimeout.run(runnable,timeout);
			}
		}.start();
	}
}
