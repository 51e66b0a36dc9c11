/*
 * Business exception for in-memory calculation failures during bookkeeping, built from a plain
 * message or from an error code with format parameters and an optional cause.
 */
package kd.fi.bd.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 各类记账时内存计算异常
 */
public class MemoryCalException extends KDBizException {

    public MemoryCalException(String errorMessage) {
        super(errorMessage);
    }

    public MemoryCalException(ErrorCode errorCode, Object... params) {
        super(errorCode, params);
    }


    public MemoryCalException(Throwable cause, ErrorCode errorCode, Object... params) {
        super(cause, errorCode, params);
    }

}
