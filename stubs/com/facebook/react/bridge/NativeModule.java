// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

/** A Java module that JS reaches by its name. */
public interface NativeModule {
    String getName();
}
