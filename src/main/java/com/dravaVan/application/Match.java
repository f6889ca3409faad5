/*
 * Holds one match's five-byte setup record plus its latest score update and statistics, and
 * converts the setup between that byte form and the JSON the web page uses. Byte 0 packs seven
 * settings as bit fields described by {mask, shift} constant pairs, which are read and written
 * through CompanionManager.iSetFEXT and iSetFINS; bytes 1 to 4 hold the match UUID.
 * serializeMatchSetup and deserializeMatchSetup mirror each other, including the +2 and +3 offsets
 * on the set and game counts.
 */
package com.dravaVan.application;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match
{
    public static final int SIMPLE_GAME                  = 0;
    public static final int DOUBLE_GAME                  = 1;
    /**
     * Each pair is a mask inside setup byte 0 and the index of its lowest set bit; together the
     * seven masks cover bits 0 to 7 exactly once, with NGAME taking two bits (0x0C, shift 2).
     */
    public static final byte[] NSET                      = {(byte)0x01, (byte)0x00};
    public static final byte[] COUNTER_SERVES            = {(byte)0x02, (byte)0x01};
    public static final byte[] NGAME                     = {(byte)0x0C, (byte)0x02};
    public static final byte[] ADVANTAGE                 = {(byte)0x10, (byte)0x04};
    public static final byte[] TIE_BREAK                 = {(byte)0x20, (byte)0x05};
    public static final byte[] SHORT_MATCH               = {(byte)0x40, (byte)0x06};
    public static final byte[] SUPER_TIE_BREAK           = {(byte)0x80, (byte)0x07};

    private byte[] matchSetup                            = new byte[5];
    private MatchStatistics matchStats;
    private ScoreUpdate scoreUpdate;

    private int gameType;

    public Match()
    {
        matchSetup = new byte[5];
        // A 57-byte statistics buffer matches MatchStatistics' layout: a 12-byte header plus five
        // 9-byte set blocks.
        scoreUpdate = new ScoreUpdate(new byte[9]);
        matchStats = new MatchStatistics(new byte[57]);
    }

    public Match(byte[] buf)
    {
        // copyOf pads with zeros when buf is shorter than 5 bytes; scoreUpdate and matchStats stay
        // null until a setter assigns them.
        matchSetup = Arrays.copyOf(buf,5);
    } // Constructor

    /**
     * Returns the internal array, so changes made by the caller alter this match's setup.
     */
    public byte[] getMatchSetup()
    {
        return matchSetup;
    }

    public MatchStatistics getMatchStats()
    {
        return matchStats;
    }

    public JSONArray serializeMatchSetup() {
        JSONArray encapsuler = new JSONArray();
        JSONObject cmdJson = new JSONObject();

        // The stored fields are offsets: an NSET value of 1 is reported as 3 sets, and an NGAME
        // value of 3 as 6 games.
        byte nSet = (byte)(CompanionManager.iSetFEXT(matchSetup[0], NSET) + 2);
        byte serving = CompanionManager.iSetFEXT(matchSetup[0], COUNTER_SERVES);
        byte nGame = (byte)(CompanionManager.iSetFEXT(matchSetup[0], NGAME) + 3);
        byte advantage = CompanionManager.iSetFEXT(matchSetup[0], ADVANTAGE);
        byte tieBreak = CompanionManager.iSetFEXT(matchSetup[0], TIE_BREAK);
        byte shortMatch = CompanionManager.iSetFEXT(matchSetup[0], SHORT_MATCH);
        byte superTieBreak = CompanionManager.iSetFEXT(matchSetup[0], SUPER_TIE_BREAK);

        try {
            // Each UUID byte is printed as two unsigned hex digits, so bytes {0x12, 0xAB, 0x00,
            // 0x7F} give "0x12-0xab-0x00-0x7f".
            cmdJson.put("matchUUID", String.format("0x%02x-0x%02x-0x%02x-0x%02x",
                    matchSetup[1], matchSetup[2], matchSetup[3], matchSetup[4]));
        } catch (JSONException e) {
            Log.e("In ScoreUpdate", "Failed to create JSON object for web view");
        }

        try {
            cmdJson.put("nSet", nSet);
            cmdJson.put("serving", serving);
            cmdJson.put("nGame", nGame);
            cmdJson.put("advantage", advantage);
            cmdJson.put("tieBreak", tieBreak);
            cmdJson.put("shortMatch", shortMatch);
            cmdJson.put("superTieBreak", superTieBreak);
        } catch (JSONException e) {
            Log.e("In ScoreUpdate", "Failed to create JSON object for web view");
        }
        // The page receives a JSON array holding a single setup object.
        return encapsuler.put(cmdJson);
    }

    public void deserializeMatchSetup(String json)
    {
        String[] matchUUIDParts;
        try
        {
            JSONObject obj = new JSONObject(json);

            if(obj.has("matchUUID"))
            {
                matchUUIDParts = ((String) obj.get("matchUUID")).split("-");

                // Short.decode reads the "0x" prefix, so "0xab" gives 171, and masking with 0xFF
                // before the cast stores the original byte bits.
                matchSetup[1] = (byte)(Short.decode(matchUUIDParts[0]) & 0xFF);
                matchSetup[2] = (byte)(Short.decode(matchUUIDParts[1]) & 0xFF);
                matchSetup[3] = (byte)(Short.decode(matchUUIDParts[2]) & 0xFF);
                matchSetup[4] = (byte)(Short.decode(matchUUIDParts[3]) & 0xFF);
            }

            // getInt throws when a key is missing; all seven reads come before any write to byte
            // 0, so a missing key leaves byte 0 unchanged, although UUID bytes may already have
            // been written.
            int nSet = obj.getInt("nSet");
            int serving = obj.getInt("serving");
            int nGame = obj.getInt("nGame");
            int advantage = obj.getInt("advantage");
            int tieBreak = obj.getInt("tieBreak");
            int shortMatch = obj.getInt("shortMatch");
            int superTieBreak = obj.getInt("superTieBreak");

            // The offsets added in serializeMatchSetup are subtracted here, so a page value of
            // nSet 3 is stored as 1 and nGame 6 as 3.
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], NSET,(byte) (nSet - 2));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], COUNTER_SERVES, (byte)(serving));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], NGAME, (byte)(nGame - 3));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], ADVANTAGE, (byte)(advantage));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], TIE_BREAK, (byte)(tieBreak));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], SHORT_MATCH, (byte)(shortMatch));
            matchSetup[0] = CompanionManager.iSetFINS(matchSetup[0], SUPER_TIE_BREAK, (byte)(superTieBreak));

        } catch (JSONException e)
        {
            Log.e("In Match setup deserializer", "Failed to deserialize JSON object");
        }
    }

    /**
     * Keeps the caller's array itself rather than a copy.
     */
    public void setMatchSetup(byte[] matchSetup)
    {
        this.matchSetup = matchSetup;
    }

    public void setScoreUpdate(byte[] scoreUdtBuff)
    {
        scoreUpdate = new ScoreUpdate(scoreUdtBuff);
    }

    public void setMatchStats(byte[] statsBuff)
    {
        matchStats = new MatchStatistics(statsBuff);
    }

    public ScoreUpdate getScoreUpdate()
    {
        return scoreUpdate;
    }

    public void setScoreUpdate(ScoreUpdate scoreUpdate)
    {
        this.scoreUpdate = scoreUpdate;
    }
}
