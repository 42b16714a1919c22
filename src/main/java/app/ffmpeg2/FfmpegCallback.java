/*
 * FfmpegJob forwards progress here, then the output path on success or failure.
 */
package app.ffmpeg2;

public interface FfmpegCallback extends ProgressBase {
     void onProgress(float progress);

     void onSuccess(String outFilePath);

     void onFailure(String outFilePath);
}
