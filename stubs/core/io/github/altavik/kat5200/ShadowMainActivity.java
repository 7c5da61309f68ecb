/*
 * Stand-in for the native core (C, not here): receives MainActivity's native call and logs it
 * under the tag "core". Listed in robolectric.properties.
 */
package io.github.altavik.kat5200;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected static void nativeSetContentInsetsPacked(long packed) {
        Log.i("core", "insets " + packed);
    }
}
