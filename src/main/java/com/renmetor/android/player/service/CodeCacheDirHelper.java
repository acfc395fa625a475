package com.renmetor.android.player.service;

import com.renmetor.android.player.RenmetorAndroidPlayerActivity;

import java.io.File;

/**
 * Returns the code cache directory of the player activity.
 */
public final class CodeCacheDirHelper {

    /**
     * Delegates to Context.getCodeCacheDir; the system clears this directory when the app or
     * platform is upgraded.
     */
    public static File codeCacheDir(RenmetorAndroidPlayerActivity renmetorAndroidPlayerActivity) {
        return renmetorAndroidPlayerActivity.getCodeCacheDir();
    }
}
