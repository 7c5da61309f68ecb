/*
 * Drives MainActivity under Robolectric, starting it as the launcher does and watching it through
 * Android shadows and the log. The SDLActivity stub logs library names under "SDL", and
 * ShadowMainActivity logs native inset calls under "core". Static state persists between tests:
 * MainActivity's cached TV flag and SDLActivity's current activity. forgetTv resets the first of
 * these, and the TV test clears the second. The storage tests set the all-files-access app-op and
 * register fake Settings screens before calling MainActivity's static storage methods.
 */
package io.github.altavik.kat5200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.WindowInsets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void forgetTv() {
        // The TV result is cached and survives a later change of UI mode (see
        // tvIsCachedAndLocksLandscape). Storing -1 before every test keeps one test's cached
        // answer out of the next.
        ReflectionHelpers.setStaticField(MainActivity.class, "sIsTv", -1);
    }

    /** Starts the app as the host does: from the launcher intent of the manifest. */
    static MainActivity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the manifest's launcher intent, so the cast fails if
        // that launcher entry is not a MainActivity. setup() runs the activity through create,
        // start and resume.
        return (MainActivity) Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
            .setup().get();
    }

    /**
     * Returns the messages logged under the tag, in logging order; KatDownloaderTest also uses
     * this.
     */
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            out.add(item.msg);
        return out;
    }

    @Test
    public void launchTakesLibrariesInOrderAndSetsContext() throws Exception {
        MainActivity activity = launch();
        assertSame(activity, MainActivity.getContext());
        // The stub logs whatever getLibraries returns. This order, not the stub's own {"SDL3",
        // "main"}, shows that MainActivity supplies its own list.
        assertEquals(List.of("loadLibrary SDL3", "loadLibrary SDL3_image", "loadLibrary kat5200"), logs("SDL"));
    }

    @Test
    public void contentInsetsReachCoreAfterSentinel() throws Exception {
        MainActivity activity = launch();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        List<String> got = logs("core");
        // The first core line is the sentinel "insets -1", logged before these insets are applied.
        assertEquals("insets -1", got.get(0));
        // Read as four 16-bit fields from the lowest, the expected value is 0, 0x50=80, 0,
        // 0x30=48. These are the left, top, right and bottom insets set above: 80 from the status
        // bar and 48 from the navigation bar.
        assertEquals("insets " + 0x0030000000500000L, got.get(got.size() - 1));
    }

    @Test
    public void tvIsCachedAndLocksLandscape() throws Exception {
        // This clears any activity left by an earlier test, so getContext returns null. With no
        // context, the test expects false from isAndroidTv and an empty array from
        // getStorageRoots. The false is not cached, since the call after launch returns true.
        ReflectionHelpers.setStaticField(SDLActivity.class, "sActivity", null);
        assertFalse(MainActivity.isAndroidTv());
        assertArrayEquals(new String[0], MainActivity.getStorageRoots());
        MainActivity activity = launch();
        UiModeManager uiMode = activity.getSystemService(UiModeManager.class);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(MainActivity.isAndroidTv());
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // The mode is back to normal but the answer stays true, because the first true result was
        // cached.
        assertTrue(MainActivity.isAndroidTv());
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // On TV, any requested orientation is replaced with landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void elsewhereOrientationIsFullUser() throws Exception {
        MainActivity activity = launch();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Off TV, any requested orientation is replaced with FULL_USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void mouseNeedsAllMouseBits() throws Exception {
        InputManager input = launch().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7)
            .setSources(InputDevice.SOURCE_TOUCHSCREEN).build());
        assertFalse(MainActivity.hasPointingMouse());
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(8)
            .setSources(InputDevice.SOURCE_MOUSE).build());
        // Device 7 is still present; device 8 has every SOURCE_MOUSE bit, so the answer becomes
        // true.
        assertTrue(MainActivity.hasPointingMouse());
    }

    @Test
    public void storageRootsAreExternalFilesDirs() throws Exception {
        MainActivity activity = launch();
        String[] roots = MainActivity.getStorageRoots();
        File[] dirs = activity.getExternalFilesDirs(null);
        // The roots must match getExternalFilesDirs(null) in count and order, as absolute paths.
        // Each must also already exist as a directory.
        assertEquals(dirs.length, roots.length);
        for (int i = 0; i < roots.length; i++) {
            assertEquals(dirs[i].getAbsolutePath(), roots[i]);
            assertTrue(new File(roots[i]).isDirectory());
        }
    }

    private static void allFilesAccess(MainActivity activity, int mode) {
        ShadowEnvironment.addExternalDir("primary");
        // The app-op mode for MANAGE_EXTERNAL_STORAGE, set for this app's uid and package, decides
        // the result: MODE_ALLOWED counts as granted and MODE_ERRORED as not granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private static void settingsScreen(MainActivity activity, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = intent.getAction();
        // Registers a resolver entry so that the intent resolves to a settings activity. Without
        // it, the intent has nowhere to go once checkActivities is on.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void storageAccessFollowsAllFilesAccess() throws Exception {
        MainActivity activity = launch();
        allFilesAccess(activity, AppOpsManager.MODE_ERRORED);
        assertFalse(MainActivity.hasFullStorageAccess());
        allFilesAccess(activity, AppOpsManager.MODE_ALLOWED);
        assertTrue(MainActivity.hasFullStorageAccess());
    }

    @Test
    public void requestOpensPerAppScreen() throws Exception {
        MainActivity activity = launch();
        allFilesAccess(activity, AppOpsManager.MODE_ERRORED);
        // The per-app screen carries a "package:" URI for this app. The started intent must match
        // both its action and its data.
        Intent app = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:io.github.altavik.kat5200"));
        settingsScreen(activity, app);
        assertTrue(MainActivity.requestFullStorageAccess());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getAction(), started.getAction());
        assertEquals(app.getData(), started.getData());
    }

    @Test
    public void requestFallsBackToListScreenOrFails() throws Exception {
        MainActivity activity = launch();
        // With checkActivities on, starting an intent that resolves to nothing throws instead of
        // being recorded. With no screen registered, the request is expected to return false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        allFilesAccess(activity, AppOpsManager.MODE_ERRORED);
        assertFalse(MainActivity.requestFullStorageAccess());
        settingsScreen(activity, new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        // Only the list screen is registered now, so the request is expected to fall back to it
        // and return true.
        assertTrue(MainActivity.requestFullStorageAccess());
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
            shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void requestWhenGrantedStartsNothing() throws Exception {
        MainActivity activity = launch();
        allFilesAccess(activity, AppOpsManager.MODE_ALLOWED);
        // When access is already granted, the request returns true without opening any screen.
        assertTrue(MainActivity.requestFullStorageAccess());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
