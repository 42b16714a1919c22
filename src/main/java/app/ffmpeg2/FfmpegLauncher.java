/*
 * Instance wrapper that passes commands and callback straight to the static FFmpegInvoker.exec.
 */
package app.ffmpeg2;

import com.dayuwuxian.ffmpeg.FFmpegInvoker;

class FfmpegLauncher {

    public void exec(String[] commands, FFmpegInvoker.Callback callback) {
        FFmpegInvoker.exec(commands, callback);
    }

}
