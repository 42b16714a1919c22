// Stand-in for React Native's com.facebook.react.uimanager.NativeViewHierarchyManager (no JS views here).
package com.facebook.react.uimanager;

public class NativeViewHierarchyManager {
}
