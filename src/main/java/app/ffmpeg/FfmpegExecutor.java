/*
 * Abstract contract for running ffmpeg media jobs: five audio/video operations that report through
 * a ProcessCallback, a cap on concurrent work, and a thread pool field that subclasses create.
 * ProcessTask is an inner class, so each task is bound to one executor instance.
 * NamedThreadFactory gives pool threads sequential readable names.
 */
package app.ffmpeg;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FfmpegExecutor {
    protected ThreadPoolExecutor executor;

    public abstract void combineHdVideo(String videoFile, String audioFile, String outputFile, ProcessCallback callback);

    public abstract void convertM4aToMp3(String audioFile, String outputFile, int bitrate, ProcessCallback callback);

    public abstract void convertToMp3(String audioFile, String outputFile, int bitrate, ProcessCallback callback);

    public abstract void convertToWebm(String videoFile, String audioFile, String outputFile, ProcessCallback callback);

    public abstract void extractMp3(String videoFile, String outputFile, ProcessCallback callback);

    public abstract int getMaxThreads();

    public abstract class ProcessTask implements Runnable {
    }

    protected static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount = new AtomicInteger(1);
        private String prefix;

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        public Thread newThread(Runnable r) {
            // The counter starts at 1 and is atomic, so prefix "ffProcess" yields "ffProcess #1",
            // "ffProcess #2" and so on, with no repeats even under concurrent creation.
            return new Thread(r, this.prefix + " #" + this.threadCount.getAndIncrement());
        }
    }
}
