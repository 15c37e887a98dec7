// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

/** Told when the host activity resumes, pauses or is destroyed. */
public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
