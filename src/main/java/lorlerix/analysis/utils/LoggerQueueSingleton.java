package lorlerix.analysis.utils;

import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The analysis' shared logger.
 */
public final class LoggerQueueSingleton {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static final LoggerQueueSingleton instance = new LoggerQueueSingleton();

    private LoggerQueueSingleton() {
    }

    public static LoggerQueueSingleton getInstance() {
        return instance;
    }

    /**
     * Logs an info line for the class; a failure to log is dropped, never thrown.
     */
    public void safeLogInfo(String message, Class<?> clazz) {
        try {
            LoggerFactory.getLogger(clazz).info(message);
        } catch (RuntimeException ignored) {
        }
    }
}
