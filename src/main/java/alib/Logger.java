/*
 * Formats a message with String.format and writes it at debug level under the tag ALIB, preceded
 * by a separator line.
 */
package alib;

import android.util.Log;

public class Logger {
    /**
     * With one to eight arguments each is passed to String.format separately; a format with more
     * specifiers than arguments throws MissingFormatArgumentException, which reaches the caller.
     */
    public static void log(String format, Object... args) {
        String content;
        switch(args.length) {
            case 8:
                content = String.format(format, args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7]);
                break;
            case 7:
                content = String.format(format, args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                break;
            case 6:
                content = String.format(format, args[0], args[1], args[2], args[3], args[4], args[5]);
                break;
            case 5:
                content = String.format(format, args[0], args[1], args[2], args[3], args[4]);
                break;
            case 4:
                content = String.format(format, args[0], args[1], args[2], args[3]);
                break;
            case 3:
                content = String.format(format, args[0], args[1], args[2]);
                break;
            case 2:
                content = String.format(format, args[0], args[1]);
                break;
            case 1:
                content = String.format(format, args[0]);
                break;
            default:
                content = String.format(format, args.toString());
                break;
        }
        Log.d("ALIB", "--------------------------------");
        Log.d("ALIB", content);
    }
}
