/*
 * Stand-in for SDL3's SDLActivity. SDL is a renderer with native libraries that no registry here
 * serves, so it is not rebuilt: this keeps only the members the app calls, and logs the library
 * names in the order SDL would load them instead of loading them. As in SDL, getContext() is typed
 * as a Context and returns the running activity.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static Activity sActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        for (String lib : getLibraries())
            Log.i("SDL", "loadLibrary " + lib);
    }

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    public static Context getContext() {
        return sActivity;
    }
}
