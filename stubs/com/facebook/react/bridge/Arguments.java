// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** Makes the arrays that cross the bridge, backed by a Java list. */
public final class Arguments {

    private Arguments() {}

    public static WritableArray createArray() {
        return new ListArray();
    }

    /**
     * Holds only strings, unlike React Native's arrays, which also take numbers, booleans, maps
     * and nested arrays.
     */
    private static final class ListArray implements WritableArray {
        private final List<String> items = new ArrayList<>();

        @Override public int size() { return items.size(); }

        @Override public String getString(int index) { return items.get(index); }

        @Override public void pushString(String value) { items.add(value); }

        @Override public String toString() { return items.toString(); }
    }
}
