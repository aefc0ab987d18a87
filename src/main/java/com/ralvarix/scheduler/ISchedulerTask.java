/*
 * Job contract: provide a Runnable, initialize from a SQL URL, and shut down.
 */
package com.ralvarix.scheduler;

public interface ISchedulerTask {

	public Runnable getTask(); 
	public void initScheduler(String sqlUrl);
	public void shutdownScheduler();
}
