/*
 * The result of one task of a task tree, for the key object of the task (an account and org
 * pair). A result is succeeded, failed, fast-failed (a task it waits on failed), skipped (nothing
 * to do) or delayed (an ancestor task does the work). Only failed and fast-failed results count as
 * unsuccessful. The message is kept for every status: a success may carry a tip as well, and
 * getFailedMsg answers it whatever the status.
 */
package kd.fi.bd.util;

import java.io.Serializable;

import kd.fi.bd.enhance.treetask.ITaskResult;

public class TaskExecutionResult<T> implements ITaskResult, Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        SUCCEED, FAILED, FAST_FAIL, SKIPPED, DELAY
    }

    private final T data;

    private final Status status;

    private final String message;

    private final String code;

    /**
     * A plain success without message.
     */
    public TaskExecutionResult(T data) {
        this(data, Status.SUCCEED, null, null);
    }

    protected TaskExecutionResult(T data, Status status, String message, String code) {
        this.data = data;
        this.status = status;
        this.message = message;
        this.code = code;
    }

    public static <T> TaskExecutionResult<T> succeed(T data, String message) {
        return new TaskExecutionResult<>(data, Status.SUCCEED, message, null);
    }

    public static <T> TaskExecutionResult<T> failed(T data, String message, String code) {
        return new TaskExecutionResult<>(data, Status.FAILED, message, code);
    }

    public static <T> TaskExecutionResult<T> fastFail(T data, String message, String code) {
        return new TaskExecutionResult<>(data, Status.FAST_FAIL, message, code);
    }

    public static <T> TaskExecutionResult<T> skipped(T data, String message, String code) {
        return new TaskExecutionResult<>(data, Status.SKIPPED, message, code);
    }

    public static <T> TaskExecutionResult<T> delay(T data, String message, String code) {
        return new TaskExecutionResult<>(data, Status.DELAY, message, code);
    }

    @Override
    public boolean isSuccessful() {
        return status != Status.FAILED && status != Status.FAST_FAIL;
    }

    public Status getStatus() {
        return status;
    }

    public String getFailedMsg() {
        return message;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "TaskExecutionResult{data=" + data + ", status=" + status + ", code=" + code + ", message=" + message + '}';
    }
}
