package oss.taskscheduler.services;

public class ThreadWithTimeout {
	/**
	 * Blocks until the runnable finishes or timeout ms pass; a negative timeout waits without
	 * limit.
	 */
	public static void run(final Runnable runnable, final long timeout) {
		final long startTime = System.currentTimeMillis();
		final Thread thread = new Thread(runnable);
		thread.start();
		while(thread.isAlive()&&(timeout<0||System.currentTimeMillis()-startTime<timeout)) {
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {}
		}
		if(!thread.isAlive()) {
			System.out.println(runnable.getClass().getCanonicalName()+" has been finished.");
		} else {
			System.out.println(runnable.getClass().getCanonicalName()+" has been aborted (Thread.stop).");
			// Forcibly stops the thread; on recent Java versions Thread.stop throws
			// UnsupportedOperationException.
			thread.stop();
		}
	}
	/**
	 * Returns at once; one extra thread watches the worker.
	 */
	public static void asyncRun(final Runnable runnable,final long timeout) {
		new Thread() {
			@Override
			public void run() {
				ThreadWithTimeout.run(runnable,timeout);
			}
		}.start();
	}
}
