// Stand-in for the platform's log factory: loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private static String format(String format, Object... args) {
            if (format == null || args == null || args.length == 0) {
                return format;
            }
            StringBuilder sb = new StringBuilder();
            int argIdx = 0;
            int i = 0;
            while (i < format.length()) {
                if (argIdx < args.length && format.startsWith("{}", i)) {
                    sb.append(args[argIdx++]);
                    i += 2;
                } else {
                    sb.append(format.charAt(i++));
                }
            }
            return sb.toString();
        }

        private static Throwable lastThrowable(Object... args) {
            return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        }

        public void info(String msg) {
            logger.info(msg);
        }

        public void info(String format, Object... args) {
            logger.info(format(format, args));
        }

        public void warn(String msg) {
            logger.warning(msg);
        }

        public void warn(String format, Object... args) {
            logger.log(Level.WARNING, format(format, args), lastThrowable(args));
        }

        public void error(String msg) {
            logger.severe(msg);
        }

        public void error(String msg, Throwable t) {
            logger.log(Level.SEVERE, msg, t);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        public void error(String format, Object... args) {
            logger.log(Level.SEVERE, format(format, args), lastThrowable(args));
        }

        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.INFO);
        }
    }
}
