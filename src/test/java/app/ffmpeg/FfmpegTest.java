package app.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PromiseImpl;
import com.pelnevel.lite.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.ffmpeg2.FfmpegTask;
import testsupport.OfflineWeb;

/** Audio extraction through STUI and FfmpegTaskManager, and ThreadPoolFfmpegExecutor's conversions, on real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegTest {
    /**
     * Shared by all tests, so the media made once in media() stays until the class ends.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File av, video, audio;
    private OfflineWeb web;

    /** One second of VP9 test pattern and Opus tone: together, video only and audio only. */
    @BeforeClass
    public static void media() throws Exception {
        av = new File(tmp.getRoot(), "av.webm");
        video = new File(tmp.getRoot(), "v.webm");
        audio = new File(tmp.getRoot(), "a.webm");
        // Needs ffmpeg on the PATH with libvpx-vp9 and libopus. Input 0 is a 32x32, 5 fps test
        // pattern and input 1 a sine tone. av.webm maps both inputs, v.webm only 0 and a.webm only
        // 1; inheritIO puts ffmpeg's errors in the test log.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=32x32:rate=5:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "libvpx-vp9", "-pix_fmt", "yuv420p", "-c:a", "libopus",
                "-map", "0", "-map", "1", av.getPath(), "-map", "0", video.getPath(), "-map", "1", audio.getPath())
                .inheritIO().start();
        // A failed encode stops the class here rather than in each test.
        assertEquals(0, p.waitFor());
    }

    @Before
    public void setUp() {
        web = OfflineWeb.start();
    }

    @After
    public void tearDown() {
        web.close();
    }

    private static byte[] head(File file) throws Exception {
        // Zero-padded to 8 bytes, so a file shorter than 8 bytes compares without an exception.
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
    }

    private static boolean isMp3(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so "ID3" tests the tag's first bytes. Over 1000
        // bytes means more than a bare header was written.
        return file.length() > 1000 && new String(head(file), "ISO-8859-1").startsWith("ID3");
    }

    @Test
    public void extractToMp3ThroughStui() throws Exception {
        ReactInstanceManager manager = MainApplication.getInstance().getReactNativeHost().getReactInstanceManager();
        // STUI is reached through the catalyst instance, so the React context must exist first.
        manager.createReactContextInBackground();
        File out = new File(tmp.getRoot(), "music/clip.mp3");
        PromiseImpl promise = manager.getCurrentReactContext().getCatalystInstance()
                .invoke("STUI", "extractToMp3", av.getPath(), out.getPath());
        // At 4 s the task is still waiting out its 5 s start delay on the main looper; one more
        // second lets it start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("waits the 5 s start delay", promise.isSettled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(promise.await(30_000));
        assertNull(promise.getError());
        assertTrue(isMp3(out));

        File full = tmp.newFolder("stuiFull");
        // Registers the folder as 100 blocks with 1 free and 1 available, so the extraction finds
        // no room.
        ShadowStatFs.registerStats(full, 100, 1, 1);
        PromiseImpl noSpace = manager.getCurrentReactContext().getCatalystInstance()
                .invoke("STUI", "extractToMp3", av.getPath(), new File(full, "y.mp3").getPath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("no space rejects", noSpace.await(30_000) && noSpace.getError() != null);
        // A rejected extraction leaves no output file behind.
        assertFalse(new File(full, "y.mp3").exists());
    }

    /** Runs one conversion; returns the message it succeeded with, failing on failure or no progress. */
    private static String convert(Consumer<ProcessCallback> conversion) throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        // An array because the anonymous callback cannot assign a local; only the last progress
        // value is kept.
        float[] progress = {0};
        conversion.accept(new ProcessCallback() {
            public void onFailure(String processName, String errorMsg) {
                done.completeExceptionally(new AssertionError(processName + " failed"));
            }

            public void onProgress(float p) {
                progress[0] = p;
            }

            public void onSuccess(String processName, String message) {
                done.complete(message);
            }
        });
        // A failure arrives here as the AssertionError from onFailure; no callback within 30 s
        // fails with a timeout.
        String message = done.get(30, TimeUnit.SECONDS);
        // The last progress must pass the half-way mark, so a conversion that reports none fails.
        assertTrue("progress reported", progress[0] > 0.5f);
        return message;
    }

    @Test
    public void conversions() throws Exception {
        ThreadPoolFfmpegExecutor executor = new ThreadPoolFfmpegExecutor();
        File webm = new File(tmp.getRoot(), "out.webm"), mp4 = new File(tmp.getRoot(), "out.mp4");
        File mp3 = new File(tmp.getRoot(), "out.mp3"), m4aMp3 = new File(tmp.getRoot(), "m4a.mp3");

        assertEquals(webm.getPath(), convert(cb -> executor.convertToWebm(video.getPath(), audio.getPath(), webm.getPath(), cb)));
        // 0x1A45DFA3 is the EBML header id that opens a WebM file.
        assertEquals(0x1A45DFA3, ByteBuffer.wrap(head(webm)).getInt());

        assertEquals(mp4.getPath(), convert(cb -> executor.combineHdVideo(video.getPath(), audio.getPath(), mp4.getPath(), cb)));
        // An MP4 file starts with a box whose type "ftyp" sits at bytes 4 to 7.
        assertEquals("ftyp", new String(head(mp4), 4, 4, "ISO-8859-1"));

        // 64000 is the bit rate in bit/s.
        assertEquals(mp3.getPath(), convert(cb -> executor.convertToMp3(audio.getPath(), mp3.getPath(), 64000, cb)));
        assertTrue(isMp3(mp3));

        // 320 kbit/s for one second is about 40 KB; the 128k fallback would give about 16 KB.
        assertEquals(m4aMp3.getPath(), convert(cb -> executor.convertM4aToMp3(audio.getPath(), m4aMp3.getPath(), 320000, cb)));
        assertTrue(isMp3(m4aMp3) && m4aMp3.length() > 30000);
    }

    /** A listener that starts tasks at once and keeps the status each task ends in. */
    private static class Listener implements FfmpegTaskManager.TaskListener {
        /**
         * The category is fixed, and tests read failedTimes from this record.
         */
        final FfmpegTask record = new FfmpegTask(FfmpegTask.TaskCategory.TASK_EXTRACT_AUDIO);
        final CompletableFuture<FfmpegTaskManager.TaskStatus> end = new CompletableFuture<>();

        public FfmpegTask getTaskRecord() {
            return record;
        }

        public void postDelayed(int seconds, Runnable task) {
            // Runs the task at once, so these tests skip the start delay.
            task.run();
        }

        public synchronized void onStatusChanged(FfmpegTaskManager.TaskStatus status, String message) {
            // PENDING and RUNNING are passing states. The first other status completes the future,
            // and later ones leave it unchanged.
            if (status != FfmpegTaskManager.TaskStatus.PENDING && status != FfmpegTaskManager.TaskStatus.RUNNING) {
                end.complete(status);
            }
        }

        public void onProgress(float progress) {
        }

        FfmpegTaskManager.TaskStatus await() throws Exception {
            return end.get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void managerBranches() throws Exception {
        FfmpegTaskManager manager = FfmpegTaskManager.getInstance();
        Listener missing = new Listener();
        // The input file does not exist, so the task fails once and the record counts one failure.
        manager.submitTask(new File(tmp.getRoot(), "none.webm").getPath(), new File(tmp.getRoot(), "x.mp3").getPath(), missing);
        assertEquals(FfmpegTaskManager.TaskStatus.FAILED, missing.await());
        assertEquals(1, missing.record.failedTimes);

        // More tasks than the pool runs at once (at most three): the later ones start as earlier ones end.
        List<Listener> queued = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            queued.add(new Listener());
            manager.submitTask(audio.getPath(), new File(tmp.getRoot(), "q" + i + ".mp3").getPath(), queued.get(i));
        }
        for (int i = 0; i < 4; i++) {
            assertEquals(FfmpegTaskManager.TaskStatus.SUCCESS, queued.get(i).await());
            assertTrue(isMp3(new File(tmp.getRoot(), "q" + i + ".mp3")));
        }

        // Tasks waiting out their start delay count as running: no more than the pool runs wait at once.
        int max = new ThreadPoolFfmpegExecutor().getMaxThreads();
        List<Runnable> posted = new CopyOnWriteArrayList<>();
        List<Listener> delayed = new ArrayList<>();
        // One task more than the pool runs. Each posted task stands for a task waiting out its
        // delay.
        for (int i = 0; i <= max; i++) {
            delayed.add(new Listener() {
                public void postDelayed(int seconds, Runnable task) {
                    posted.add(task);
                }
            });
            manager.submitTask(audio.getPath(), new File(tmp.getRoot(), "d" + i + ".mp3").getPath(), delayed.get(i));
        }
        // Held-back delays count as running, so the last task cannot post yet.
        assertTrue(posted.size() + " posted", posted.size() <= max);
        for (int i = 0; i <= max; i++) {
            // Waits up to 1500 × 20 ms = 30 s for task i to post. The last one posts only after an
            // earlier one has run.
            for (int wait = 0; posted.size() <= i && wait < 1500; wait++) {
                Thread.sleep(20);
            }
            posted.get(i).run();
        }
        for (Listener listener : delayed) {
            assertEquals(FfmpegTaskManager.TaskStatus.SUCCESS, listener.await());
        }
    }

    /** A task whose listener gives no record, or that has no listener, still runs; the logged run time is the job's. */
    @Test
    public void tasksWithoutRecordRun() throws Exception {
        FfmpegTaskManager manager = FfmpegTaskManager.getInstance();
        File bare = new File(tmp.getRoot(), "bare.mp3");
        // No listener reports on this task, so its output file is polled below, up to 300 × 100 ms
        // = 30 s.
        manager.submitTask(audio.getPath(), bare.getPath(), null);
        Listener noRecord = new Listener() {
            public FfmpegTask getTaskRecord() {
                return null;
            }
        };
        manager.submitTask(audio.getPath(), new File(tmp.getRoot(), "norecord.mp3").getPath(), noRecord);
        assertEquals(FfmpegTaskManager.TaskStatus.SUCCESS, noRecord.await());
        for (int i = 0; i < 300 && !isMp3(bare); i++) {
            Thread.sleep(100);
        }
        assertTrue(isMp3(bare));
        // The manager logs the run time just after it reports the status, so wait for the line too.
        Optional<String> succeeded = Optional.empty();
        for (int i = 0; i < 300 && !succeeded.isPresent(); i++) {
            // The first check runs without sleeping.
            Thread.sleep(i == 0 ? 0 : 100);
            succeeded = ShadowLog.getLogsForTag("a").stream().map(l -> l.msg).filter(m -> m.contains("ffmpeg_succ")).findFirst();
        }
        String log = succeeded.get();
        // runTime is in milliseconds, and under 60 s shows it is the job's duration rather than a
        // clock time.
        assertTrue(log, Long.parseLong(log.replaceAll(".*runTime: (\\d+).*", "$1")) < 60_000);
    }
}
