package io.github.altavik.kat5200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as the host does: from the launcher intent of the manifest. */
    static MainActivity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (MainActivity) Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
            .setup().get();
    }

    static List<String> core() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("core"))
            out.add(item.msg);
        return out;
    }

    @Test
    public void launchTakesLibrariesInOrderAndSetsContext() throws Exception {
        MainActivity activity = launch();
        assertSame(activity, MainActivity.getContext());
        List<String> libs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL"))
            libs.add(item.msg);
        assertEquals(List.of("loadLibrary SDL3", "loadLibrary SDL3_image", "loadLibrary kat5200"), libs);
    }

    @Test
    public void contentInsetsReachCoreAfterSentinel() throws Exception {
        MainActivity activity = launch();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 80, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
        List<String> got = core();
        assertEquals("insets -1", got.get(0));
        assertEquals("insets " + 0x0030000000500000L, got.get(got.size() - 1));
    }
}
