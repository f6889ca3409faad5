/*
 * Launches the app under Robolectric and checks its start state. It also checks that page calls do
 * nothing while the service is disconnected or before their manager exists. Each test builds a
 * fresh StartApp, calls methods on the WebView's Android interface as the page would, and judges
 * silence by the list of javascript: URLs the app sent back.
 */
package com.dravaVan.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.Menu;
import android.widget.PopupMenu;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithThePageItsInterfaceAndMenu() throws Exception {
        StartApp app = StartApp.launch();

        assertEquals("file:///android_asset/index.html", shadowOf(app.activity.webview).getLastLoadedUrl());
        assertTrue(shadowOf(app.activity.webview).getJavascriptInterface("Android") instanceof MainActivity.WebViewInterface);
        // The PopupMenu only supplies an empty Menu to inflate into. onCreateOptionsMenu must
        // return true for Android to show the menu.
        Menu menu = new PopupMenu(app.activity, app.activity.webview).getMenu();
        assertTrue(app.activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        // read() returns -1 on an empty stream, so the assert needs the packaged index.html to
        // have a non-zero first byte.
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void pageCallsWhileTheServiceIsDisconnectedDoNothing() throws Exception {
        StartApp app = StartApp.launch();
        // Plays the system's disconnect on the connection that launch bound. get(0) takes the
        // first bound connection, and every call after it must stay silent.
        shadowOf(app.activity.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app.activity, WatchManagerService.class));

        app.call("initializeCompanionMgr", null);
        app.call("startWatchPairing", PairingTest.PAIR_COUNTER);
        app.call("stopOAD", null);

        assertTrue(app.events.isEmpty());
    }

    @Test
    public void pageCallsBeforeTheirManagerExistsDoNothing() throws Exception {
        StartApp app = StartApp.launch();

        // No initializeCompanionMgr call comes first here, so none of these calls has a manager to
        // act on.
        app.call("startWatchPairing", PairingTest.PAIR_COUNTER);
        app.call("cancelWatchPairing", null);
        app.call("unpairWatch", "{\"peerMode\":3}");
        app.call("startMatch", "{}");
        app.call("requestMatchStatsUpdates", null);
        app.call("stopOAD", null);

        assertTrue(app.events.isEmpty());
    }
}
