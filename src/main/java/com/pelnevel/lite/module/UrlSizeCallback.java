/*
 * Receives URL and size pairs from a size request for one VideoInfo, writes each size into the
 * matching format through UIModule.updateFormatFileSize, and on finish resolves the caller's
 * promise with the updated info as a JSON string. The info object is changed in place.
 */
package com.pelnevel.lite.module;

import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.Promise;
import com.pelnevel.premium.plugin.models.VideoInfo;

import lib.http.request.UrlExtractor;

class UrlSizeCallback extends UrlExtractor.Callback<Pair<String, Long>> {
    final UIModule module;
    final VideoInfo info;
    final Promise promise;

    UrlSizeCallback(UIModule module, VideoInfo info, Promise promise) {
        this.module = module;
        this.info = info;
        this.promise = promise;
    }

    @Override
    public void onResult(Pair<String, Long> result) {
        module.updateFormatFileSize(info, result.first, result.second);
    }

    @Override
    public void onFinish() {
        Log.d("uiModule", "onFinish: result => " + info.getFormats());
        promise.resolve(info.toJSON().toString());
    }
}
