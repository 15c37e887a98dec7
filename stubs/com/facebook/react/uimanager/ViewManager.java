// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.uimanager;

/** A native view exposed to JS; this app has none. */
public abstract class ViewManager {
}
