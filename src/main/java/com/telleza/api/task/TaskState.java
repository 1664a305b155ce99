package com.telleza.api.task;

/**
 * Promise state
 */
public enum TaskState {

    /**
     * Task is running
     */
    PENDING,

    /**
     * Task has been rejected
     */
    REJECTED,

    /**
     * Task has been resolved
     */
    RESOLVED,

    /**
     * Task has been completed (always after resolve and reject)
     */
    PROCESSED;
}
