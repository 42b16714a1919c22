// Stand-in for React Native's com.facebook.react.uimanager.ViewManager (no package here provides one).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
