/*
 * Singleton scheduler for ffmpeg jobs: submitTask adds a job to a FIFO waiting map, and
 * startNextTask moves the oldest job to the running map while fewer than the executor's maximum
 * are running. Before a job starts, one whose record shows eight or more failures is marked
 * FAILED, and one whose output volume lacks room is marked WARNING; both are dropped and the next
 * job is tried. Started jobs run after a listener-driven delay that grows with the failure count.
 * The callback from createCallback reports and logs the result, then calls finishTask, which frees
 * the slot and starts the next job.
 */
package app.ffmpeg;

import android.util.Log;

import app.context.AppContext;
import app.device.ProcessUtils;
import app.device.StorageUtils;
import app.media.ffmpeg.FfmpegTaskLogger;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FfmpegTaskManager {
    private static final String logTag = "d";
    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * manager to other threads.
     */
    private static volatile FfmpegTaskManager instance;
    private final FfmpegExecutor executor;
    /**
     * incrementAndGet runs before use, so the first id handed out is 2.
     */
    private final AtomicLong nextId = new AtomicLong(1);
    /**
     * Both maps are guarded by lock; the size of runningTasks is the count checked against the
     * executor's cap.
     */
    private final LinkedHashMap<Long, FfmpegTask> runningTasks;
    /**
     * LinkedHashMap keeps insertion order, so its first key is always the earliest submitted task
     * still waiting.
     */
    private final LinkedHashMap<Long, FfmpegTask> waitingTasks;
    private final Object lock = new Object();

    private FfmpegTaskManager() {
        AppContext.getContext();
        this.waitingTasks = new LinkedHashMap();
        this.runningTasks = new LinkedHashMap();
        this.executor = new ThreadPoolFfmpegExecutor();
    }

    /**
     * Called from both process callbacks before the listener hears the outcome.
     */
    static void releaseResources() { resetNativeState();}

    public static FfmpegTaskManager getInstance() {
        if (instance == null) {
            synchronized (FfmpegTaskManager.class) {
                if (instance == null) {
                    instance = new FfmpegTaskManager();
                }
            }
        }
        return instance;
    }

    private static void resetNativeState() {
        synchronized (FfmpegTaskManager.class) {
            // Sets the webm crash counter in ProcessUtils to zero, under the class lock.
            ProcessUtils.setWebmCrashCount(0);
        }
    }

    /**
     * 加载 pending 队列中最早提交的任务
     */
    private void startNextTask() {
        synchronized (this.lock) {
            // Does nothing once the cap is reached; finishTask calls back in when a slot frees.
            if (this.runningTasks.size() < this.executor.getMaxThreads()) {
                if (this.waitingTasks.size() > 0) {
                    final Long taskId = this.waitingTasks.keySet().iterator().next();
                    // The task leaves the waiting map here, so a task rejected below is never put
                    // back.
                    final FfmpegTask task = this.waitingTasks.remove(taskId);
                    app.ffmpeg2.FfmpegTask record = null;
                    if (task.listener != null) {
                        record = task.listener.getTaskRecord();
                    }
                    int delaySecond;
                    // Tasks whose listener gives no record skip both the failure cap and the space
                    // checks.
                    if (record != null) {
                        // Eight recorded failures end the task. The recursive call runs while the
                        // lock is still held, which synchronized allows, and each call removes one
                        // waiting entry, so the recursion ends.
                        if (record.failedTimes >= 8) {
                            String message = buildSpaceMessage(task, "taskFailedTimes >= 8");
                            task.listener.onStatusChanged(TaskStatus.FAILED, "ffmpeg execute onFailure:" + message);
                            startNextTask();
                            return;
                        }
                        final long spaceAfterCombine;
                        // Each type checks the output volume against its own estimate of bytes
                        // needed. A negative result is the shortfall, logged as its absolute
                        // value, and the task gets WARNING instead of running. Types 1 and 3 need
                        // the video plus audio size, 0 and 4 the input size, and 2 a scaled input
                        // size.
                        if (task.type == 1) {
                            spaceAfterCombine = computeSpaceAfterCombine(task.videoPath, task.audioPath, task.outputPath);
                            if (spaceAfterCombine < 0) {
                                FfmpegTaskLogger.logTask(record, "jni_webm", 0, "ffmpeg_no_enough_space", "need space " + Math.abs(spaceAfterCombine));
                                task.listener.onStatusChanged(TaskStatus.WARNING, "");
                                startNextTask();
                                return;
                            }
                        } else if (task.type == 0) {
                            spaceAfterCombine = computeSpaceAfterCopy(task.inputPath, task.outputPath);
                            if (spaceAfterCombine < 0) {
                                FfmpegTaskLogger.logTask(record, "jni_mp3", 0, "ffmpeg_no_enough_space", "need space " + Math.abs(spaceAfterCombine));
                                task.listener.onStatusChanged(TaskStatus.WARNING, "");
                                startNextTask();
                                return;
                            }
                        } else if (task.type == 2) {
                            spaceAfterCombine = computeSpaceAfterCopyScaled(task.inputPath, task.outputPath);
                            if (spaceAfterCombine < 0) {
                                FfmpegTaskLogger.logTask(record, "process_extract_mp3", 0, "ffmpeg_no_enough_space", "need space " + Math.abs(spaceAfterCombine));
                                task.listener.onStatusChanged(TaskStatus.WARNING, "");
                                startNextTask();
                                return;
                            }
                        } else if (task.type == 3) {
                            spaceAfterCombine = computeSpaceAfterCombine(task.videoPath, task.audioPath, task.outputPath);
                            if (spaceAfterCombine < 0) {
                                FfmpegTaskLogger.logTask(record, "process_combine_hd", 0, "ffmpeg_no_enough_space", "need space " + Math.abs(spaceAfterCombine));
                                task.listener.onStatusChanged(TaskStatus.WARNING, "");
                                startNextTask();
                                return;
                            }
                        } else if (task.type == 4) {
                            spaceAfterCombine = computeSpaceAfterCopy(task.inputPath, task.outputPath);
                            if (spaceAfterCombine < 0) {
                                FfmpegTaskLogger.logTask(record, "process_m4a_mp3", 0, "ffmpeg_no_enough_space", "need space " + Math.abs(spaceAfterCombine));
                                task.listener.onStatusChanged(TaskStatus.WARNING, "");
                                startNextTask();
                                return;
                            }
                        }
                    }
                    // A listener that gives no record counts as no recorded failures.
                    task.failedTimes = record != null ? record.failedTimes : 0;
                    if (task.listener != null) {
                        // 按失败次数决定延迟，并设最小值
                        delaySecond = task.failedTimes;
                        if (this.executor instanceof ThreadPoolFfmpegExecutor) {
                            if (task.failedTimes < 5) {
                                delaySecond = 5;
                            }
                        } else {
                            delaySecond++;
                            if (task.failedTimes < 7) {
                                delaySecond = 7;
                            }
                        }
                        // Counts as running from here, so the delay does not lift the cap.
                        this.runningTasks.put(taskId, task);
                        // runTask runs whenever the listener fires this Runnable, on whatever
                        // thread it uses and outside this lock.
                        task.listener.postDelayed(delaySecond, new Runnable() {
                            public void run() {
                                FfmpegTaskManager.this.runTask(task, taskId);
                            }
                        });
                    } else {
                        // With no listener to delay it, the task starts at once.
                        this.runningTasks.put(taskId, task);
                        runTask(task, taskId);
                    }
                }
            }
        }
    }



    static String getLogTag() {
        return logTag;
    }

    /**
     * 运行ffmpeg操作
     */
    private void runTask(FfmpegTask task, long taskId) {
        // startTime is what both callbacks subtract to log elapsed milliseconds.
        task.startTime = System.currentTimeMillis();
        if (task.listener != null) {
            task.listener.onStatusChanged(TaskStatus.RUNNING, null);
        }
        // Type codes: 1 webm, 0 mp3 conversion, 3 HD combine, 4 m4a to mp3; 2 and any other value
        // fall through to mp3 extraction.
        if (task.type == 1) {
            this.executor.convertToWebm(task.videoPath, task.audioPath, task.outputPath, createCallback(task, taskId));
        } else if (task.type == 0) {
            this.executor.convertToMp3(task.inputPath, task.outputPath, task.bitrate, createCallback(task, taskId));
        } else if (task.type == 3) {
            this.executor.combineHdVideo(task.videoPath, task.audioPath, task.outputPath, createCallback(task, taskId));
        } else if (task.type == 4) {
            this.executor.convertM4aToMp3(task.inputPath, task.outputPath, task.bitrate, createCallback(task, taskId));
        } else {
            this.executor.extractMp3(task.inputPath, task.outputPath, createCallback(task, taskId));
        }
    }

    /**
     * 提交提取 mp3 任务
     */
    public long submitTask(String inputPath, String outputPath, TaskListener taskListener) {
        FfmpegTask task;
        long taskId = this.nextId.incrementAndGet();

        synchronized (this.lock) {
            // Only type 2 (mp3 extraction) is submitted here; the video and audio paths keep the
            // builder's empty defaults, and bitrate stays 0.
            task = new FfmpegTask.Builder(taskId, 2).setInputPath(inputPath).setOutputPath(outputPath).setListener(taskListener).build();

            this.waitingTasks.put(taskId, task);
            if (taskListener != null) {
                // PENDING is reported before startNextTask, so a FAILED or WARNING from its checks
                // comes after it.
                taskListener.onStatusChanged(TaskStatus.PENDING, null);
            }
            startNextTask();
            return taskId;
        }
    }


    private ProcessCallback createCallback(final FfmpegTask task, final long taskId) {
        return new ProcessCallback() {
            public void onSuccess(String processName, String msg) {
                Log.d(FfmpegTaskManager.getLogTag(), "onSuccess() " + msg);
                FfmpegTaskManager.releaseResources();
                if (task.listener != null) {
                    long diff = System.currentTimeMillis() - task.startTime;
                    task.listener.onStatusChanged(TaskStatus.SUCCESS, msg);
                    FfmpegTaskLogger.logTask(task.listener.getTaskRecord(), processName, diff, "ffmpeg_succ", msg);
                }
                // finishTask comes last, after the listener and the logger, so the slot is freed
                // only once the outcome has been reported.
                FfmpegTaskManager.this.finishTask(taskId);
            }

            public void onFailure(String processName, String msg) {
                Log.d(FfmpegTaskManager.getLogTag(), "onFailure() " + msg);
                FfmpegTaskManager.releaseResources();
                if (task.listener != null) {
                    long diff = System.currentTimeMillis() - task.startTime;
                    String message = FfmpegTaskManager.this.buildSpaceMessage(task, msg);
                    app.ffmpeg2.FfmpegTask record = task.listener.getTaskRecord();
                    if (record != null) {
                        // startNextTask reads this raised count on the shared record when that
                        // record's task is next queued: it lengthens the delay, and at eight it
                        // rejects the task.
                        record.failedTimes++;
                    }

                    task.listener.onStatusChanged(TaskStatus.FAILED, "ffmpeg execute onFailure:" + message);
                    FfmpegTaskLogger.logTask(task.listener.getTaskRecord(), processName, diff, "ffmpeg_fail", message);
                }
                FfmpegTaskManager.this.finishTask(taskId);
            }

            public void onProgress(float progress) {
                if (task.listener != null) {
                    task.listener.onProgress(progress);
                }
            }
        };
    }

    /**
     * Frees the finished task's slot and starts the next waiting one.
     */
    private void finishTask(long taskId) {
        synchronized (this.lock) {
            // Only the removal needs the lock; startNextTask takes the lock again itself.
            this.runningTasks.remove(taskId);
        }
        startNextTask();
    }

    public static long computeSpaceAfterCopy(String inputPath, String outputPath) {
        // File.length returns 0 for a missing file, so a missing input needs only the 20 MiB
        // reserve.
        return computeFreeSpace(outputPath, new File(inputPath).length());
    }

    public static long computeSpaceAfterCombine(String videoPath, String audioPath, String outputPath) {
        File videoFile = new File(videoPath);
        File audioFile = new File(audioPath);
        // Video and audio sizes are summed as the estimate of the muxed output.
        return computeFreeSpace(outputPath, videoFile.length() + audioFile.length());
    }

    public static long computeSpaceAfterCopyScaled(String inputPath, String outputPath) {
        long inputLength = new File(inputPath).length();
        // Inputs above 20 MiB (20971520 bytes) are counted at a quarter of their size: 100 MiB
        // counts as 25 MiB, while 15 MiB counts in full.
        return computeFreeSpace(outputPath, inputLength > 20971520 ? inputLength / 4 : inputLength);
    }

    public static long computeFreeSpace(String outputPath, long spaceReqMin) {
        long result = 0;
        String path = new File(outputPath).getParent();
        // The output's parent directory decides what is measured: the external volume when the
        // directory is on external storage, otherwise that path's own free space.
        long availableSpace = StorageUtils.isInExternalStorage(AppContext.getContext(), path) ? StorageUtils.getExternalAvailableSpace() : StorageUtils.getAvailableSpace(path);
        // When free space reads as 0 or less the result stays 0, which passes the caller's
        // negative check. Example: 100 MiB free and 50 MiB needed leaves 30 MiB after the reserve,
        // while 90 MiB needed gives -10 MiB.
        if (availableSpace > 0) {
            // 额外预留 20MB
            result = (availableSpace - spaceReqMin) - 20971520;
        }
        return result;
    }

    /**
     * Reports free space against the bytes needed; isFull is true when free
     * space does not exceed the need.
     */
    private String buildSpaceMessage(FfmpegTask task, String error) {
        long freeSpace;
        long neededSpace = 0;
        // Free space is measured at the input or audio path, not at the output directory, and
        // without the 20 MiB reserve. For example, 1 GiB free against a 300 MiB input gives isFull
        // false.
        if (task.type == 0 || task.type == 4) {
            freeSpace = StorageUtils.getAvailableSpace(task.inputPath);
            neededSpace = new File(task.inputPath).length();
        } else if (task.type == 1 || task.type == 3) {
            freeSpace = StorageUtils.getAvailableSpace(task.audioPath);
            neededSpace = new File(task.audioPath).length() + new File(task.videoPath).length();
        } else {
            freeSpace = StorageUtils.getAvailableSpace(task.inputPath);
            neededSpace = new File(task.inputPath).length();
        }
        StringBuilder builder = new StringBuilder();
        if (error == null) {
            error = "";
        }
        return builder.append(error).append(" available space\uff1a").append(freeSpace).append(" need space: ").append(neededSpace).append(" isFull: ").append(freeSpace <= neededSpace ? "true" : "false").toString();
    }

    /**
     * Listener-facing states; this class reports PENDING, RUNNING, SUCCESS, FAILED and WARNING.
     */
    public enum TaskStatus {
        PENDING,
        WAITING_FOR_CODEC_PLUGIN,
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELED,
        WARNING,
        PAUSE
    }

    /**
     * A task only leaves runningTasks through its callbacks, so postDelayed must eventually run
     * the given Runnable or the task keeps its slot.
     */
    public interface TaskListener {
        app.ffmpeg2.FfmpegTask getTaskRecord();

        void postDelayed(int seconds, Runnable task);

        void onStatusChanged(TaskStatus status, String message);

        void onProgress(float progress);
    }

    /**
     * Fixed job description except startTime, which runTask sets, and failedTimes, which
     * startNextTask copies from the record; type chooses the operation and which paths are read.
     */
    private static class FfmpegTask {
        final TaskListener listener;
        final String audioPath;
        final String videoPath;
        final String inputPath;
        final String outputPath;

        final int bitrate;

        long startTime;
        final int type;
        int failedTimes;

        private FfmpegTask(Builder builder) {
            this.type = builder.type;
            this.videoPath = builder.videoPath;
            this.audioPath = builder.audioPath;
            this.outputPath = builder.outputPath;
            this.inputPath = builder.inputPath;
            this.bitrate = builder.bitrate;
            this.listener = builder.listener;
        }

        public static final class Builder {
            private boolean flag;
            private long id;
            private TaskListener listener;
            private int type;
            private String videoPath;
            private String audioPath;
            private String inputPath;
            private String outputPath;
            private int bitrate;

            /**
             * Paths default to empty strings and bitrate to 0, so unset fields are empty rather
             * than null.
             */
            public Builder(long id, int type) {
                this.videoPath = "";
                this.audioPath = "";
                this.inputPath = "";
                this.outputPath = "";
                this.bitrate = 0;
                this.listener = null;
                this.flag = false;
                this.id = id;
                this.type = type;
            }

            public Builder setOutputPath(String outputPath) {
                this.outputPath = outputPath;
                return this;
            }

            public Builder setInputPath(String inputPath) {
                this.inputPath = inputPath;
                return this;
            }

            public Builder setListener(TaskListener listener) {
                this.listener = listener;
                return this;
            }

            public FfmpegTask build() {
                return new FfmpegTask(this);
            }
        }
    }
}
