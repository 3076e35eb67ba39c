/*
 * Checks the LG helper under Robolectric: temp-file naming in the app cache directory, stream
 * copying including the close on a failed read, logging that is gated on the app's debuggable
 * flag, and the external-storage state checks. Each test drives LG through the Robolectric
 * application and its shadows (package manager, log, environment). LG.LOGGING_ENABLED is static
 * and shared by every test in the class, so tearDown resets it after each one.
 */
package com.fendador.afaudiolib.bll.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LGTest {

    /**
     * Robolectric's application: its cache directory is where temp files are expected, and its
     * package info is edited in the logging test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // A static value outlives the test that set it, so resetting it here keeps the tests
        // independent of their run order.
        LG.LOGGING_ENABLED = false;
    }

    @Test
    public void tempFileGetsOneDotBeforeItsExtension() {
        // Both spellings must give a single dot: "wav" and ".wav" each end in ".wav" and never in
        // "..wav".
        File plain = LG.getTempFile(mContext, "wav");
        File dotted = LG.getTempFile(mContext, ".wav");

        assertEquals(mContext.getCacheDir(), plain.getParentFile());
        assertTrue(plain.getName().startsWith(LG.CACHE_PREFIX));
        assertTrue(plain.getName().endsWith(".wav"));
        assertTrue(dotted.getName().endsWith(".wav"));
        assertFalse(dotted.getName().endsWith("..wav"));
        // A null extension gives no file at all rather than a name without an extension.
        assertNull(LG.getTempFile(mContext, null));
    }

    @Test
    public void copyFileCopiesAllAndClosesTheOutputOnFailure() throws IOException {
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();

        LG.copyFile(new ByteArrayInputStream(data), copy);
        assertArrayEquals(data, copy.toByteArray());

        // A one-element array lets the anonymous stream set a flag that the test reads afterwards,
        // since captured locals must be effectively final.
        final boolean[] closed = {false};
        // Every read method of InputStream ends in read(), so the first read attempt throws.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The IOException must reach the caller, and the output must still be closed, so copyFile
        // may neither swallow the error nor skip the close.
        assertThrows(IOException.class, () -> LG.copyFile(failing, output));
        assertTrue(closed[0]);
    }

    @Test
    public void loggingFollowsTheDebuggableFlag() {
        // The app's mutable ApplicationInfo from the shadow package manager: flipping
        // FLAG_DEBUGGABLE on it changes what IsDebuggable sees without building a new context.
        ApplicationInfo info = shadowOf(mContext.getPackageManager())
                .getInternalMutablePackageInfo(mContext.getPackageName()).applicationInfo;

        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(LG.IsDebuggable(mContext));
        // With the flag clear, Info must write nothing under this tag.
        LG.Info("LGTest", "hidden %d", 1);
        assertTrue(ShadowLog.getLogsForTag("LGTest").isEmpty());

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(LG.IsDebuggable(mContext));
        LG.Info("LGTest", "shown %d", 2);
        // Info formats the message with its arguments, so "shown %d" with 2 gives "shown 2".
        assertEquals("shown 2", ShadowLog.getLogsForTag("LGTest").get(0).msg);
        // Warn must shorten this 32-character tag to its first 22 characters,
        // "LGTestWithATagLongerTh".
        LG.Warn("LGTestWithATagLongerThanTheLimit", "cut");
        assertEquals("cut", ShadowLog.getLogsForTag("LGTestWithATagLongerTh").get(0).msg);
    }

    @Test
    public void externalStorageStateTellsReadableFromWritable() {
        // Read-only media counts as available but not writable, mounted counts as writable, and
        // removed counts as not available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(LG.isExternalStorageAvailable());
        assertFalse(LG.isExternalStorageWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(LG.isExternalStorageWritable());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(LG.isExternalStorageAvailable());
    }
}
