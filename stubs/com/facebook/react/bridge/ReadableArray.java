// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

/** An array handed from JS to a module method. */
public interface ReadableArray {
    int size();

    /**
     * Only strings can be read here, unlike React Native's arrays, which also read numbers,
     * booleans and maps.
     */
    String getString(int index);
}
