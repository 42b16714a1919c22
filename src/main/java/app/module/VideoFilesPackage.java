/*
 * Registers the video-files native module with React Native: each createNativeModules call builds
 * a new module for the context, handing it the one VideoFileUtils made in the constructor, and no
 * view managers are supplied.
 */
package app.module;

import com.GetVideoFiles.Module.GetVideoFilesModule;
import com.GetVideoFiles.Utils.VideoFileUtils;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoFilesPackage implements ReactPackage {
    /**
     * Shared by every module this package creates.
     */
    private VideoFileUtils utils;

    public VideoFilesPackage() {
        utils = new VideoFileUtils();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        return Arrays.asList(new NativeModule[]{new GetVideoFilesModule(reactApplicationContext, utils)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
