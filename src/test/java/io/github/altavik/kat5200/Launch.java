/*
 * Starts the app through MainActivityTest.launch, with Robolectric's log output sent to standard
 * output so that "SDL" and "core" lines can be seen.
 */
package io.github.altavik.kat5200;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: the host's part only. Run with the README's start command; not part of the tests. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivityTest.launch();
    }
}
