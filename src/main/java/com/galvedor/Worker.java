package com.galvedor;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs a session's tasks in turn on the session's worker thread, which runs process(). Once disposed, the
 * worker ends after the tasks queued, and a task posted after that runs on the thread that posts it.
 */
public class Worker {
	private static final WorkerTask<Void, Void, Void> END = (a, b) -> null;
	
	private final SessionInfo sessionInfo;
	private final LinkedBlockingQueue<WorkerTask<?, ?, ?>> tasks = new LinkedBlockingQueue<>();
	private boolean verbose;
	private volatile boolean disposed;
	
	public Worker(SessionInfo sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public void post(WorkerTask<?, ?, ?> task) {
		synchronized (tasks) {
			if (!disposed) {
				tasks.add(task);
				return;
			}
		}
		run(task);
	}
	
	private void run(WorkerTask<?, ?, ?> task) {
		try {
			task.execute(null, null);
		} catch (Throwable t) {
			ILog.log(1, Worker.class, sessionInfo + ": task failed", t);
		}
	}
	
	/**
	 * The loop of the worker thread: runs the tasks posted until disposed.
	 */
	public void process() {
		if (verbose) {
			ILog.log(7, Worker.class, sessionInfo + ": worker started");
		}
		try {
			for (WorkerTask<?, ?, ?> task; (task = tasks.take()) != END; ) {
				run(task);
			}
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		if (verbose) {
			ILog.log(7, Worker.class, sessionInfo + ": worker ended");
		}
	}
	
	public void dispose() {
		synchronized (tasks) {
			if (!disposed) {
				disposed = true;
				tasks.add(END);
			}
		}
	}
}
