/*
 * Decides, for a JSON-encoded video format, whether it needs separate audio muxed in and which
 * audio format to pick. Each decision goes to the first registered MuxFormatChecker that supports
 * the format, trying the YouTube checker before the Facebook one. Empty input or a parse failure
 * yields null or false instead of an exception.
 */
package com.pelnevel.premium.plugin;

import android.text.TextUtils;

import com.pelnevel.premium.plugin.interfaces.IVideoAudioMux;
import com.pelnevel.premium.plugin.interfaces.MuxFormatChecker;
import com.pelnevel.premium.plugin.models.Format;
import com.pelnevel.premium.plugin.muxer.FbFormatMuxer;
import com.pelnevel.premium.plugin.muxer.YoutubeFormatMuxer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAudioMuxImpl implements IVideoAudioMux {

    private List<MuxFormatChecker> videoAudioMuxAdapterList = new ArrayList<>();

    public VideoAudioMuxImpl() {
        videoAudioMuxAdapterList.add(new YoutubeFormatMuxer());
        videoAudioMuxAdapterList.add(new FbFormatMuxer());
    }

    /**
     * Entries for which Format.fromJSON returns null are skipped, so the list can be shorter than
     * the array; an element that is not an object makes getJSONObject throw and aborts the whole
     * parse.
     */
    private static List<Format> toList(String jsonString) throws Throwable {
        List<Format> list = new ArrayList<>();
        JSONArray array = new JSONArray(jsonString);
        for (int i = 0; i < array.length(); i++) {
            Format next = Format.fromJSON(array.getJSONObject(i));
            if (next != null) {
                list.add(next);
            }
        }
        return list;
    }

    @Override
    public String getMuxAudioFormat(String videoFormat, String audioFormats) {
        if (TextUtils.isEmpty(audioFormats) || TextUtils.isEmpty(videoFormat)) {
            return null;
        }

        Format format = null;
        List<Format> audioList = null;
        try {
            format = Format.fromJSON(new JSONObject(videoFormat));
            audioList = toList(audioFormats);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // Only the first checker that supports the video format is consulted; if it returns no
        // audio, later checkers are not tried and the result is null.
        for (MuxFormatChecker muxAdapter : videoAudioMuxAdapterList) {
            if (!muxAdapter.isFormatSupported(format)) continue;

            Format audio = muxAdapter.getMuxAudioFormat(format, audioList);
            return audio == null ? null : audio.toJSON().toString();
        }
        return null;
    }

    @Override
    public Boolean isFormatNeedMux(String videoFormat) {
        if (TextUtils.isEmpty(videoFormat)) {
            return false;
        }
        Format format = null;
        try {
            format = Format.fromJSON(new JSONObject(videoFormat));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        for (MuxFormatChecker muxAdapter : videoAudioMuxAdapterList) {
            if (!muxAdapter.isFormatSupported(format)) continue;
            return muxAdapter.isFormatNeedMux(format);
        }
        return false;
    }
}
