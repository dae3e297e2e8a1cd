/*
 * Holds a generic result callback and a helper that cancels a task, with interruption, only when
 * it is non-null and not already cancelled.
 */
package com.elnorel.android.util;

import com.elnorel.android.task.AsyncTask;

/**
 * Async methods
 */
public class AsyncUtil
{
	public interface AsyncTaskCallback<T>
	{
		void onResult(T data);
	}
	
	public static final void cancelTask(AsyncTask<?,?,?> task)
	{
		if (task != null && !task.isCancelled())
		{
			task.cancel(true);
		}
	}
}
