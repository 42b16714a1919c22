/*
 * Bridges JavaScript calls, under module name STUI, to page extraction, audio extraction with
 * ffmpeg, download-size lookup, system UI flags, preference storage and an overlay launcher.
 * Extraction, injection code and URL tests share one extractor taken from the registry when the
 * module is built, and extract and requestVideoSize wrap their work in an ExecutorRunnable with
 * the module's TaskExecutor. Size lookup keeps the latest request in urlSizeRequest; a new call
 * cancels the old one, and UrlSizeCallback writes each measured size back into the parsed
 * VideoInfo through updateFormatFileSize before it resolves the promise. Window, WebView and
 * preference work is posted to the application's main handler.
 */
package com.pelnevel.lite.module;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.GetMusicFiles.Utils.ExecutorRunnable;
import com.GetMusicFiles.Utils.TaskExecutor;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.pelnevel.lite.MainActivity;
import com.pelnevel.lite.MainApplication;
import com.pelnevel.lite.util.ActivityLauncher;
import com.pelnevel.premium.plugin.interfaces.Extractor;
import com.pelnevel.premium.plugin.models.ExtractError;
import com.pelnevel.premium.plugin.models.ExtractResult;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.models.PageContext;
import com.pelnevel.premium.plugin.models.VideoInfo;

import lib.http.request.RequestDispatcher;
import app.extract.core.ExtractorRegistry;
import app.ffmpeg.FfmpegTaskManager;
import app.ffmpeg2.FfmpegTask;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class UIModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "STUI";
    private static final String TAG = "uiModule";

    /**
     * Fetched once at construction; every extraction, injection-code and URL-test call goes
     * through this same instance.
     */
    private final Extractor extractor = ExtractorRegistry.getInstance().getExtractor();
    private ReactApplicationContext mContext;
    private final TaskExecutor executor = new TaskExecutor();
    /**
     * Main-looper handler used only by the ffmpeg listener to run its delayed runnables.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest size request; requestVideoSize replaces it, and cancelUrlSizeRequest does nothing
     * while it is null.
     */
    private RequestDispatcher.SizeRequest urlSizeRequest;

    public UIModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Called from UrlSizeCallback once per measured URL. Only the first format whose download URL
     * equals urlKey is touched, and a size already above zero is kept: with size 0 and fileSize
     * 2048 the format gets 2048, with size 500 it stays 500.
     */
    final void updateFormatFileSize(VideoInfo videoInfo, String urlKey, long fileSize) {
        for (Format format : videoInfo.getFormats()) {
            if (TextUtils.equals(format.getDownloadUrl(), urlKey)) {
                if (format.getSize() <= 0) {
                    format.setSize(fileSize);
                }
                break;
            }
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void cancelUrlSizeRequest() {
        if (urlSizeRequest != null) {
            urlSizeRequest.cancel();
        }
    }

    @ReactMethod
    public void clearWebViewCache() {
        // A WebView has to be created on the main thread, so a throwaway view is built there, used
        // to clear the app's WebView cache (disk files included) and form data, then destroyed.
        MainApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(mContext);
                webView.clearCache(true);
                webView.clearFormData();
                webView.destroy();
            }
        });
    }

    @ReactMethod
    public void extract(String url, String from, ReadableMap stringObjMap, Promise promise) {
        // Builds a PageContext from the URL, the source string and every map entry read as a
        // string, then runs the extractor.
        new ExecutorRunnable(() -> {
            PageContext pageContext = new PageContext();
            pageContext.setUrl(url);
            pageContext.setFrom(from);
            if (stringObjMap != null) {
                ReadableMapKeySetIterator iterator = stringObjMap.keySetIterator();
                while (iterator.hasNextKey()) {
                    String key = iterator.nextKey();
                    pageContext.putExtra(key, stringObjMap.getString(key));
                }
            }

            // Starts from an empty result so a throwing extractor still leaves something to
            // report; failures are resolved, not rejected, carrying UNHANDLED_EXCEPTION and the
            // exception message in the JSON.
            ExtractResult result = new ExtractResult();
            try {
                // The per-item callback only logs; the returned result is what reaches JavaScript.
                result = extractor.extract(pageContext, it -> {
                    Log.d(TAG, "extract: " + it.toJSON().toString());
                });
            } catch (Throwable e) {
                result.setMessage(e.getMessage());
                result.setError(ExtractError.UNHANDLED_EXCEPTION);
            }
            promise.resolve(result.toJSON().toString());
        }, executor).run();

    }

    @ReactMethod
    public void extractToMp3(String video, String output, Promise promise) {
        // Each check below rejects with its own IllegalArgumentException message and returns
        // before any task is submitted.
        if (TextUtils.isEmpty(video) || TextUtils.isEmpty(output)) {
            promise.reject(new IllegalArgumentException("params is invalid"));
            return;
        }

        File videoFile = new File(video);
        if (!videoFile.exists()) {
            promise.reject(new IllegalArgumentException("the video path is wrong"));
            return;
        }

        File outputFile = new File(output);
        // A bare file name such as out.mp3 has no parent and is rejected here.
        File outputDir = outputFile.getParentFile();
        if (outputDir == null) {
            promise.reject(new IllegalArgumentException("output dir is null"));
            return;
        }

        // Creates missing parent folders; a failed mkdirs is reported as permission denied.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            promise.reject(new IllegalArgumentException("permission denied"));
            return;
        }

        // An existing file at the output path is deleted before the task is submitted; a directory
        // at that path is left alone.
        if (outputFile.exists() && outputFile.isFile()) {
            Log.d(TAG, "extractToMp3: The audio file of this video already exists " + outputFile.getAbsolutePath());
            outputFile.delete();
        }

        // The manager reads this record through getTaskRecord, and postDelayed also stores its
        // delay on it.
        FfmpegTask task = new FfmpegTask(FfmpegTask.TaskCategory.TASK_EXTRACT_AUDIO);
        FfmpegTaskManager.getInstance().submitTask(video, output, new FfmpegTaskManager.TaskListener() {
            @Override
            public void onProgress(float progress) {
                Log.d(TAG, "onProgress: " + progress);
            }

            @Override
            public FfmpegTask getTaskRecord() {
                return task;
            }

            @Override
            public void postDelayed(int seconds, Runnable runnable) {
                // The delay is recorded on the task as its priority; the runnable runs that many
                // seconds later.
                task.priority = seconds;
                handler.postDelayed(runnable, seconds * 1000L);
            }

            // Statuses other than SUCCESS, FAILED and WARNING are ignored, so the promise stays
            // pending until one of those three arrives.
            @Override
            public void onStatusChanged(FfmpegTaskManager.TaskStatus newStatus, String errorMessage) {
                // WARNING (not enough space) ends the task as a failure does.
                if (newStatus == FfmpegTaskManager.TaskStatus.SUCCESS) {
                    promise.resolve(null);
                } else if (newStatus == FfmpegTaskManager.TaskStatus.FAILED
                        || newStatus == FfmpegTaskManager.TaskStatus.WARNING) {
                    promise.reject(new IllegalArgumentException("extractToMp3 failed"));
                }
            }
        });
    }

    @ReactMethod
    public void getInjectJs(String url, Promise promise) {
        // A null or empty URL is rejected with an Error before the extractor is asked; otherwise
        // the extractor's injection JSON is resolved as a string.
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "getInjectJs: " + "url must be not");
            promise.reject(new Error("getInjectJs: " + "url must be not"));
            return;
        }

        try {
            JSONObject js = extractor.getInjectionCode(url);
            promise.resolve(js.toString());
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void offFullScreen() {
        MainApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Returns quietly when no main activity instance exists.
                Activity activityContext = MainActivity.getInstance();
                if (activityContext == null) {
                    return;
                }

                View decorView = activityContext.getWindow().getDecorView();
                // Keeps the layout-behind-bars flags but drops the hide flags, so the status and
                // navigation bars come back while content stays laid out full-screen.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });
    }

    @ReactMethod
    public void onFullScreen() {
        MainApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activityContext = MainActivity.getInstance();
                if (activityContext == null) {
                    return;
                }

                View decorView = activityContext.getWindow().getDecorView();
                // Hides both bars; sticky immersive lets a swipe show them briefly without
                // clearing these flags.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });
    }

    @ReactMethod
    public void onPageReady() {
        // Only forwards to the application's updateInitialProps.
        MainApplication.getInstance().updateInitialProps();
    }

    @ReactMethod
    public void requestVideoSize(String json, Promise promise) {
        new ExecutorRunnable(() -> {
            try {
                // A JSON parse failure or any exception thrown in this block rejects the promise
                // through the catch below.
                JSONObject jsonObject = new JSONObject(json);
                VideoInfo videoInfo = VideoInfo.fromJSON(jsonObject);
                ArrayList<String> downloadUrls = new ArrayList<>();
                for (Format format : videoInfo.getFormats()) {
                    downloadUrls.add(format.getDownloadUrl());
                }

                // A VideoInfo with no formats yields no URLs and is rejected.
                if (downloadUrls.isEmpty()) {
                    Log.e(TAG, "requestVideoSize: videoInfo cannot be  null");
                    promise.reject(new IllegalArgumentException("invalid videoInfo as not contain download url"));
                    return;
                }

                // Cancels any earlier request before the field is replaced, so the field always
                // points to the newest request.
                cancelUrlSizeRequest();
                // The callback resolves the promise when the request finishes; parse errors reject
                // it.
                urlSizeRequest = new RequestDispatcher.SizeRequest(downloadUrls, new UrlSizeCallback(UIModule.this, videoInfo, promise));
                RequestDispatcher.getInstance().enqueue(urlSizeRequest);
            } catch (Exception e) {
                e.printStackTrace();
                promise.reject(e);
            }
        }, executor).run();
    }

    @ReactMethod
    public void saveStorage(String data, String key) {
        MainApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Values go into the private preferences file named data under the given key;
                // commit writes synchronously on the main thread. Note the argument order: value
                // first, key second.
                SharedPreferences mySPrefs = MainApplication.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySPrefs.edit();
                editor.putString(key, data);
                editor.commit();
            }
        });
    }

    @ReactMethod
    public void showGPOverlay(String text, String textOk) {
        // Waits one second, then starts the overlay with the application context, so
        // ActivityLauncher adds FLAG_ACTIVITY_NEW_TASK.
        MainApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityLauncher.startScoreGuideOverlay(getReactApplicationContext().getApplicationContext(), text, textOk);
            }
        }, 1000);
    }

    @ReactMethod
    public void testUrl(String url, Promise promise) {
        try {
            // Runs the extractor's test on the calling thread; any exception rejects the promise.
            promise.resolve(extractor.test(url));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }
}
