// Stand-in for the venue's logging API, which is not served here; it hands on to java.util.logging.
package monterey.logging;

public class LoggerFactory {
    public Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
