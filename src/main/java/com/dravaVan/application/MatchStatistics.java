/*
 * Decodes a binary statistics record into match-level fields and five per-set entries, then turns
 * them into a JSON array for the web page. The constructor walks the buffer with a running index:
 * 4 UUID bytes, 3 date bytes, one packed flags byte, then padding up to offset 12, after which
 * each set occupies a 9-byte block whose first 7 bytes are decoded by SetStatistics. Bit fields
 * are split with CompanionManager.iSetFEXT using {mask, shift} constant pairs. Serialize emits the
 * match object first, followed by one object per set in set order.
 */
package com.dravaVan.application;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchStatistics
{
    /**
     * Constant pairs give a bit mask and the index of its lowest set bit, for use with
     * CompanionManager.iSetFEXT.
     */
    public static final byte[] CHANGE_SIDE               = {(byte)0x01, (byte)0x00};
    public static final byte[] TIE_BREAK                 = {(byte)0x02, (byte)0x01};
    public static final byte[] SUPER_TIE_BREAK           = {(byte)0x04, (byte)0x02};
    public static final byte[] COUNTER_SERVICE           = {(byte)0x08, (byte)0x03};
    public static final byte[] GAME_OVER                 = {(byte)0x10, (byte)0x04};
    /**
     * In the match flags byte at offset 7: bits 0-1 and 2-3 hold the sets won by each side, and
     * bits 4 and 5 hold the abandon flags.
     */
    public static final byte[] SETS_WON_COUNTER          = {(byte)0x03, (byte)0x00};
    public static final byte[] SETS_WON_PARTNER          = {(byte)0x0C, (byte)0x02};
    public static final byte[] COUNTER_ABANDON           = {(byte)0x10, (byte)0x04};
    public static final byte[] PARTNER_ABANDON           = {(byte)0x20, (byte)0x05};
    /**
     * Masks 0x0F and 0xF0 (shift 4) split one byte into its low nibble for the counter side and
     * its high nibble for the partner side.
     */
    public static final byte[] SET_SCORE_COUNTER         = {(byte)0x0F, (byte)0x00};
    public static final byte[] SET_SCORE_PARTNER         = {(byte)0xF0, (byte)0x04};
    public static final byte[] NB_JEUX_BLANCS_COUNTER    = {(byte)0x0F, (byte)0x00};
    public static final byte[] NB_JEUX_BLANCS_PARTNER    = {(byte)0xF0, (byte)0x04};

    private byte[] matchUUID;
    private byte matchDateYear;
    private byte matchDateMonth;
    private byte matchDateDay;
    private byte setsWonByCounter;
    private byte setsWonByPartner;

    private byte abandonByCounter;
    private byte abandonByPartner;

    /**
     * Always holds five entries, for sets 1 to 5, in order.
     */
    private ArrayList<SetStatistics> setStats;
    public MatchStatistics(byte[] buf)
    {
        int idx = 0;
        // The four flag fields below all come from the same byte at offset 7; idx is not advanced
        // between them.
        matchUUID = Arrays.copyOf(buf,4);
        idx += 4;
        matchDateYear = buf[idx++];
        matchDateMonth = buf[idx++];
        matchDateDay = buf[idx++];
        setsWonByCounter = CompanionManager.iSetFEXT(buf[idx], SETS_WON_COUNTER);
        setsWonByPartner = CompanionManager.iSetFEXT(buf[idx], SETS_WON_PARTNER);
        abandonByCounter = CompanionManager.iSetFEXT(buf[idx], COUNTER_ABANDON);
        abandonByPartner = CompanionManager.iSetFEXT(buf[idx], PARTNER_ABANDON);
        // Skips the flags byte and three padding bytes, so idx goes from 7 to 12, where the set
        // blocks start.
        idx+=5; // Next multiple of 4

        byte[] setStatsBuf;
        setStats = new ArrayList<>();
        for(int i = 0; i < 5; i++)
        {
            // Set i starts at 12 + 9·i (sets 1 to 5 start at 12, 21, 30, 39, 48); only 7 bytes are
            // copied because SetStatistics reads offsets 0 to 6.
            setStatsBuf = Arrays.copyOfRange(buf, idx, idx + 7);
            // Set numbers are 1-based, and they name the JSON keys later.
            setStats.add( new SetStatistics((byte)(i + 1), setStatsBuf));
            idx += 9;
        }
    } // Constructor

    public JSONArray Serialize() {
        JSONArray encapsuler = new JSONArray();
        JSONObject cmdJson = new JSONObject();

        try {
            // If any put throws, the catch skips the set loop, so the array then holds at most the
            // match object.
            cmdJson.put("matchUUID", String.format("0x%02x-0x%02x-0x%02x-0x%02x",
                    matchUUID[0], matchUUID[1], matchUUID[2], matchUUID[3]));
            cmdJson.put("matchDateYear", matchDateYear);
            cmdJson.put("matchDateMonth", matchDateMonth);
            cmdJson.put("matchDateDay", matchDateDay);
            cmdJson.put("setsWonByCounter", setsWonByCounter);
            cmdJson.put("setsWonByPartner", setsWonByPartner);
            cmdJson.put("abandonByCounter", abandonByCounter);
            cmdJson.put("abandonByPartner", abandonByPartner);

            encapsuler.put(cmdJson);

            for (SetStatistics setStat : setStats) {
                setStat.Serialize(encapsuler);
            }
        } catch (JSONException e)
        {
            Log.e("In ScoreUpdate", "Failed to create JSON object for web view");
        }
        return encapsuler;
    }

    /**
     * Decodes one set's 7-byte slice: a packed score byte, the set time, four single-byte counters
     * and a packed byte of blank-game counts.
     */
    public class SetStatistics
    {
        private byte setIdx;
        private byte setScoreCounter;
        private byte setScorePartner;
        private byte setTime;

        private byte setSceGagnantCounter;
        private byte setSceGagnantPartner;

        private byte setScePerdantCounter;
        private byte setScePerdantPartner;

        private byte setJeuxBlancCounter;
        private byte setJeuxBlancPartner;

        public SetStatistics(byte sIdx, byte[] buf)
        {
            int idx = 0;
            setIdx = sIdx;
            setScoreCounter = CompanionManager.iSetFEXT(buf[idx],SET_SCORE_COUNTER);
            // idx advances only after this second read, so both nibbles come from byte 0; for
            // example 0x63 gives counter 3 and partner 6.
            setScorePartner = CompanionManager.iSetFEXT(buf[idx++], SET_SCORE_PARTNER);
            setTime = buf[idx++];
            setSceGagnantCounter = buf[idx++];
            setSceGagnantPartner = buf[idx++];
            setScePerdantCounter = buf[idx++];
            setScePerdantPartner = buf[idx++];
            setJeuxBlancCounter = CompanionManager.iSetFEXT(buf[idx],NB_JEUX_BLANCS_COUNTER);
            // Byte 6 is split the same way as the score byte.
            setJeuxBlancPartner = CompanionManager.iSetFEXT(buf[idx++],NB_JEUX_BLANCS_PARTNER);
        }
        /**
         * Keys carry the set number so the five set objects don't clash, for example "set2Time"
         * for set 2.
         */
        public void Serialize(JSONArray jsonArray)
        {
            JSONObject jsonArgs = new JSONObject();
            try {
                jsonArgs.put("set" + setIdx + "ScoreCounter", setScoreCounter);
                jsonArgs.put("set" + setIdx + "ScorePartner", setScorePartner);
                jsonArgs.put("set" + setIdx + "Time", setTime);
                jsonArgs.put("set" + setIdx + "SceGagnantCounter", setSceGagnantCounter);
                jsonArgs.put("set" + setIdx + "SceGagnantPartner", setSceGagnantPartner);
                jsonArgs.put("set" + setIdx + "ScePerdantCounter", setScePerdantCounter);
                jsonArgs.put("set" + setIdx + "ScePerdantPartner", setScePerdantPartner);
                jsonArgs.put("set" + setIdx + "JeuxBlancCounter", setJeuxBlancCounter);
                jsonArgs.put("set" + setIdx + "JeuxBlancPartner", setJeuxBlancPartner);
            }catch(JSONException e) {
                Log.e("In ScoreUpdate", "Failed to create JSON object for web view");
            }
            // The object is appended even if a put failed, so the array keeps one entry per set.
            jsonArray.put(jsonArgs);
        }
    }
}
