/*
 * Empty package-private interface extended by FfmpegCallback; it declares no methods.
 */
package app.ffmpeg2;

interface ProgressBase {

}
