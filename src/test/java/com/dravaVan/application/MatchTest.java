/*
 * Covers a match between the app and two WatchStandIn watches, a counter and a partner, both
 * paired through the page before each test. It checks that startMatch writes the encoded setup to
 * both watches and that a refused write is retried until it lands. It also checks that a counter
 * score notification reaches the page and is forwarded to the partner. Finally, statistics sent in
 * chunks must be reassembled, with a lost chunk asked for again.
 */
package com.dravaVan.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * 57 bytes, the size the counter splits into three 19-byte chunks, which the chunk tests
     * depend on.
     */
    static final byte[] STATISTICS = StartApp.bytes("0x010203041a0c0c2600000000462d050302041000009c30060302041000"
            + "00642807030204100000000000000000000000000000000000000000");

    private StartApp app;
    private WatchStandIn counter;
    private WatchStandIn partner;

    @Before
    public void pairBoth() throws Exception {
        app = StartApp.launch();
        counter = PairingTest.counter("C0:00:00:00:00:01", -50);
        partner = PairingTest.partner("C0:00:00:00:00:02");
        app.call("initializeCompanionMgr", null);
        PairingTest.pair(app, PairingTest.PAIR_COUNTER);
        PairingTest.pair(app, PairingTest.PAIR_PARTNER);
    }

    @Test
    public void startingAMatchWritesItsSetupToBothWatches() throws Exception {
        app.call("startMatch", "{\"matchUUID\":\"0x0a-0x0b-0x0c-0xff\",\"nSet\":3,\"serving\":0,\"nGame\":4,"
                + "\"advantage\":1,\"tieBreak\":0,\"shortMatch\":1,\"superTieBreak\":1}");
        app.advance(2000);

        // nSet 3 - 2 in bit 0, nGame 4 - 3 in bits 2-3, advantage bit 4, short match bit 6, super tie-break bit 7
        byte[] setup = {(byte) 0xd5, 0x0a, 0x0b, 0x0c, (byte) 0xff};
        assertArrayEquals(setup, counter.written(Watch.iSetMatchSetupUUID).get(0));
        assertArrayEquals(setup, partner.written(Watch.iSetMatchSetupUUID).get(0));
        // Only the counter is checked for score notifications, because the partner gets scores as
        // writes.
        assertTrue(counter.notificationsEnabled(Watch.iSetScoreUpdateUUID));
    }

    @Test
    public void aRefusedSetupWriteIsWrittenAgainUntilItGoesThrough() throws Exception {
        // The first setup write is answered with GATT failure and not recorded, so the first
        // recorded value is the retry.
        counter.refuseNextWrite(Watch.iSetMatchSetupUUID);
        app.call("startMatch", "{\"matchUUID\":\"0x01-0x02-0x03-0x04\",\"nSet\":3,\"serving\":1,\"nGame\":6,"
                + "\"advantage\":1,\"tieBreak\":1,\"shortMatch\":0,\"superTieBreak\":0}");
        app.advance(3000);

        int writes = counter.written(Watch.iSetMatchSetupUUID).size();
        assertTrue(writes > 0);
        // These rules encode to PairingTest.SETUP. 0x3f sets bit 0 (nSet 3 - 2), bit 1 (serving),
        // bits 2-3 (nGame 6 - 3 = 3), bit 4 (advantage) and bit 5 (tie-break).
        assertArrayEquals(PairingTest.SETUP, counter.written(Watch.iSetMatchSetupUUID).get(0));
        // Three more seconds must add no writes: retrying stops once a write succeeds.
        app.advance(3000);
        assertEquals(writes, counter.written(Watch.iSetMatchSetupUUID).size());
    }

    @Test
    public void aScoreFrameReachesThePageAndThePartner() throws Exception {
        // The asserts below fix how this frame maps to the page's score fields. The same nine
        // bytes must reach the partner unchanged as a write on its score characteristic.
        byte[] frame = {0x1d, 0x26, 40, 15, 0x46, (byte) 0x93, 0, 0, 0};
        counter.notifyScore(frame);
        app.advance(2000);

        JSONObject score = new JSONArray(Events.last(app, "scoreUpdateEvent")).getJSONObject(0);
        assertTrue(score.getBoolean("changeSide"));
        assertEquals(false, score.getBoolean("tieBreak"));
        assertTrue(score.getBoolean("superTieBreak"));
        assertTrue(score.getBoolean("counterServing"));
        assertTrue(score.getBoolean("gameOver"));
        assertEquals(2, score.getInt("setsWonByCounter"));
        assertEquals(1, score.getInt("setsWonByPartner"));
        assertEquals(0, score.getInt("abandonByCounter"));
        assertEquals(1, score.getInt("abandonByPartner"));
        assertEquals(40, score.getInt("cGameSetScoreCounter"));
        assertEquals(15, score.getInt("cGameSetScorePartner"));
        assertEquals(6, score.getInt("set1ScoreCounter"));
        assertEquals(4, score.getInt("set1ScorePartner"));
        assertEquals(3, score.getInt("set2ScoreCounter"));
        assertEquals(9, score.getInt("set2ScorePartner"));
        assertArrayEquals(frame, partner.written(Watch.iSetScoreUpdateUUID).get(0));
    }

    @Test
    public void statisticsArriveInThreeChunks() throws Exception {
        counter.setStatistics(STATISTICS);
        app.call("requestMatchStatsUpdates", null);
        app.advance(2000);

        // Index 1 because the first mailbox write is the byte 5 sent during pairing. The
        // statistics request must be the single byte 2.
        assertArrayEquals(new byte[] {2}, counter.written(Watch.iSetEventMailboxUUID).get(1));
        JSONArray stats = new JSONArray(Events.last(app, "matchStatisticsEvent"));
        JSONObject summary = stats.getJSONObject(0);
        assertEquals("0x01-0x02-0x03-0x04", summary.getString("matchUUID"));
        assertEquals(26, summary.getInt("matchDateYear"));
        assertEquals(12, summary.getInt("matchDateMonth"));
        assertEquals(2, summary.getInt("setsWonByCounter"));
        assertEquals(1, summary.getInt("setsWonByPartner"));
        assertEquals(1, summary.getInt("abandonByPartner"));
        // Six objects: a summary at index 0, set 2's figures at index 2 and set 3's at index 3.
        assertEquals(6, stats.length());
        JSONObject set2 = stats.getJSONObject(2);
        assertEquals(12, set2.getInt("set2ScoreCounter"));
        assertEquals(9, set2.getInt("set2ScorePartner"));
        assertEquals(48, set2.getInt("set2Time"));
        assertEquals(6, set2.getInt("set2SceGagnantCounter"));
        assertEquals(4, set2.getInt("set2ScePerdantPartner"));
        assertEquals(1, set2.getInt("set2JeuxBlancPartner"));
        assertEquals(7, stats.getJSONObject(3).getInt("set3SceGagnantCounter"));
    }

    @Test
    public void aMissingChunkIsAskedForAgainAndAnOutOfRangeOneIsIgnored() throws Exception {
        counter.setStatistics(STATISTICS);
        // Chunk 2, the last of three, is withheld once. A chunk with index 3 lies past the record
        // and is injected on its own, and neither may produce an event.
        counter.skipStatisticsChunk(2);
        app.call("requestMatchStatsUpdates", null);
        app.advance(300);
        byte[] outOfRange = new byte[20];
        outOfRange[0] = 3;
        counter.notify(Watch.iSetMatchStatsUUID, outOfRange);
        app.advance(500);

        // After 800 ms chunk 2 is still missing, so nothing is published yet.
        assertTrue(Events.of(app, "matchStatisticsEvent").isEmpty());

        // Within the next 4 s the app must ask again. The skip applied only once, so the full
        // record arrives and set 3 appears.
        app.advance(4000);
        JSONArray stats = new JSONArray(Events.last(app, "matchStatisticsEvent"));
        assertEquals(4, stats.getJSONObject(3).getInt("set3ScoreCounter"));
        assertEquals(6, stats.getJSONObject(3).getInt("set3ScorePartner"));
    }
}
