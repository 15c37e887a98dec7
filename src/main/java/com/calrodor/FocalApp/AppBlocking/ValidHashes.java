/*
 * Two fixed sets that are looked up by exact tag text. The reader tests show that a near miss such
 * as focal-lock-9999 gives INVALID. The single entry present in both sets is the toggle.
 */
package com.calrodor.FocalApp.AppBlocking;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tag texts that NfcReaderModule accepts. A text in LOCK_HASHES arms the block, one in
 * UNLOCK_HASHES lifts it, and one in both toggles on blocking_active.
 * These are placeholder values: a deployment lists its own tags' texts here.
 */
public class ValidHashes {

    public static final Set<String> LOCK_HASHES = new HashSet<>(Arrays.asList(
        "focal-lock-0001",
        "focal-toggle-0001"
    ));

    public static final Set<String> UNLOCK_HASHES = new HashSet<>(Arrays.asList(
        "focal-unlock-0001",
        "focal-toggle-0001"
    ));
}
