/*
 * The outcome of one task of a task tree. A task whose result is not successful makes the tasks
 * that wait on it (its parent and its dependants) fail fast.
 */
package kd.fi.bd.enhance.treetask;

public interface ITaskResult {

    boolean isSuccessful();
}
