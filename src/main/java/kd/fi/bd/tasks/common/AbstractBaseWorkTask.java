/*
 * The base of the module's work tasks: a task carries its id and the id of the work it belongs to
 * (a task on its own passes its id for both), can be handed to a thread pool as a Callable, and
 * does its work in doTaskJob. call() runs doTaskJob and logs how long it took.
 */
package kd.fi.bd.tasks.common;

import java.io.Serializable;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractBaseWorkTask<A extends Serializable, B extends Serializable, R> implements Callable<R> {

    private static final Log LOG = LogFactory.getLog(AbstractBaseWorkTask.class);

    private final A taskId;

    private final B ownerId;

    protected AbstractBaseWorkTask(A taskId, B ownerId) {
        this.taskId = taskId;
        this.ownerId = ownerId;
    }

    protected abstract R doTaskJob();

    @Override
    public R call() {
        long start = System.currentTimeMillis();
        R result = doTaskJob();
        LOG.info("{}(task={}, owner={}) done in {} ms: {}", getClass().getSimpleName(), taskId, ownerId,
                System.currentTimeMillis() - start, result);
        return result;
    }
}
