package com.MeltaRa.actions;

/**
 * Told by SLActionExecutor when the actions of a resolved code are done, so scanning can go on.
 */
public interface ActionListener {
	public void actionFinished();
}
