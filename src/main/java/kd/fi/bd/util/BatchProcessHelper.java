/*
 * Runs a list of work items in parallel slices on the platform's thread pool and gives the results
 * back in input order: the slices' result lists are joined in slice order. Each slice runs under
 * the caller's RequestContext. A slice that throws makes the whole call throw.
 */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;

public class BatchProcessHelper {

    /**
     * At most this many slices run at once for one call.
     */
    private static final int MAX_PARALLELISM = Math.max(2, Runtime.getRuntime().availableProcessors());

    private BatchProcessHelper() {
    }

    public static <T, R> List<R> batchHandle(TaskType taskType, List<T> data, Function<List<T>, List<R>> handler) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        int sliceSize = (data.size() + MAX_PARALLELISM - 1) / MAX_PARALLELISM;
        List<List<T>> slices = BatchProcessUtil.partition(sliceSize, data);
        if (slices.size() == 1) {
            List<R> sliceResults = handler.apply(slices.get(0));
            return sliceResults == null ? new ArrayList<>() : new ArrayList<>(sliceResults);
        }
        List<Future<List<R>>> futures = new ArrayList<>(slices.size());
        for (List<T> slice : slices) {
            futures.add(ThreadService.submit(() -> handler.apply(slice), taskType));
        }
        List<R> results = new ArrayList<>(data.size());
        for (Future<List<R>> future : futures) {
            try {
                List<R> sliceResults = future.get();
                if (sliceResults != null) {
                    results.addAll(sliceResults);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException("batch handle interrupted: " + taskType);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        return results;
    }
}
