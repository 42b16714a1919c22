/*
 * Builds ffmpeg argument arrays for three jobs: extracting MP3 audio, transcoding to H.264 with
 * MP3 audio, and stream-copy muxing a separate video and audio file into MP4 or WebM. pickBitrate
 * maps a requested bitrate onto a fixed ladder for the audio command.
 */
package app.media.ffmpeg;

import java.util.ArrayList;
import java.util.List;

public class FfmpegArgs {

    private static final int[] bitrates = new int[]{96, 128, 160, 192, 224, 256, 320};

    /**
     * Returns the smallest ladder value that is at least target, with a k suffix; targets above
     * 320 keep the default. Examples: 150 gives 160k, 96 gives 96k, 500 gives 128k.
     */
    public static String pickBitrate(long target) {
        int bitrate = 128;
        for (int b : bitrates) {
            if (b < target) {
                continue;
            }
            bitrate = b;
            break;
        }
        return bitrate + "k";
    }

    public static String[] buildAudioArgs(String srcPath, long expectBitrate, String destPath) {
        String bitrate = pickBitrate(expectBitrate);
        List<String> args = new ArrayList<>();
        args.add("-i");
        args.add(srcPath);
        // -vn drops the video stream so only audio is encoded.
        args.add("-vn");
        args.add("-acodec");
        args.add(getAudioCodec());
        args.add("-ab");
        args.add(bitrate);
        args.add("-y");
        args.add("-f");
        args.add("mp3");
        args.add(destPath);
        return args.toArray(new String[]{});
    }

    public static String[] buildTranscodeArgs(String srcPath, String destPath) {
        List<String> args = new ArrayList<>();
        // Unlike the other builders, this array begins with the program name.
        args.add("ffmpeg");
        args.add("-i");
        args.add(srcPath);
        args.add("-vcodec");
        args.add("libx264");
        args.add("-acodec");
        args.add(getAudioCodec());
        args.add("-y");
        args.add(destPath);
        return args.toArray(new String[]{});
    }

    public static String[] passThrough(String[] args) {
        // Returns the array as given in every case, including null or empty.
        if (args == null || args.length <= 0) {
            return args;
        }
        return args;
    }

    public static String getAudioCodec() {
        return "libmp3lame";
    }

    public static String[] buildMp4MuxArgs(String videoPath, String audioPath, String tmpPath) {
        List<String> args = new ArrayList<>();
        // Audio is input 0 and video is input 1; -c copy remuxes without re-encoding.
        args.add("-i");
        args.add(audioPath);
        args.add("-i");
        args.add(videoPath);
        args.add("-y");
        args.add("-c");
        args.add("copy");
        args.add("-f");
        args.add("mp4");
        args.add(tmpPath);
        return args.toArray(new String[]{});
    }

    public static String[] buildWebmMuxArgs(String videoPath, String audioPath, String tmpPath) {
        List<String> args = new ArrayList<>();
        args.add("-i");
        args.add(audioPath);
        args.add("-i");
        args.add(videoPath);
        args.add("-y");
        args.add("-c");
        args.add("copy");
        args.add("-f");
        args.add("webm");
        args.add(tmpPath);
        return args.toArray(new String[]{});
    }
}
