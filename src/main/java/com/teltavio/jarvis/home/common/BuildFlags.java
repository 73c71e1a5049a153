package com.teltavio.jarvis.home.common;

/**
 * The literal name does not end in "pro", so this starts true.
 */
public class BuildFlags {
    // true unless the package is the pro edition; a failed license check sets it to true as well
    public static boolean isFreeEdition = !"com.teltavio.jarvis.home.v2".endsWith("pro");
}
