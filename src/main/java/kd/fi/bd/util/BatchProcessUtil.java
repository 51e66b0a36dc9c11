/*
 * Runs work over a large collection in consecutive slices, in order and on the calling thread, so
 * that each query gets a bounded "in" list: batchProcess gathers one result per slice,
 * batchProcessNoResult only runs the slices, exist stops at the first slice that answers true, and
 * batchQueryDataSet unions the DataSets the slices give.
 */
package kd.fi.bd.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;

public class BatchProcessUtil {

    /**
     * Slice size when the caller gives none.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;

    private BatchProcessUtil() {
    }

    /**
     * The collection cut into lists of at most size elements, in iteration order; empty for a null
     * or empty collection.
     */
    public static <T> List<List<T>> partition(int size, Collection<T> data) {
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> list = data instanceof List ? (List<T>) data : new ArrayList<>(data);
        return Lists.partition(list, size > 0 ? size : DEFAULT_BATCH_SIZE);
    }

    public static <T, R> List<R> batchProcess(Collection<T> data, Function<List<T>, R> function) {
        return batchProcess(DEFAULT_BATCH_SIZE, data, function);
    }

    /**
     * One result per slice, in slice order (nulls included).
     */
    public static <T, R> List<R> batchProcess(int size, Collection<T> data, Function<List<T>, R> function) {
        List<List<T>> slices = partition(size, data);
        List<R> results = new ArrayList<>(slices.size());
        for (List<T> slice : slices) {
            results.add(function.apply(slice));
        }
        return results;
    }

    public static <T> void batchProcessNoResult(int size, Collection<T> data, Consumer<List<T>> consumer) {
        for (List<T> slice : partition(size, data)) {
            consumer.accept(slice);
        }
    }

    /**
     * True as soon as one slice passes the test; later slices are not tried.
     */
    public static <T> boolean exist(int size, Collection<T> data, Predicate<List<T>> test) {
        for (List<T> slice : partition(size, data)) {
            if (test.test(slice)) {
                return true;
            }
        }
        return false;
    }

    public static <T> DataSet batchQueryDataSet(Collection<T> ids, Function<List<T>, DataSet> query) {
        return batchQueryDataSet(DEFAULT_BATCH_SIZE, ids, query);
    }

    /**
     * The union of the DataSets of all slices. With no ids the query runs once on an empty list, so
     * the result still has the query's fields.
     */
    public static <T> DataSet batchQueryDataSet(int size, Collection<T> ids, Function<List<T>, DataSet> query) {
        List<List<T>> slices = partition(size, ids);
        if (slices.isEmpty()) {
            return query.apply(Collections.<T>emptyList());
        }
        DataSet result = null;
        for (List<T> slice : slices) {
            DataSet ds = query.apply(slice);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }
}
