package app.ffmpeg2;

import android.util.Log;

import com.dayuwuxian.ffmpeg.FFmpegInvoker;

class FfmpegJob {

    private static final String TAG = "b";
    private final FfmpegLauncher invoker;
    private final String[] commands;
    private final FfmpegCallback listener;
    /**
     * This flag is cleared before the listener is notified on either outcome.
     */
    private volatile boolean running;
    /**
     * In this class the field is never reassigned, so listeners always receive "".
     */
    private String outputPath = "";


    FfmpegJob(String[] commands, long timeLimit, FfmpegCallback listener) {
        this.commands = commands;
        this.listener = listener;
        invoker = new FfmpegLauncher();
    }

    public void start() {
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
