// Stand-in for the venue's utility classes, which are not served here.
package monterey.util;

import com.google.common.base.Throwables;

public class Throwables2 {
    /** The first throwable of the given type in t's cause chain, t itself included; null if none. */
    public static Throwable getFirstThrowableOfType(Throwable t, Class<? extends Throwable> type) {
        for (Throwable cause : Throwables.getCausalChain(t)) {
            if (type.isInstance(cause)) {
                return cause;
            }
        }
        return null;
    }
}
