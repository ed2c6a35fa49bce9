/*
 * Checks through Bridge that each of seven plugin names answers an unknown action with
 * INVALID_ACTION, so each name reaches a plugin. A name with no plugin answers
 * CLASS_NOT_FOUND_EXCEPTION instead.
 */
package com.dalvaren.smart;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void everyPluginOfConfigXmlAnswersThroughTheBridge() throws Exception {
        Bridge bridge = new Bridge();
        for (String service : new String[]{"network", "smartLink", "smartAPLink", "GranwinAPLink", "hfblelink", "ShopPlugin", "tests"}) {
            assertEquals(service, "INVALID_ACTION:Invalid action", bridge.call(service, "unknown", "[]"));
        }
        assertEquals("CLASS_NOT_FOUND_EXCEPTION:Class not found", bridge.call("missing", "unknown", "[]"));
    }
}
