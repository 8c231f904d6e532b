// Stand-in for the crash-reporting service: it logs each exception it is given under the tag
// "CrashReporter" instead of sending it anywhere.
package crash;

import android.util.Log;

public class CrashReporter {
    public static void report(Throwable throwable) {
        Log.e("CrashReporter", "reported", throwable);
    }
}
