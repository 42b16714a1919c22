package com.GetVideoFiles.Module;

import com.GetVideoFiles.Utils.VideoFileUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import app.media.VideoMediaQuery;
import app.module.query.options.VideoQueryOptions;

/**
 * React Native module "RNGetVideoFiles": lists and deletes the device's videos through
 * VideoMediaQuery, on the utils' executor.
 */
public class GetVideoFilesModule extends ReactContextBaseJavaModule {
    private final VideoFileUtils utils;

    public GetVideoFilesModule(ReactApplicationContext reactContext, VideoFileUtils utils) {
        super(reactContext);
        this.utils = utils;
    }

    @Override
    public String getName() {
        return "RNGetVideoFiles";
    }

    @ReactMethod
    public void queryVideos(ReadableMap options, Promise promise) {
        // The promise is settled from the executor's thread, not the calling thread.
        utils.execute(() -> {
            try {
                // Options are parsed inside the try, so a bad sortBy or sortOrder rejects the
                // promise instead of throwing to the caller.
                promise.resolve(VideoMediaQuery.queryVideos(new VideoQueryOptions(options), getReactApplicationContext().getContentResolver()));
            } catch (Exception e) {
                promise.reject(e);
            }
        });
    }

    @ReactMethod
    public void deleteVideo(String path, Promise promise) {
        utils.execute(() -> {
            try {
                promise.resolve(VideoMediaQuery.deleteVideo(path, getReactApplicationContext().getContentResolver()));
            } catch (Exception e) {
                promise.reject(e);
            }
        });
    }
}
