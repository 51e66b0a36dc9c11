/*
 * Keeps account operation logs, such as the stack of a failed batch run, in the module's error
 * log.
 */
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AccountOperationLogUtil {

    private static final Log LOG = LogFactory.getLog(AccountOperationLogUtil.class);

    private AccountOperationLogUtil() {
    }

    public static void persistLog(String log) {
        LOG.error("account operation log: " + log);
    }
}
