// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray, held in plain Java.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    final List<Object> mList = new ArrayList<>();

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public int getInt(int index) {
        return ((Number) mList.get(index)).intValue();
    }

    @Override
    public void pushMap(ReadableMap map) {
        mList.add(map);
    }

    @Override
    public String toString() {
        return WritableNativeMap.toJson(this).toString();
    }
}
