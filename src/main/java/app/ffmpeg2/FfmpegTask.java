/*
 * Declares enums for task categories, types and statuses, plus public int counters that start at
 * zero.
 */
package app.ffmpeg2;

import app.context.AppContext;
import app.device.AppVersion;

public class FfmpegTask {
    public enum TaskCategory {
        UNKNOWN, TASK_DIRECT_DOWNLOAD, TASK_VIDEO, TASK_1080P, TASK_APK, TASK_MP3, TASK_M4A, TASK_PLUGIN,
        TASK_PATCH, TASK_WEBM, TASK_WEBM_MP3,TASK_CAPTION, TASK_EXTRACT_AUDIO,TASK_WHATSAPP,TASK_BT
    }

    public enum TaskType {
        VIDEO, AUDIO, IMAGE, APK, SELF_UPGRADE_APK, PLUGIN, UNKNOWN, PATCH
    }
    public enum TaskStatus {
        RUNNING, PENDING, ERROR, PAUSED, FINISH, DELETED, WARNING
    }
    public int count;
    public int priority;
    public int failedTimes;

    public FfmpegTask(TaskCategory category, long total) {
        count = 0;
        // Fills AppVersion's cache as a side effect, so AppContext must already hold a context
        // when a task is created.
        AppVersion.getVersionName(AppContext.getContext());
    }
    public FfmpegTask(TaskCategory category) {
        this(category, -1L);
    }
}
