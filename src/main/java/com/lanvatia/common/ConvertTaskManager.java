/*
 * Process-wide FIFO queue of ConvertTasks behind a lazily created, synchronized singleton. Adding
 * appends at the tail and taking removes from the head, both locked on the list, and taking from
 * an empty queue returns null rather than blocking.
 */
package com.lanvatia.common;

import java.util.LinkedList;

public class ConvertTaskManager {
	private final static String TAG = ConvertTaskManager.class.getSimpleName();
	private static ConvertTaskManager convertTaskManager;
	private LinkedList<ConvertTask> convertTasks;

	private ConvertTaskManager() {
		convertTasks = new LinkedList<ConvertTask>();
	}

	public static synchronized ConvertTaskManager getInstance() {
		if (convertTaskManager == null) {
			convertTaskManager = new ConvertTaskManager();
		}
		return convertTaskManager;
	}

	public void addConvertTask(ConvertTask convertTask) {
		synchronized (convertTasks) {
			convertTasks.addLast(convertTask);
		}
	}

	public ConvertTask getConvertTask() {
		synchronized (convertTasks) {
			if (convertTasks.size() > 0) {
				return convertTasks.removeFirst();
			} else {
				return null;
			}
		}
	}
}
