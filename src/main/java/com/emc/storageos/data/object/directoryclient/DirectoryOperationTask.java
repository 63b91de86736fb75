/*
 * Wraps one directory request as an asynchronous unit. schedule hands sendRequest to the task
 * scheduler's directory-operation pool and keeps the returned Future. waitFinish later takes the
 * result, turns every failure into an ObjectControllerException and then runs checkStatus on the
 * response. schedule must run before waitFinish or isDone, because both read the Future it stores.
 * Two counters shared by all tasks record how long a task waited before running and how long its
 * response waited before being collected.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task to do resource or default control access operation
 * @param <T>
 */
abstract public class DirectoryOperationTask<T> {
    private static final PerformanceCounter waitScheduleCounter = new PerformanceCounter("DirectoryOperationTask.waitSchedule");
    private static final PerformanceCounter getDelayCounter = new PerformanceCounter("DirectoryOperationTask.getDelay");

    private final PerformanceCounter.StartTime createTime = new PerformanceCounter.StartTime();
    /**
     * Volatile because the pool thread writes it in call() while the caller's thread reads it in
     * waitFinish.
     */
    private volatile PerformanceCounter.StartTime responseTime;
    private Future<T> future;

    /**
     * Send the request to resource or default control group, return the response.
     * @return  response for this request
     * @throws ObjectControllerException
     */
    abstract public T sendRequest() throws ObjectControllerException;

    /**
     * Check the response status, if status successful, do nothing, if failed, throws out ObjectControllerException. 
     * @param response
     * @throws ObjectControllerException
     */
    abstract public void checkStatus(T response) throws ObjectControllerException;

    public void schedule(TaskScheduler taskScheduler) {
        this.future = taskScheduler.submitParallelTask(
                ThreadPoolConfig.TaskType.DIRECTORY_OPERATION_TASK,
                new Callable<T>() {
                    @Override
                    public T call() throws Exception {
                        // Time from construction of this task until a pool thread starts it.
                        waitScheduleCounter.count(createTime);
                        T t = sendRequest();
                        // Stamped only after sendRequest returns; if sendRequest throws, this
                        // stays null and no delay is counted.
                        responseTime = new PerformanceCounter.StartTime();
                        return t;
                    }
                }
                );
    }

    public T waitFinish(long waitMillis) throws ObjectControllerException {
        // Counts the delay only if the response had already arrived before waitFinish was entered;
        // a response still pending at this point is not counted.
        if (responseTime != null) {
            getDelayCounter.count(responseTime);
        }
        if (future == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "the task is not scheduled");
        }

        T response;
        try {
            if (future.isDone()) {
                response = future.get();
            } else {
                response = future.get(waitMillis, TimeUnit.MILLISECONDS);
            }
        } catch (ExecutionException e) {
            // Unwraps the pool's wrapper so callers get the exact error code thrown by sendRequest
            // or its callees.
            Throwable cause = e.getCause();
            if (cause instanceof ObjectControllerException) {
                throw (ObjectControllerException) cause;
            }
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        } catch (InterruptedException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e);
        } catch (TimeoutException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT, e);
        } catch (Exception e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }

        // Runs only after a response was obtained; any exception it throws reaches the caller as
        // is.
        checkStatus(response);
        return response;
    }

    /**
     * Requires schedule to have been called, since future is assigned only there.
     */
    public boolean isDone() {
        return future.isDone();
    }
}
