package io.github.altavik.kat5200;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowInsets;

import java.io.File;
import java.util.ArrayList;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity hosting the kat5200 core.
 */
public class MainActivity extends SDLActivity {
    /**
     * Static, so the result is shared by all instances and is computed at most once per process.
     */
    private static int sIsTv = -1; // cached: -1 unknown, 0 phone/tablet, 1 TV

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 30+ the system-bar and cutout insets are forwarded to the
        // native core.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)  /* API 30 */
            return;
        final View decor = getWindow().getDecorView();

        // Push a sentinel first so the core does not keep stale insets
        // until the first insets event arrives.
        nativeSetContentInsetsPacked(-1L);
        decor.setOnApplyWindowInsetsListener((v, insets) -> {
            nativeSetContentInsetsPacked(packContentInsets(insets));
            // Returns the insets unchanged so the normal dispatch to child views continues.
            return insets;
        });
        // Use the current insets right away if the first dispatch already
        // happened, and ask for a fresh dispatch.
        WindowInsets initial = decor.getRootWindowInsets();
        if (initial != null)
            nativeSetContentInsetsPacked(packContentInsets(initial));
        // Triggers the listener above, so the core gets current values even if the first dispatch
        // came before the listener was set.
        decor.requestApplyInsets();
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order.
        return new String[] { "SDL3", "SDL3_image", "kat5200" };
    }

    /** True on Android TV. */
    public static boolean isAndroidTv() {
        if (sIsTv < 0) {
            Context ctx = getContext();
            if (ctx == null)
                return false;  // stay uncached until we have a context
            sIsTv = detectTv(ctx) ? 1 : 0;
        }
        return sIsTv == 1;
    }

    /** Checks whether the current UI mode type is television. */
    private static boolean detectTv(Context ctx) {
        if (ctx == null)
            return false;
        UiModeManager uiMode = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Passes the packed content insets (see packContentInsets) to the core. */
    private static native void nativeSetContentInsetsPacked(long packed);

    /** Pack the bar/cutout insets as left,top,right,bottom in 16-bit lanes. */
    private static long packContentInsets(WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.statusBars()
            | WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        // Each value keeps only its low 16 bits. E.g. left 0, top 80, right 0, bottom 48 packs to
        // 0x0030000000500000.
        return (bars.left & 0xFFFFL) | ((bars.top & 0xFFFFL) << 16)
            | ((bars.right & 0xFFFFL) << 32) | ((bars.bottom & 0xFFFFL) << 48);
    }

    /**
     * True if a mouse-like pointer device is currently attached.
     */
    public static boolean hasPointingMouse() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null)
                continue;
            int s = d.getSources();
            // All bits must match: SOURCE_MOUSE shares its pointer-class bit with touchscreens, so
            // a plain non-zero test would also match touch devices.
            if ((s & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
                return true;
            // SOURCE_MOUSE_RELATIVE exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (s & InputDevice.SOURCE_MOUSE_RELATIVE) == InputDevice.SOURCE_MOUSE_RELATIVE)
                return true;
        }
        return false;
    }

    /** Returns the app-specific external storage roots, creating them if needed. */
    public static String[] getStorageRoots() {
        Context ctx = getContext();
        ArrayList<String> roots = new ArrayList<>();
        if (ctx == null)
            return new String[0];
        // Entries can be null for unavailable volumes. Each root is created if missing and skipped
        // if it cannot be.
        for (File f : ctx.getExternalFilesDirs(null))
            if (f != null && (f.exists() || f.mkdirs()))
                roots.add(f.getAbsolutePath());
        return roots.toArray(new String[0]);
    }

    /**
     * Full storage access: "All files access" on API 30+, the storage
     * runtime permissions on API 23-29, always granted below API 23.
     */
    public static boolean hasFullStorageAccess() {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  /* API 30 */
            return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  /* API 23 */
            return ctx != null
                && ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return true;  // before API 23 permissions are granted at install time
    }

    /**
     * Requests full storage access: opens the "All files access" settings
     * on API 30+ (the per-app screen when available, the list screen
     * otherwise), or asks for the storage runtime permissions on API 23-29.
     * Returns false when no settings screen can handle the request.
     */
    public static boolean requestFullStorageAccess() {
        final Activity a = (Activity) getContext();
        // With no activity, or with access already granted, this returns the current access state
        // without asking.
        if (a == null || hasFullStorageAccess())
            return hasFullStorageAccess();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  /* API 30 */
            final Intent app = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + a.getPackageName()));
            final Intent all = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            // Returns false only when neither screen resolves; one usable target is enough.
            if (app.resolveActivity(a.getPackageManager()) == null
                && all.resolveActivity(a.getPackageManager()) == null)
                return false;  // no Settings target
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Tries the per-app screen first and falls back to the list screen. If
                        // both fail, the error is ignored and the method still returns true.
                        a.startActivity(app);
                    } catch (Exception e) {
                        try {
                            a.startActivity(all);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            // true means the request was posted to the UI thread, not that access was granted.
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  /* API 23 */
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The outcome arrives later through the activity's permission-result callback
                    // with this request code.
                    a.requestPermissions(new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    }, KAT_STORAGE_PERMISSION_REQUEST);
                }
            });
        }
        // Reached only on API 23-29: below API 23 hasFullStorageAccess is true, so the method
        // already returned above.
        return true;
    }

    private static final int KAT_STORAGE_PERMISSION_REQUEST = 5200;

    /** Ignores the requested value: landscape on TV, full user rotation elsewhere. */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // The argument is never used; TV is locked to landscape.
        if (isAndroidTv()) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }
}
