/*
 * Stand-in for the native core (C, not here): receives KatDownloader's progress call and logs it
 * under the tag "core". Listed in robolectric.properties.
 */
package io.github.altavik.kat5200;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KatDownloader.class)
public class ShadowKatDownloader {
    @Implementation
    protected static void nativeProgress(int pct) {
        Log.i("core", "progress " + pct);
    }
}
