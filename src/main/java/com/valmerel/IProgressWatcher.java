package com.valmerel;

public interface IProgressWatcher {
	/**
	 * onTaskBegins and onTaskEnds bracket one task; onInfo text may be shown or hidden.
	 */
	public void onTaskBegins();

	public void onTaskEnds();

	/**
	 * @param info
	 *            can be shown or hide
	 */
	public void onInfo(String info);

}
