/*
 * Writes a debug log line describing an ffmpeg task call, but only when the task object is null.
 */
package app.media.ffmpeg;

import android.util.Log;

import app.ffmpeg2.FfmpegTask;

public class FfmpegTaskLogger {
    private static final String tag;
    static {
        tag = "a";
    }
    public static void logTask(FfmpegTask taskInfo, String action, long
            runTime, String status, String details) {
        // A non-null task produces no output.
        if (taskInfo == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("ffmpeg taskinfo is null");
            builder.append(" action: ").append(action);
            builder.append(" status: ").append(status);
            builder.append(" runTime: ").append(runTime);
            builder.append(" details: ").append(details);
            // Logged at debug level under the fixed tag.
            Log.d(tag, "didFFmpegTaskLog: " + builder);
        }
    }
}
