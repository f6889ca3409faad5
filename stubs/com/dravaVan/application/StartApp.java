/*
 * Boots the app under Robolectric for the tests and for scripted runs. Delayed work runs only when
 * advance moves the main looper's clock.
 */
package com.dravaVan.application;

/*
 * The start: Android's part of starting the app, written for Robolectric, which hosts the app here.
 * It creates the real WatchManagerService, registers its binder for MainActivity's bindService as
 * the system would, launches MainActivity and then plays the page from a script, one step a line
 * (see README.md). It prints every javascript: URL that reaches the WebView, in order, and at the
 * end what each stand-in watch received.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscript=stubs/example.txt
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long STEP = 10;

    /** Every javascript: URL that reached the WebView, in order. */
    public final List<String> events = new ArrayList<>();
    public MainActivity activity;
    private final Map<String, WatchStandIn> watches = new LinkedHashMap<>();
    private boolean echo;

    public static StartApp launch() {
        StartApp app = new StartApp();
        app.start();
        return app;
    }

    @Test
    public void run() throws Exception {
        echo = true;
        start();
        String script = System.getProperty("script");
        if (script != null) {
            for (String line : Files.readAllLines(Paths.get(script))) {
                step(line.trim());
            }
        }
        for (WatchStandIn watch : watches.values()) {
            System.out.println("watch " + watch.getAddress() + " received:");
            for (Map.Entry<String, List<byte[]>> entry : watch.allWritten().entrySet()) {
                for (byte[] value : entry.getValue()) {
                    System.out.println("  " + entry.getKey().substring(4, 8) + " " + hex(value));
                }
            }
        }
    }

    private void start() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(application, WatchManagerService.class);
        WatchManagerService service = Robolectric.buildService(WatchManagerService.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, WatchManagerService.class), service.onBind(intent));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // Robolectric's WebView runs no JavaScript and only records the last URL loaded,
                // so each javascript: URL is read back when the app's ACTION_CMD_EVT broadcast
                // arrives.
                String url = shadowOf(activity.webview).getLastLoadedUrl();
                if (url != null && url.startsWith("javascript:")) {
                    events.add(url);
                    if (echo) {
                        System.out.println(url);
                    }
                }
            }
        }, new IntentFilter(WatchManagerService.ACTION_CMD_EVT), Context.RECEIVER_NOT_EXPORTED);
        advance(0);
    }

    /** Calls a method of the interface that the page sees as window.Android, as the page would. */
    public void call(String method, String json) throws Exception {
        Object android = shadowOf(activity.webview).getJavascriptInterface("Android");
        for (Method candidate : android.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                if (candidate.getParameterCount() == 1) {
                    candidate.invoke(android, json);
                } else {
                    candidate.invoke(android);
                }
                advance(0);
                return;
            }
        }
        throw new IllegalArgumentException("no interface method " + method);
    }

    /** Advances the main looper, a little at a time so that the app's own threads keep up. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long done = 0; done < millis; done += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP, millis - done)));
            Thread.yield();
        }
    }

    private void step(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : null;
        String[] args = rest == null ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "wait":
                advance(Long.parseLong(rest));
                break;
            case "watch":
                String role = args[1].equals("partner") ? Watch.iSetPartnerSvcUUID : Watch.iSetCounterSvcUUID;
                watches.put(args[0], new WatchStandIn(args[0], role, args[2], Integer.parseInt(args[3]), bytes(args[4])));
                break;
            case "drop":
                watches.get(args[0]).dropLink();
                break;
            case "back":
                watches.get(args[0]).comeBack();
                break;
            case "score":
                watches.get(args[0]).notifyScore(bytes(args[1]));
                break;
            case "stats":
                watches.get(args[0]).setStatistics(bytes(args[1]));
                break;
            case "version":
                watches.get(args[0]).setSoftwareVersion(Short.decode(args[1]), Short.decode(args[2]), Short.decode(args[3]));
                break;
            case "oad":
                watches.get(args[0]).setOadAddress(args[1]);
                break;
            default:
                call(words[0], rest);
        }
    }

    /** Reads "0x0102ff" as bytes. */
    public static byte[] bytes(String hex) {
        String digits = hex.startsWith("0x") ? hex.substring(2) : hex;
        byte[] value = new byte[digits.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return value;
    }

    public static String hex(byte[] value) {
        StringBuilder text = new StringBuilder("0x");
        for (byte b : value) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
