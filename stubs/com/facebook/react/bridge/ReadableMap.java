// Stand-in for React Native's com.facebook.react.bridge.ReadableMap.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMapKeySetIterator keySetIterator();
}
