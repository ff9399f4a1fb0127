/*
 * Tests SystemPropertiesHandler: Init parses a JSON string into properties that the static
 * GetSystemProperties returns and that also set the static UnityInterface.IsDebug flag. The shared
 * preference helpers are checked for a round trip and for their default, and IProLogger is checked
 * for appending a fast burst of texts to one file in call order through a background worker.
 * tearDown clears IsDebug because it is static and would otherwise carry over into later tests.
 */
package com.melvivex.systemproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melvivex.PluginTestSupport;
import com.melvivex.unity.UnityInterface;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesHandlerTest {

    private Activity unity;

    @Before
    public void setUp() {
        unity = PluginTestSupport.startUnity();
    }

    @After
    public void tearDown() {
        UnityInterface.IsDebug = false;
    }

    @Test
    public void initStoresPropertiesThatANewHandlerReads() throws Exception {
        // The values are read back through a static getter, not through this handler instance.
        new SystemPropertiesHandler(unity).Init("{\"url\":\"http://127.0.0.1/t\",\"uuid\":\"u1\",\"udid\":\"d1\",\"debug\":true}");

        SystemPropertiesParams stored = SystemPropertiesHandler.GetSystemProperties();
        assertEquals("http://127.0.0.1/t", stored.url);
        assertEquals("u1", stored.uuid);
        assertEquals("d1", stored.udid);
        assertTrue(stored.debug);
        assertTrue(UnityInterface.IsDebug);
    }

    @Test
    public void blankStringsBecomeNullAndBadJsonStoresNothing() throws Exception {
        SystemPropertiesHandler handler = new SystemPropertiesHandler(unity);
        // A blank url is stored as null.
        handler.Init("{\"url\":\"  \",\"uuid\":\"u1\"}");
        try {
            // If this call did not throw, the test would still go on; the assertions below are
            // what show the first Init's values survived.
            handler.Init("{\"uuid\":");
        } catch (JSONException expected) {
            // Parsing fails before anything is stored.
        }

        SystemPropertiesParams stored = SystemPropertiesHandler.GetSystemProperties();
        assertNull(stored.url);
        assertEquals("u1", stored.uuid);
        // debug was absent from the stored JSON, so it reads false.
        assertFalse(stored.debug);
    }

    @Test
    public void sharedPreferenceRoundTripsWithDefault() {
        SystemPropertiesHandler.SetSharedPreference(unity, "key", "value");

        assertEquals("value", SystemPropertiesHandler.GetSharedPreference(unity, "key", "default"));
        assertEquals("default", SystemPropertiesHandler.GetSharedPreference(unity, "missing", "default"));
    }

    @Test
    public void loggerAppendsEachTextOfAQuickBurstInCallOrder() throws Exception {
        File log = new File(unity.getFilesDir(), "plugin.log");
        SystemPropertiesHandler handler = new SystemPropertiesHandler(unity);
        // 5000 calls, each followed by a busy wait of about 20 microseconds.
        for (int i = 0; i < 5000; i++) {
            handler.IProLogger(log.getPath(), i + ";");
            // A short pause lets the worker catch up, so it polls and hands over while texts arrive.
            for (long start = System.nanoTime(); System.nanoTime() - start < 20_000; ) { }
        }

        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            expected.append(i).append(';');
        }
        // Waits up to 100 times 50 ms until the file holds as many characters as expected, e.g.
        // "0;1;2;" and so on up to "4999;".
        for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).length() == expected.length()); i++) {
            Thread.sleep(50);
        }
        // The full comparison catches lost, repeated or reordered texts, not just a short file.
        assertEquals(expected.toString(), Files.readString(log.toPath()));
    }
}
