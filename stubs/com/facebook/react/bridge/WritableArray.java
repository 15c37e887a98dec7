// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

/** An array a module fills and hands to JS. */
public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
