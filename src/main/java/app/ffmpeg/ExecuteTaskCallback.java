/*
 * Adapter from the runner's FfmpegCallback to the task's ProcessCallback: success and failure
 * messages are forwarded with the task's process name added, and progress values pass through
 * unchanged.
 */
package app.ffmpeg;

import app.ffmpeg2.FfmpegCallback;

class ExecuteTaskCallback implements FfmpegCallback {
    final ExecuteTask task;

    ExecuteTaskCallback( ExecuteTask executeTask, FfmpegExecutor.ProcessTask processTask) {
        this.task = executeTask;
    }

    public void onFailure(String msg) {
        this.task.callback.onFailure(this.task.processName, msg);
    }

    public void onProgress(float progress) {
        this.task.callback.onProgress(progress);
    }

    public void onSuccess(String msg) {
        this.task.callback.onSuccess(this.task.processName, msg);
    }
}
