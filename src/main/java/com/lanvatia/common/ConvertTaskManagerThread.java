/*
 * Takes tasks from the shared ConvertTaskManager queue and hands them to this instance's own
 * single-thread pool, so they run one at a time in queue order. The first null, meaning an empty
 * queue, ends the loop, and shutdown still lets already submitted tasks finish.
 */
package com.lanvatia.common;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConvertTaskManagerThread implements Runnable {
	private final static String TAG = "CTManagerThread";
	private final int POOL_SIZE = 1;

	private ExecutorService pool;

	public ConvertTaskManagerThread() {
		pool = Executors.newFixedThreadPool(POOL_SIZE);
	}

	public void run() {
		Log.i(TAG, "ConvertTaskManagerThread start----------");
        while (true) {
        	ConvertTask task = ConvertTaskManager.getInstance().getConvertTask();
            if (task != null) {
                Log.i(TAG, "ConvertTaskManagerThread execute----------");
            	pool.execute(task);
            } else {
                break;
            }
        }
        Log.i(TAG, "ConvertTaskManagerThread break----------");
        pool.shutdown();
        Log.i(TAG, "ConvertTaskManagerThread end----------");
	}
}
