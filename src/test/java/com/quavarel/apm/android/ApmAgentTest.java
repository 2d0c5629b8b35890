/*
 * Runs ApmAgent and DeviceInfo under Robolectric's Android environment. One test starts the agent
 * and reads its log lines by tag. The other swaps the ConnectivityManager's active network through
 * its shadow.
 */
package com.quavarel.apm.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApmAgentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void startLogsDeviceAndKeepsKeys() {
        ApmAgent.start(app, "secret", "key");
        String log = "";
        // Joining every message under the agent's tag lets one string be checked for both the
        // start line and DeviceInfo.print's line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("APM_AGENT")) {
            log += item.msg + "\n";
        }
        assertTrue(log, log.startsWith("ApmAgent start ..."));
        assertTrue(log, log.contains("model: robolectric, android: 15, network: "));
        // Robolectric's test application has no version name and version code 0, which DeviceInfo
        // prints as null and 0.
        assertTrue(log, log.contains("versionName: null, versionCode: 0"));
        assertSame(app, ApmAgent.appContext);
        assertEquals("secret", ApmAgent.appSecret);
        assertEquals("key", ApmAgent.appKey);
        assertEquals("1.0.0", ApmAgent.getVersion());
    }

    @Test
    public void networkTypeIsActiveNetworkOrNone() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection so getTypeName() returns WIFI for this connected
        // network.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(manager).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", DeviceInfo.getNetWorkType(app));
        // With no active network, getNetWorkType takes its null branch and returns NONE.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("NONE", DeviceInfo.getNetWorkType(app));
    }
}
