/*
 * Gives the module's loggers; they are the platform's loggers named after the class.
 */
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {

    private ExtLogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
