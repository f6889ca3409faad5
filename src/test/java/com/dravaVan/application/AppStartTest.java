package com.dravaVan.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        Menu menu = new PopupMenu(app.activity, app.activity.webview).getMenu();
        assertTrue(app.activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        try (InputStream page = app.activity.getAssets().open("index.html")) {
            assertTrue(page.read() > 0);
        }
    }
}
