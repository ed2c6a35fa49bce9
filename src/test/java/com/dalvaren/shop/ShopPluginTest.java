/*
 * Checks ShopPlugin through Bridge. init registers a receiver for the REFRESH action and finish
 * removes it. call and callAPP launch their targets, and checkAPP looks for an installed package.
 * Missing fields answer fixed ERROR messages.
 */
package com.dalvaren.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.dalvaren.smart.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ShopPluginTest {
    private static final String REFRESH = "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP";

    /**
     * Looks through the application's registered receivers for one whose filter holds the REFRESH
     * action.
     */
    private static boolean refreshRegistered() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(REFRESH));
    }

    @Test
    public void initCallCallAppCheckAppAndFinishDoTheirJobs() throws Exception {
        Bridge b = new Bridge();
        assertEquals("OK:OK", b.call("ShopPlugin", "init", "[{\"id\":\"wx123\"}]"));
        assertTrue(refreshRegistered());
        assertEquals("OK:OK", b.call("ShopPlugin", "call", "[{\"name\":\"gh_1\",\"path\":\"pages/index\"}]"));
        assertEquals("OK:OK", b.call("ShopPlugin", "callAPP", "[{\"path\":\"shop://item/7\"}]"));
        Intent view = shadowOf(b.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("shop://item/7"), view.getData());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.shop.app";
        // Installing the package in the shadow package manager is what makes checkAPP answer OK.
        shadowOf(b.activity.getPackageManager()).installPackage(info);
        assertEquals("OK:OK", b.call("ShopPlugin", "checkAPP", "[{\"package\":\"com.shop.app\"}]"));
        String finish = b.exec("ShopPlugin", "finish", "[]");
        // The receiver is already gone right after exec, before finish's result is read.
        assertFalse(refreshRegistered());
        assertEquals("OK:OK", b.result(finish));
    }

    @Test
    public void missingFieldsAndMissingPackageAnswerErrors() throws Exception {
        Bridge b = new Bridge();
        // Init without an id fails and registers nothing.
        assertEquals("ERROR:init fail", b.call("ShopPlugin", "init", "[{}]"));
        assertFalse(refreshRegistered());
        assertEquals("OK:OK", b.call("ShopPlugin", "init", "[{\"id\":\"wx123\"}]"));
        // call needs both a name and a path, and callAPP needs a path.
        assertEquals("ERROR:call fail", b.call("ShopPlugin", "call", "[{\"name\":\"gh_1\"}]"));
        assertEquals("ERROR:call fail", b.call("ShopPlugin", "callAPP", "[{}]"));
        assertEquals("ERROR:checkAPP fail", b.call("ShopPlugin", "checkAPP", "[{\"package\":\"com.not.there\"}]"));
        // finish runs last without its result being read.
        b.exec("ShopPlugin", "finish", "[]");
    }
}
