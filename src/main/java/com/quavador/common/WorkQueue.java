/*
 * Runs Runnables on a fixed pool of worker threads that the constructor starts. execute appends a
 * task to a shared FIFO list and notifies one waiting worker. Each worker waits while the list is
 * empty, removes the head under the list's lock, and runs it outside the lock. destroy drops
 * queued tasks, then terminates every worker.
 */
package com.quavador.common;

import java.util.LinkedList;

public class WorkQueue {
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private final WorkerThread[] workers;

	/**
	 * With processors at 0 no worker exists, so queued tasks never run.
	 */
	public WorkQueue(int processors) {
		workers = new WorkerThread[processors];
		for (int i = 0; i < processors; i++) {
			workers[i] = new WorkerThread();
			workers[i].start();
		}
	}

	public void clearWorkQueue() {
		synchronized (queue) {
			queue.clear();
		}
	}

	public void destroy() {
		clearWorkQueue();
		if (workers == null || workers.length <= 0)
			return;
		for (WorkerThread worker : workers) {
			worker.terminate();
		}
	}

	public void execute(Runnable runnable) {
		synchronized (queue) {
			queue.addLast(runnable);
			queue.notify();
		}
	}

	final class WorkerThread extends Thread {
		private boolean running = true;
		private WorkQueue owner = WorkQueue.this;

		public final void terminate() {
			running = false;
			try {
				// The interrupt only wakes a worker blocked in wait; a task that is already
				// running finishes, and the loop then stops because running is false.
				this.interrupt();
			} catch (Exception e) {
			}
		}

		@Override
		public final void run() {
			while (running) {
				Runnable runnable;
				synchronized (owner.queue) {
					while (owner.queue.isEmpty()) {
						try {
							owner.queue.wait();
						} catch (InterruptedException e) {
							// interrupted by terminate(): leave instead of waiting again
							if (!running) {
								return;
							}
						}
					}
					runnable = owner.queue.removeFirst();
				}
				try {
					runnable.run();
				} catch (RuntimeException e) {
					// A RuntimeException from a task is logged so the worker thread keeps serving
					// the queue.
					Log.e("quavador", e.getMessage());
				}
			}
		}
	}

}
