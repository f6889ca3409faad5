/*
 * Covers pairing through the page's startWatchPairing, cancelWatchPairing and unpairWatch calls,
 * and the connection handling that follows. The helpers create counter and partner watches that
 * start advertising once made, and pair gives one pairing 8 s of looper time. The tests check the
 * writes a paired watch receives, the choice of the stronger of two counters and failure reports.
 * They also check reconnection, the six-minute timeout, and that a manager keeps one GATT request
 * in flight across watches.
 */
package com.dravaVan.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * peerMode 3 pairs a counter and 1 a partner. accountName is written to the watch with "-APP"
     * appended.
     */
    static final String PAIR_COUNTER = "{\"peerMode\":3,\"accountName\":\"Bob\"}";
    static final String PAIR_PARTNER = "{\"peerMode\":1,\"accountName\":\"Bob\"}";
    /**
     * The setup a counter notifies when its setup notifications are enabled. The page reads it as
     * nSet 3, nGame 6, tie-break 1 and UUID 0x01-0x02-0x03-0x04.
     */
    static final byte[] SETUP = {0x3f, 1, 2, 3, 4};

    private StartApp app;

    @Before
    public void launch() throws Exception {
        app = StartApp.launch();
        app.call("initializeCompanionMgr", null);
    }

    /**
     * rssi is the signal strength reported in each scan result. Closer to zero means stronger, so
     * -40 beats -80.
     */
    static WatchStandIn counter(String address, int rssi) {
        return new WatchStandIn(address, Watch.iSetCounterSvcUUID, "iSet-C", rssi, SETUP);
    }

    static WatchStandIn partner(String address) {
        return new WatchStandIn(address, Watch.iSetPartnerSvcUUID, "iSet-P", -60, new byte[5]);
    }

    static void pair(StartApp app, String json) throws Exception {
        app.call("startWatchPairing", json);
        // Eight seconds is enough looper time for a whole pairing in these tests.
        app.advance(8000);
    }

    @Test
    public void pairsACounterAndReadsItsMatchSetup() throws Exception {
        WatchStandIn watch = counter("C0:00:00:00:00:01", -50);

        pair(app, PAIR_COUNTER);

        JSONObject setup = new JSONArray(Events.last(app, "matchSetupEvent")).getJSONObject(0);
        assertEquals("0x01-0x02-0x03-0x04", setup.getString("matchUUID"));
        assertEquals(3, setup.getInt("nSet"));
        assertEquals(6, setup.getInt("nGame"));
        assertEquals(1, setup.getInt("tieBreak"));
        assertEquals("{\"status\":true}", Events.last(app, "watchPairingEvent"));
        assertArrayEquals("Bob-APP".getBytes(), watch.written(Watch.iSetSmartphoneNameUUID).get(0));
        // peer status connected (1 << 1), peer mode smartphone (2 << 3), setup successful (1 << 6)
        assertArrayEquals(new byte[] {0x52}, watch.written(Watch.iSetConnectionSetupUUID).get(0));
        // A pairing ends by writing the byte 5 to the mailbox and enabling the mailbox's
        // notifications.
        assertArrayEquals(new byte[] {5}, watch.written(Watch.iSetEventMailboxUUID).get(0));
        assertTrue(watch.notificationsEnabled(Watch.iSetEventMailboxUUID));
    }

    @Test
    public void keepsTheStrongerOfTwoCountersThenPairsAPartner() throws Exception {
        // Both counters advertise, and only the -40 one may be connected and written.
        WatchStandIn weak = counter("C0:00:00:00:00:01", -80);
        WatchStandIn strong = counter("C0:00:00:00:00:02", -40);
        WatchStandIn partner = partner("C0:00:00:00:00:03");

        pair(app, PAIR_COUNTER);
        pair(app, PAIR_PARTNER);

        assertTrue(strong.isConnected());
        assertFalse(weak.isConnected());
        assertTrue(weak.written(Watch.iSetSmartphoneNameUUID).isEmpty());
        assertArrayEquals("Bob-APP".getBytes(), partner.written(Watch.iSetSmartphoneNameUUID).get(0));
        assertEquals(Arrays.asList("{\"status\":true}", "{\"status\":true}"), Events.of(app, "watchPairingEvent"));
        // Only the counter is asked for setup notifications; the partner is not.
        assertFalse(partner.notificationsEnabled(Watch.iSetMatchSetupUUID));
    }

    @Test
    public void reportsFailureWhenNoWatchIsInRangeOrBluetoothIsStillTurningOn() throws Exception {
        app.call("startWatchPairing", PAIR_COUNTER);
        // With no watch in range, the scan must give up with a single false status within 21 s.
        app.advance(21000);

        assertEquals(Arrays.asList("{\"status\":false}"), Events.of(app, "watchPairingEvent"));

        counter("C0:00:00:00:00:01", -50);
        // Turning off always-available BLE scanning and leaving the adapter turning on keeps the
        // app from scanning. The counter made just above is therefore not found, and pairing fails
        // again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_TURNING_ON);
        app.call("startWatchPairing", PAIR_COUNTER);
        app.advance(21000);

        assertEquals(Arrays.asList("{\"status\":false}", "{\"status\":false}"), Events.of(app, "watchPairingEvent"));
    }

    @Test
    public void reconnectsACounterThatComesBack() throws Exception {
        WatchStandIn watch = counter("C0:00:00:00:00:01", -50);
        pair(app, PAIR_COUNTER);

        // The drop reports gapState 0. The return reports gapState 2 with the counter's mode 3 and
        // its address as uuid, and no timeout fires because the watch came back within six
        // minutes.
        watch.dropLink();
        app.advance(2000);
        watch.comeBack();
        app.advance(2000);

        List<String> states = Events.of(app, "watchConnectionEvent");
        assertEquals(2, states.size());
        assertEquals(0, new JSONArray(states.get(0)).getJSONObject(0).getInt("gapState"));
        JSONObject back = new JSONArray(states.get(1)).getJSONObject(0);
        assertEquals(2, back.getInt("gapState"));
        assertEquals(3, back.getInt("mode"));
        assertEquals("C0:00:00:00:00:01", back.getString("uuid"));
        assertTrue(watch.isConnected());
        assertTrue(Events.of(app, "connectionMgrTimeoutEvent").isEmpty());

        // After a reconnection, a later drop must still start the full six-minute timer.
        timesOutSixMinutesAfterADrop(watch);
    }

    @Test
    public void endsTheSessionWhenTheCounterIsGoneForSixMinutes() throws Exception {
        WatchStandIn watch = counter("C0:00:00:00:00:01", -50);
        pair(app, PAIR_COUNTER);

        timesOutSixMinutesAfterADrop(watch);
    }

    private void timesOutSixMinutesAfterADrop(WatchStandIn watch) {
        watch.dropLink();
        // At 359 s after the drop there is no timeout yet. Two more seconds pass 360 s, and the
        // argument-less timeout event must have been sent.
        app.advance(359000);
        assertTrue(Events.of(app, "connectionMgrTimeoutEvent").isEmpty());
        app.advance(2000);
        assertTrue(app.events.contains("javascript:connectionMgrTimeoutEvent()"));
    }

    @Test
    public void cancelDuringAScanAndUnpairDropTheWatch() throws Exception {
        WatchStandIn scanned = counter("C0:00:00:00:00:01", -50);
        app.call("startWatchPairing", PAIR_COUNTER);
        // 400 ms lets the scan find and connect the watch, so the cancel lands mid-pairing.
        app.advance(400);
        assertTrue(scanned.isConnected());

        app.call("cancelWatchPairing", null);
        app.advance(1000);
        assertFalse(scanned.isConnected());

        pair(app, PAIR_COUNTER);
        assertTrue(scanned.isConnected());
        app.call("unpairWatch", "{\"peerMode\":3}");
        app.advance(1000);
        // After unpair, a statistics request must write nothing. The watch's only mailbox write
        // stays the one from pairing.
        app.call("requestMatchStatsUpdates", null);
        app.advance(1000);

        assertFalse(scanned.isConnected());
        assertEquals(1, scanned.written(Watch.iSetEventMailboxUUID).size());
    }

    @Test
    public void cancellingAPartnerScanKeepsTheCounterAndPairsNoPartner() throws Exception {
        WatchStandIn counter = counter("C0:00:00:00:00:01", -50);
        pair(app, PAIR_COUNTER);
        WatchStandIn partner = partner("C0:00:00:00:00:02");

        app.call("startWatchPairing", PAIR_PARTNER);
        // Cancel comes right after start, before any scan result, and must leave the paired
        // counter untouched.
        app.call("cancelWatchPairing", null);
        app.advance(8000);

        assertTrue(counter.isConnected());
        assertFalse(partner.isConnected());
        assertTrue(partner.written(Watch.iSetSmartphoneNameUUID).isEmpty());
    }

    @Test
    public void thePairingJsonMayGiveThePeerModeAsTextAndTheAccountNameAsANumber() throws Exception {
        WatchStandIn watch = counter("C0:00:00:00:00:01", -50);

        // A peer mode given as the string "3" and a numeric account name are both accepted. The
        // number is written as text, 7-APP.
        pair(app, "{\"peerMode\":\"3\",\"accountName\":7}");

        assertEquals("{\"status\":true}", Events.last(app, "watchPairingEvent"));
        assertArrayEquals("7-APP".getBytes(), watch.written(Watch.iSetSmartphoneNameUUID).get(0));
    }

    @Test
    public void connectsAndReconnectsLeaveOneGattRequestInFlightAcrossWatches() throws Exception {
        counter("C0:00:00:00:00:01", -50);
        WatchStandIn partnerWatch = partner("C0:00:00:00:00:02");
        // Builds a CompanionManager directly on its own service instance, so the test drives Watch
        // objects without the page.
        CompanionManager manager = new CompanionManager(
                Robolectric.buildService(WatchManagerService.class).create().get(), app.activity);
        Watch counter = connect(manager, "C0:00:00:00:00:01", Watch.iSet_peerModes.MODE_COUNTER);
        Watch partner = connect(manager, "C0:00:00:00:00:02", Watch.iSet_peerModes.MODE_PARTNER);
        // A write on the first watch is accepted while one on the second is refused, because only
        // one request may be outstanding across watches.
        onlyOneWriteGoesOut(counter, partner);

        // The partner is marked as in a match, dropped, and told to connect while away. The watch
        // holds the connection back until comeBack, and the one-request rule must still hold
        // afterwards.
        partner.setInMatch(true);
        partnerWatch.dropLink();
        app.advance(100);
        partner.connect(app.activity);
        partnerWatch.comeBack();
        app.advance(200);
        assertTrue(partnerWatch.isConnected());
        onlyOneWriteGoesOut(counter, partner);
    }

    private Watch connect(CompanionManager manager, String address, Watch.iSet_peerModes mode) {
        // Makes a Watch as if it had been discovered and points it at the given address. It then
        // gives 200 ms for connection and service discovery.
        Watch watch = new Watch(manager, mode, Watch.iSet_gapStates.GAP_STATE_DISCOVERED, "iSet");
        watch.setAddress(address);
        watch.connect(app.activity);
        app.advance(200);
        return watch;
    }

    private void onlyOneWriteGoesOut(Watch first, Watch second) {
        assertTrue(first.writeValue(first.getSmartphoneNameChar(), new byte[] {1}));
        assertFalse(second.writeValue(second.getSmartphoneNameChar(), new byte[] {1}));
        // The 100 ms lets the first write's callback arrive, so the next check starts with nothing
        // in flight.
        app.advance(100);
    }

    @Test
    public void pairingWithoutAnAccountNameChangesNothing() throws Exception {
        WatchStandIn watch = counter("C0:00:00:00:00:01", -50);

        // Without accountName the pairing never starts: no connection and no page event.
        pair(app, "{\"peerMode\":3}");

        assertFalse(watch.isConnected());
        assertTrue(app.events.isEmpty());
    }
}
