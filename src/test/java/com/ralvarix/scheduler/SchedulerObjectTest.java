/*
 * Checks that SchedulerObject's builder keeps the given task, period and ISchedulerTask as passed,
 * and that a newly built object is not active.
 */
package com.ralvarix.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SchedulerObjectTest {
    @Test
    void builderCarriesTheTaskAndStartsInactive() {
        Runnable task = () -> { };
        ISchedulerTask schedulerTask = new ISchedulerTask() {
            public Runnable getTask() { return task; }
            public void initScheduler(String sqlUrl) { }
            public void shutdownScheduler() { }
        };
        SchedulerObject object = SchedulerObject.builder().id("job").task(schedulerTask.getTask()).period(30).iSchedulerTask(schedulerTask).build();
        // assertSame requires the same Runnable instance, not a copy or a wrapper.
        assertSame(task, object.getTask());
        assertEquals(30, object.getPeriod());
        assertSame(schedulerTask, object.getISchedulerTask());
        assertFalse(object.isActive());
    }
}
