// Stand-in for the in-process native ffmpeg library (com.dayuwuxian.ffmpeg.FFmpegInvoker), which
// cannot be had: runs the system's ffmpeg program with the same arguments, blocking until it ends,
// and reports progress from its stderr (time= against Duration:) and success from its exit code.
package com.dayuwuxian.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegInvoker {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public interface Callback {
        void onSuccess();

        void onFailure();

        void onProgress(float progress);
    }

    public static void exec(String[] argv, Callback callback) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        // The native entry point takes the program name as an optional argv[0].
        int first = argv.length > 0 && "ffmpeg".equals(argv[0]) ? 1 : 0;
        command.addAll(Arrays.asList(argv).subList(first, argv.length));
        int exitCode;
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            readProgress(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8), callback);
            exitCode = process.waitFor();
        } catch (IOException e) {
            exitCode = -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = -1;
        }
        if (exitCode == 0) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    /**
     * ffmpeg ends progress lines with '\r' and other lines with '\n'.
     */
    private static void readProgress(Reader reader, Callback callback) throws IOException {
        double duration = 0;
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r' && c != '\n') {
                line.append((char) c);
                continue;
            }
            Matcher m = DURATION.matcher(line);
            if (duration <= 0 && m.find()) {
                duration = seconds(m);
            }
            m = TIME.matcher(line);
            if (duration > 0 && m.find()) {
                callback.onProgress((float) Math.min(1d, seconds(m) / duration));
            }
            line.setLength(0);
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600d + Integer.parseInt(m.group(2)) * 60d + Double.parseDouble(m.group(3));
    }
}
