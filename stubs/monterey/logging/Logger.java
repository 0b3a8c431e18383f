// Stand-in for the venue's logging API, which is not served here; it hands on to java.util.logging.
package monterey.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    /** Logs the message, with {0}-style placeholders filled from args, and the throwable. */
    public void error(Throwable t, String message, Object... args) {
        LogRecord record = new LogRecord(Level.SEVERE, message);
        record.setLoggerName(delegate.getName());
        record.setParameters(args);
        record.setThrown(t);
        delegate.log(record);
    }
}
