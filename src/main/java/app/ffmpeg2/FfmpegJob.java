/*
 * Runs one ffmpeg argument array through FfmpegLauncher and relays the invoker's callbacks to an
 * FfmpegCallback. The output path handed to success and failure is the array's last element. The
 * running flag is set before exec and cleared on either outcome, while progress is logged and
 * forwarded unchanged.
 */
package app.ffmpeg2;

import android.util.Log;

import com.dayuwuxian.ffmpeg.FFmpegInvoker;

class FfmpegJob {

    private static final String TAG = "b";
    private final FfmpegLauncher invoker;
    private final String[] commands;
    private final FfmpegCallback listener;
    private volatile boolean running;
    /**
     * The last command argument, where every FfmpegArgs builder puts the output file.
     */
    private String outputPath = "";


    FfmpegJob(String[] commands, long timeLimit, FfmpegCallback listener) {
        this.commands = commands;
        this.listener = listener;
        // commands must be non-empty or this indexes -1; FfmpegRunner rejects empty arrays before
        // building a job.
        outputPath = commands[commands.length - 1];
        invoker = new FfmpegLauncher();
    }

    public void start() {
        running = true;
        invoker.exec(commands, new FFmpegInvoker.Callback() {
            @Override
            public void onSuccess() {
                running = false;
                listener.onSuccess(outputPath);
            }

            @Override
            public void onFailure() {
                running = false;
                listener.onFailure(outputPath);
            }

            @Override
            public void onProgress(float progress) {
                Log.d(TAG, "onProgress: vvvv " + progress);
                listener.onProgress(progress);
            }
        });
    }

}
