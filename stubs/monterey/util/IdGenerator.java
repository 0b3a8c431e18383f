// Stand-in for the venue's utility classes, which are not served here.
package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

public class IdGenerator {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A random alphanumeric id of the given length. */
    public static String makeRandomId(int length) {
        StringBuilder id = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            id.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return id.toString();
    }
}
