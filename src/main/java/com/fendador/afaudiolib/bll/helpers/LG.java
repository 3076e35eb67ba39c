package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingFormatArgumentException;

/**
 * LG class.
 */
public class LG {

    public static final String TAG = "LG";
    /**
     * Constant and unused by the methods here; logging is gated only by LOGGING_ENABLED.
     */
    public static final boolean DEBUG = false;

    /**
     * When false, nothing is written to the log.
     */
    public static boolean LOGGING_ENABLED = false;

    protected static final String NATIVE_LOG_FILENAME = "nlog.log";
    protected static final String NATIVE_SHARED_LOG_DIR = File.separator + "nlog" + File.separator;
    public static final String CACHE_PREFIX = TAG + "_";
    /**
     * Declared but not assigned by any code here, so it stays null unless set elsewhere.
     */
    protected static String NATIVE_LOG_FILE_PATH;


    /**
     * Is external storage available boolean.
     *
     * @return the boolean
     */
    public static boolean isExternalStorageAvailable() {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // A read-only mount counts as available, so true here does not mean the storage can be
        // written.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
        }

        return externalStorageAvailable;
    }

    /**
     * Is external storage writable boolean.
     *
     * @return the boolean
     */
    public static boolean isExternalStorageWritable() {
        boolean externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        // Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageWriteable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageWriteable = false;
        }

        return externalStorageWriteable;
    }

    /**
     * Gets temp file.
     *
     * @return the temp file
     */
    public static File getTempFile(final Context context, String fileExtension) {
        // A null extension returns null without creating any file.
        if (fileExtension != null) {
            try {
                final String fileExtensionPrefix = ".";
                // The extension is normalized to exactly one leading dot, so "wav" and ".wav" both
                // become ".wav"; only the leading dot is dropped, so ".tar.gz" stays ".tar.gz".
                fileExtension = fileExtensionPrefix + (fileExtension.startsWith(fileExtensionPrefix) ? fileExtension.substring(fileExtensionPrefix.length()) : fileExtension);
                // The file is created in the app cache dir with prefix "LG_"; failure returns null
                // after printing the trace.
                return File.createTempFile(CACHE_PREFIX, fileExtension, context.getCacheDir());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copy file.
     *
     * @param inputStream  the input stream
     * @param outputStream the output stream
     * @throws IOException the iO exception
     */
    public static void copyFile(@NonNull InputStream inputStream, @NonNull OutputStream outputStream) throws IOException {
        // buffer size 1K

        byte buf[] = new byte[1024];
        int len;

        try {
            // Reads until read returns -1; a 0-byte read also ends the copy, given a nonempty
            // buffer.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after printing, so callers still see the failure; the finally block below
            // still closes both streams.
            throw e;
        } finally {
            try {
                if (outputStream != null) {
                    try {
                        // Flush errors are swallowed, but the close that follows still runs and
                        // may throw.
                        outputStream.flush();
                    } catch (Exception e) {
                          e.printStackTrace();
                    } finally {
                        // The nested finally means inputStream is closed even if closing
                        // outputStream throws. Both streams are always closed, so callers must not
                        // reuse them.
                        outputStream.close();
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
    }


    /**
     * Is debuggable boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean IsDebuggable(Context context) {

        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = new ApplicationInfo();

        // Reset first, so a failed lookup leaves logging disabled instead of keeping an earlier
        // setting.
        LOGGING_ENABLED = false;

        try
        {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);

            // Mirrors the manifest debuggable flag: logging turns on only for debuggable builds.
            if ( ( applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE ) {
                LOGGING_ENABLED = true;
            }

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return LOGGING_ENABLED;
    }

    /**
     * Write to log - Warnings.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     */
    public static void Warn(String tag, String message) {
        log(tag, Log.WARN, message);
    }

    /**
     * Write to log - Warnings.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     * @param args    the message arguments
     */
    public static void Warn(String tag, String message, Object... args) {
        // Varargs overloads format the message through String.format first; a literal % in the
        // message needs escaping here.
        log(tag, Log.WARN, message, args);
    }

    /**
     * Write to log - Error.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     */
    public static void Error(String tag, String message) {
        log(tag, Log.ERROR, message);
    }

    /**
     * Write to log - Errors.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     * @param e       Exception to log
     */
    public static void Error(String tag, String message, Exception e) {
        // This routes to the Exception overload, not the varargs formatter, so the message is
        // logged unformatted along with the stack trace.
        log(tag, Log.ERROR, message, e);
    }

    /**
     * Write to log - Errors.
     *
     * @param tag  the tag string to display on log
     * @param message the message string to format and display on log
     * @param args the message arguments
     */
    public static void Error(String tag, String message, Object... args) {
        log(tag, Log.ERROR, message, args);
    }

    /**
     * Write to log - Information.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     */
    public static void Info(String tag, String message) {
        log(tag, Log.INFO, message);
    }

    /**
     * Write to log - Information.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     * @param args    the message arguments
     */
    public static void Info(String tag, String message, Object... args) {
        log(tag, Log.INFO, message, args);
    }

    /**
     * Write to log - Debugging.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     */
    public static void Debug(String tag, String message) {
        log(tag, Log.DEBUG, message);
    }

    /**
     * Write to log - Debugging.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     * @param args    the message arguments
     */
    public static void Debug(String tag, String message, Object... args) {
        log(tag, Log.DEBUG, message, args);
    }

    /**
     * Write to log - Verbose.
     *
     * @param tag     the tag string to display on log
     * @param message the message string to format and display on log
     */
    public static void Verbose(String tag, String message) {
        log(tag, Log.VERBOSE, message);
    }

    /**
     * Write to log - Verbose.
     *
     * @param tag  the tag string to display on log
     * @param message the message string to format and display on log
     * @param args the message arguments
     */
    public static void Verbose(String tag, String message, Object... args) {
        log(tag, Log.VERBOSE, message, args);

    }


    private static void log(String tag, int level, String message, Object... args) {
        try {
            // With no args, a message containing a format specifier raises an exception, which is
            // caught and logged instead.
            String formattedMessage = String.format(message, args);
            log(tag, level, formattedMessage);
        } catch (MissingFormatArgumentException e) {
            // Formatting failures are logged as errors through the exception overload, which
            // cannot recurse back into formatting.
            Error(tag, "Exception in logging formatting:", e);
        } catch (Exception e) {
            Error(tag, "Exception in logging:", e);
        }
    }

    private static void log(String tag, int level, String message) {

        if (message == null)
            message = "";

        try {
            // Tags over 23 characters are cut to 22, e.g. a 30-character tag keeps its first 22. A
            // null tag throws NullPointerException, which this catch does not handle.
            if( tag.length() > 23) {
                tag = tag.substring(0, 22);
            }

            // When disabled, the message is dropped silently after truncation; nothing is
            // buffered.
            if ( LOGGING_ENABLED ) {
                switch (level) {
                    case Log.DEBUG:
                        Log.d(tag, message);
                        break;
                    case Log.INFO:
                        Log.i(tag, message);
                        break;
                    case Log.WARN:
                        Log.w(tag, message);
                        break;
                    case Log.ERROR:
                        Log.e(tag, message);
                        break;
                    // Any level not listed, including ASSERT, is logged as verbose.
                    default:
                        Log.v(tag, message);
                        break;
                }
            }

        } catch (IllegalArgumentException e) {
            // Reports on the fixed "LG" tag, since the caller's tag may be the cause.
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, e.getMessage());
            }
        }

    }

    private static void log(String tag, int level, String message, Exception e) {

        if (message == null)
            message = "";

        try {
            if( tag.length() > 23) {
                // Same truncation as the plain overload: over 23 characters keeps the first 22.
                tag = tag.substring(0, 22);
            }

            if ( LOGGING_ENABLED ) {
                switch (level) {
                    case Log.DEBUG:
                        Log.d(tag, message, e);
                        break;
                    case Log.INFO:
                        Log.i(tag, message, e);
                        break;
                    case Log.WARN:
                        Log.w(tag, message, e);
                        break;
                    case Log.ERROR:
                        Log.e(tag, message, e);
                        break;
                    default:
                        Log.v(tag, message, e);
                        break;
                }
            }

        } catch (IllegalArgumentException e1) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, e1.getMessage(), e1);
            }
        }

    }


}
