/*
 * Receives progress and the final success or failure of one named ffmpeg process.
 */
package app.ffmpeg;

public interface ProcessCallback {
    void onFailure(String processName, String errorMsg);

    void onProgress(float progress);

    void onSuccess(String processName, String message);
}
