/*
 * Thin wrappers over android.util.Log at error and info level; the Format variants take "{}"
 * placeholders that formatMessage turns into String.format specifiers.
 */
package app.util.log;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class Logger {

    public static void error(String TAG,String msg) {
        Log.e(TAG,msg);
    }

    public static <T> void errorFormat(String TAG,String formatMsg, T... args) {
        // A null pattern logs nothing.
        if (formatMsg != null) {
            Log.e(TAG, formatMessage(formatMsg,args));
        }
    }

    // Turns "{}" placeholders into "%s" before formatting
    private static <T> String formatMessage(String formatMsg, T[] args) {
        String fm = formatMsg;
        try {
            // E.g. "id {} has {} items" with ("x7", 3) becomes "id %s has %s items", then "id x7
            // has 3 items"; Locale.ENGLISH keeps number output independent of the device locale.
            fm = formatMsg.replaceAll("\\{\\}", "%s");
            return String.format(Locale.ENGLISH, fm, args);
        } catch (PatternSyntaxException | IllegalFormatException e) {
            // A stray "%" or too few arguments lands here, so the error text is logged instead of
            // the exception reaching the caller.
            return "log message error : " + e.getMessage();
        }
    }

    public static void info(String TAG,String msg) {
        Log.i(TAG,msg);
    }

    public static <T> void infoFormat(String TAG,String formatMsg, T... args) {
        if (formatMsg != null) {
            Log.i(TAG, formatMessage(formatMsg, args));
        }
    }

}
