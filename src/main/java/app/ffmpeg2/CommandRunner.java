/*
 * Empty package-private interface that FfmpegRunner implements; it declares no methods.
 */
package app.ffmpeg2;

interface CommandRunner {

}
