/*
 * Drives a firmware update of one counter watch. The app reads the watch's software versions,
 * compares them with the firmware dictionary read from its assets, and on startOADTransfer sends
 * the image while the page gets progress and termination events. Each test gives the watch an OAD
 * address before discovery, so the watch can restart into its update image.
 */
package com.dravaVan.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private StartApp app;
    private WatchStandIn watch;

    @Before
    public void launch() {
        app = StartApp.launch();
        watch = PairingTest.counter("C0:00:00:00:00:01", -50);
        watch.setOadAddress("C0:00:00:00:0A:01");
    }

    /**
     * Runs initOAD, gives it 3 s of looper time and returns the first object of the last
     * oadDeviceConnectionEvent. Without such an event the parse fails, and so does the test.
     */
    private JSONObject found() throws Exception {
        app.call("initOAD", null);
        app.advance(3000);
        return new JSONArray(Events.last(app, "oadDeviceConnectionEvent")).getJSONObject(0);
    }

    @Test
    public void updatesAWatchWhoseImageIsOlder() throws Exception {
        // The two image versions, 0x0105, lie below the dictionary entry chosen for 0x0102, so an
        // update is expected. The event echoes the first two version values.
        watch.setSoftwareVersion((short) 0x0102, (short) 0x0105, (short) 0x0105);

        JSONObject found = found();
        assertEquals("true", found.getString("needsUpdate"));
        assertEquals(0x0102, found.getInt("withSeikoRev"));
        assertEquals(0x0105, found.getInt("withFWRev"));

        app.call("startOADTransfer", null);
        app.advance(15000);

        List<String> progress = Events.of(app, "oadTransferProgressEvent");
        // Progress must rise strictly and end at exactly 100. With no progress events, last stays
        // 0 and the assert below fails.
        int last = 0;
        for (String event : progress) {
            int percent = new JSONArray(event).getJSONObject(0).getInt("inPercent");
            assertTrue(percent > last);
            last = percent;
        }
        assertEquals(100, last);
        // Exactly one termination event is allowed, with status "2". The image the watch assembled
        // must equal the bundled file byte for byte.
        assertEquals(Arrays.asList("[{\"status\":\"2\"}]"), Events.of(app, "oadTransferTerminatedEvent"));
        assertArrayEquals(asset("OAD/iSet-CC0102.bin"), watch.getImage());
    }

    @Test
    public void aWatchAlreadyUpToDateNeedsNoUpdate() throws Exception {
        // With both images at 0x0106, the watch counts as current and no update is offered.
        watch.setSoftwareVersion((short) 0x0102, (short) 0x0106, (short) 0x0106);

        assertEquals("false", found().getString("needsUpdate"));
    }

    @Test
    public void aWatchThatDropsItsLinkBeforeTheTransferFailsTheUpdate() throws Exception {
        watch.setSoftwareVersion((short) 0x0207, (short) 0x0105, (short) 0x0105);
        found();

        // Dropping the link after discovery but before any transfer call must end the update with
        // status "3" within 2 s.
        watch.dropLink();
        app.advance(2000);

        assertEquals(Arrays.asList("[{\"status\":\"3\"}]"), Events.of(app, "oadTransferTerminatedEvent"));
    }

    @Test
    public void theDictionaryPicksTheSmallestFirmwareAtOrAboveTheVersion() {
        // The dictionary picks the smallest entry at or above the asked version. 0x0001 gives
        // 0x0102, an exact 0x0207 gives itself, 0x0208 moves on to the next file, and 0x0303 finds
        // no entry, so the result is null.
        FirmwareDictionary dictionary = new FirmwareDictionary(RuntimeEnvironment.getApplication());

        assertEquals(0x0102, dictionary.findFirmwareCompatibleEntry((short) 0x0001).seikoVer);
        assertEquals(0x0207, dictionary.findFirmwareCompatibleEntry((short) 0x0207).seikoVer);
        assertEquals("iSet-CC0302.bin", dictionary.findFirmwareCompatibleEntry((short) 0x0208).getFwFileName());
        assertNull(dictionary.findFirmwareCompatibleEntry((short) 0x0303));
    }

    /**
     * Reads a whole asset into memory. InputStream.transferTo needs Java 9 or later.
     */
    private static byte[] asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
