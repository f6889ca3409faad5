/*
 * Checks match setup handling without Bluetooth. A JSON setup sent through Match and a clone must
 * serialize back to the same rules, and the bit-field helpers must change only their own bits.
 */
package com.dravaVan.application;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchRulesTest {

    @Test
    public void aMatchSetupReadsBackAsTheRulesItWasGiven() throws Exception {
        String rules = "{\"matchUUID\":\"0x7f-0x80-0x00-0xfe\",\"nSet\":3,\"serving\":1,\"nGame\":6,"
                + "\"advantage\":0,\"tieBreak\":1,\"shortMatch\":0,\"superTieBreak\":1}";
        Match sent = new Match();
        sent.deserializeMatchSetup(rules);
        Match read = new Match();
        // Reading through a clone on a second Match shows the round trip rests on the setup value
        // alone.
        read.setMatchSetup(sent.getMatchSetup().clone());

        JSONObject expected = new JSONObject(rules);
        JSONObject actual = read.serializeMatchSetup().getJSONObject(0);
        // Equal key counts plus the per-key checks catch any rule dropped or added on the way
        // back.
        assertEquals(expected.length(), actual.length());
        for (String key : new String[] {"nSet", "serving", "nGame", "advantage", "tieBreak", "shortMatch", "superTieBreak"}) {
            assertEquals(key, expected.getInt(key), actual.getInt(key));
        }
        assertEquals(expected.getString("matchUUID"), actual.getString("matchUUID"));
    }

    @Test
    public void fieldsAreInsertedAndExtractedWithoutTouchingTheirNeighbours() {
        // Writing 1 into the two-bit NGAME field at bits 2-3 of 0xff clears bit 3, giving 0xf7.
        // Bit 7, super tie-break, stays 1.
        byte reg = CompanionManager.iSetFINS((byte) 0xff, Match.NGAME, (byte) 1);
        assertEquals((byte) 0xf7, reg);
        assertEquals(1, CompanionManager.iSetFEXT(reg, Match.NGAME));
        assertEquals(1, CompanionManager.iSetFEXT(reg, Match.SUPER_TIE_BREAK));
        // 0xf3 yields 0x0f, so this field is the upper nibble.
        assertEquals(0x0f, CompanionManager.iSetFEXT((byte) 0xf3, ScoreUpdate.SET_SCORE_PARTNER));
        assertEquals((byte) 0x7f, CompanionManager.iSetFINS((byte) 0xff, Match.SUPER_TIE_BREAK, (byte) 0));
    }
}
