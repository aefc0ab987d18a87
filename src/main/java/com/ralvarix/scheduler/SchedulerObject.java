/*
 * Holds one scheduled job's id, description, Runnable, period and owning task, with accessors
 * generated by Lombok. The builder-only constructor always starts the job inactive, because the
 * builder has no isActive setting.
 */
package com.ralvarix.scheduler;

import lombok.Builder;
import lombok.Data;

@Data
public class SchedulerObject {
	private String id;
	private String description;
	private Runnable task;
	private int period;
	private boolean isActive;
	
	private ISchedulerTask iSchedulerTask;

	@Builder
	private SchedulerObject(String id, String description, Runnable task, int period, ISchedulerTask iSchedulerTask)
	{
		this.id = id;
		this.description = description;
		this.task = task;
		this.period = period;
		this.iSchedulerTask = iSchedulerTask;
	
		this.isActive = false;
	}
}
