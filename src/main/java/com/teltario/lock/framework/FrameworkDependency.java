/*
 * Decides whether a path lies inside the media scanner's storage by testing it against two
 * MyUserEnvironment directories with a plain string prefix check.
 */
package com.teltario.lock.framework;

import com.teltario.lock.utils.MyUserEnvironment;

import java.io.File;

/**
 * Answers the framework questions the app asks about the device.
 */
public class FrameworkDependency {

    /**
     * The media scanner covers the external storage, reached either through its legacy path or
     * through the current user's path. A path is covered when it is one of those folders or lies
     * below one.
     */
    public static boolean MediaScanner_isPathInScanDirectories(String path) {
        return isPathInDirectory(path, MyUserEnvironment.EXTERNAL_STORAGE_PATH_FOR_USER)
                || isPathInDirectory(path, MyUserEnvironment.LEGACY_EXTERNAL_STORAGE_PATH);
    }

    private static boolean isPathInDirectory(String path, String directory) {
        // Appending the separator stops sibling names from matching: with directory /a/b, both
        // /a/b and /a/b/c match but /a/bc does not. The path must not be null.
        return path.equals(directory) || path.startsWith(directory + File.separator);
    }
}
