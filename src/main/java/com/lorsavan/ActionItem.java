/*
 * A named action with an optional icon resource that runs on a value of type T; setResourceId
 * returns this so calls chain.
 */
package com.lorsavan;

public abstract class ActionItem<T> {

	private int resourceId;
	private String name;

	public ActionItem(String name) {
		super();
		this.name = name;
	}

	public ActionItem<T> setResourceId(int resourceId) {
		this.resourceId = resourceId;
		return this;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getName() {
		return name;
	}
	
	public abstract void run(T data);
}
