/*
 * The module's error codes, each with its localized message.
 */
package kd.fi.bd.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.fi.bd.util.FibdApp;

public class ErrorCodeConfig {

    private static final ErrorCodeConfig INSTANCE = new ErrorCodeConfig();

    private ErrorCodeConfig() {
    }

    public static ErrorCodeConfig get() {
        return INSTANCE;
    }

    /**
     * The system is busy (a lock could not be had in time); the caller may try again later.
     */
    public ErrorCode systemBusy() {
        return new ErrorCode("fi.bd.systemBusy",
                ResManager.loadKDString("系统繁忙，请稍后重试。", "ErrorCodeConfig_0", FibdApp.instance.commonModule()));
    }
}
