/*
 * Static settings for method-trace profiling. The trace base directory defaults to the public
 * Downloads directory, and init can point it elsewhere, adds the "trace" subdirectory, creates it,
 * resets the buffer size and turns the flag on. disableProfiling only clears the flag.
 */
package biz.valnonix.mdplayer.misc;

import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;

public class DebugProfilingUtil {

    /**
     * 1 << 20 = 1,048,576 bytes, so the default buffer is 104,857,600 bytes and still fits in an
     * int.
     */
    private static final int MeBiByte = 1 << 20;
    private static final int DEFAULT_BUFFER_SIZE = 100 * MeBiByte;

    private static boolean sProfilingTurnedOn;

    private static int sBufferSize = DEFAULT_BUFFER_SIZE;

    private static String sTraceFilesBaseDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath();

    private static String sTraceSubDir = "";

    public static void init(@Nullable final String baseTraceDir) {
        if (baseTraceDir != null) {
            sTraceFilesBaseDir = baseTraceDir;
        }
        sTraceSubDir = "trace";

        final File traceFilesDir = new File(getTraceFilesDir());
        // mkdir creates only the last path element, so the base directory must already exist.
        traceFilesDir.mkdir();
        sBufferSize = DEFAULT_BUFFER_SIZE;
        sProfilingTurnedOn = true;
    }

    public static void disableProfiling() {
        sProfilingTurnedOn = false;
    }

    private static String getTraceFilesDir() {
        // Before init runs the subdirectory is empty, so the base directory itself is used.
        if (sTraceSubDir.length() == 0) {
            return sTraceFilesBaseDir;
        } else {
            return sTraceFilesBaseDir + "/" + sTraceSubDir;
        }
    }

    public static void startMethodTracing(final String traceFileName) {
    }

    public static void stopMethodTracing() {
    }

}
