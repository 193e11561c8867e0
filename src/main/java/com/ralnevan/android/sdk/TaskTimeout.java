package com.ralnevan.android.sdk;

/**
 * The task timeout, posted 6 s after a task starts: the task has had no answer in time, so it is
 * released (cancelled if it still runs) and the queue goes on.
 */
class TaskTimeout implements Runnable {
	private final XmppManager manager;

	TaskTimeout(XmppManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		synchronized (manager.taskQueue) {
			if (manager.taskFuture != null)
				manager.taskFuture.cancel(true);
			manager.onTaskFinished();
		}
	}
}
