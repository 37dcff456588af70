package com.valmerel;

/**
 * KISS Wrap Future, Thread, AsyncTask to unimportant background task
 *
 */

public interface ICancelableTask {
	/**
	 * Cancellation is queried here, separately from finish(), which reports success.
	 */
	public abstract boolean isCancelled();

	public abstract void cancel();

	/**
	 * @return true when finished successfully
	 *         
	 */

	public abstract boolean finish();

}
