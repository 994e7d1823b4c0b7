// Stand-in for the consent SDK's entry point: hands out a fresh consent info per call and keeps
// the last one, on which the stand-in consent forms record consent.
package consent;

import android.content.Context;

public class ConsentManager {
    private static ConsentInfo current;

    public static ConsentInfo create(Context context) {
        current = new ConsentInfo();
        return current;
    }

    /** The info the last create handed out, or null before any. */
    public static ConsentInfo current() {
        return current;
    }
}
