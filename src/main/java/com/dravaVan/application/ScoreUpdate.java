/*
 * Decodes a packed match-score notification from a byte buffer into named fields, and re-encodes
 * them as a JSON array holding one object. The constructor walks the buffer with a running index,
 * one byte per group of fields. Every bit-field extraction goes through CompanionManager.iSetFEXT
 * with one of the mask constants. Serialize then writes each field under a key equal to its field
 * name.
 */
package com.dravaVan.application;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreUpdate {

   /**
    * Each constant pairs a bit mask with the position of the mask's lowest set bit, for example
    * 0x08 with 3 and 0xF0 with 4. The byte-0 masks here are single-bit flags.
    */
   public static final byte [] CHANGE_SIDE        = {0x01, 0};
   public static final byte [] TIE_BREAK          = {0x02, 1};
   public static final byte [] SUPER_TIE_BREAK    = {0x04, 2};
   public static final byte [] COUNTER_SERVICE    = {0x08, 3};
   public static final byte [] GAME_OVER          = {0x10, 4};

   /**
    * Byte-1 fields: two 2-bit sets-won counts in bits 0-1 and 2-3, and single-bit abandon flags in
    * bits 4 and 5.
    */
   public static final byte [] SETS_WON_COUNTER   = {0x03, 0};
   public static final byte [] SETS_WON_PARTNER   = {0x0C, 2};
   public static final byte [] COUNTER_ABANDON    = {0x10, 4};
   public static final byte [] PARTNER_ABANDON    = {0x20, 5};  

   /**
    * Each per-set byte packs the counter's score in the low nibble and the partner's score in the
    * high nibble.
    */
   public static final byte [] SET_SCORE_COUNTER  = {(byte) 0x0F, 0};
   public static final byte [] SET_SCORE_PARTNER  = {(byte) 0xF0, 4};

   private boolean changeSide;
   private boolean tieBreak;
   private boolean superTieBreak;
   private boolean counterServing;
   private boolean gameOver;

   private byte    setsWonByCounter;
   private byte    setsWonByPartner;
   private byte    abandonByCounter;
   private byte    abandonByPartner;
   private byte    cGameSetScoreCounter;
   private byte    cGameSetScorePartner;
   private byte    set1ScoreCounter;
   private byte    set1ScorePartner;
   private byte    set2ScoreCounter;
   private byte    set2ScorePartner;
   private byte    set3ScoreCounter;
   private byte    set3ScorePartner;
   private byte    set4ScoreCounter;
   private byte    set4ScorePartner;
   private byte    set5ScoreCounter;
   private byte    set5ScorePartner;
   
   
  /**
   * buf must hold at least 9 bytes, at indexes 0 to 8, or ArrayIndexOutOfBoundsException is
   * thrown; a null buf throws NullPointerException. Any bytes past index 8 are ignored.
   */
  public ScoreUpdate(byte[] buf){
      int i=0;
      // A flag is true for any nonzero iSetFEXT result, so how the extracted bits are positioned
      // does not matter for these five.
      changeSide           = CompanionManager.iSetFEXT(buf[i], CHANGE_SIDE)   != 0;
      tieBreak             = CompanionManager.iSetFEXT(buf[i], TIE_BREAK)     != 0;
      superTieBreak        = CompanionManager.iSetFEXT(buf[i], SUPER_TIE_BREAK)!= 0;
      counterServing       = CompanionManager.iSetFEXT(buf[i], COUNTER_SERVICE)!= 0;
      gameOver             = CompanionManager.iSetFEXT(buf[i], GAME_OVER)      != 0;
      i++;
      setsWonByCounter     = CompanionManager.iSetFEXT(buf[i], SETS_WON_COUNTER);   
      setsWonByPartner     = CompanionManager.iSetFEXT(buf[i], SETS_WON_PARTNER);  
      abandonByCounter     = CompanionManager.iSetFEXT(buf[i], COUNTER_ABANDON);   
      abandonByPartner     = CompanionManager.iSetFEXT(buf[i], PARTNER_ABANDON); 
      i++;
      // The current-game scores are raw whole bytes with no mask, so a value of 0x80 or above is
      // stored as a negative byte.
      cGameSetScoreCounter = buf[i];
      i++;
      cGameSetScorePartner = buf[i];
      i++;
      // Bytes 4 to 8 hold sets 1 to 5 in that order.
      set1ScoreCounter     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_COUNTER);  
      set1ScorePartner     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_PARTNER); 
      i++;
      set2ScoreCounter     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_COUNTER);  
      set2ScorePartner     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_PARTNER);
      i++;
      set3ScoreCounter     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_COUNTER);  
      set3ScorePartner     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_PARTNER); 
      i++;
      set4ScoreCounter     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_COUNTER);  
      set4ScorePartner     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_PARTNER);  
      i++;
      set5ScoreCounter     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_COUNTER);  
      set5ScorePartner     = CompanionManager.iSetFEXT(buf[i], SET_SCORE_PARTNER);
   }

  
  public JSONArray Serialize(){
      final JSONArray   encapsuler = new JSONArray();
      final JSONObject  cmdJson = new JSONObject();
      try {         
         cmdJson.put("changeSide",           changeSide);
         cmdJson.put("tieBreak",             tieBreak);
         cmdJson.put("superTieBreak",        superTieBreak);
         cmdJson.put("counterServing",       counterServing);
         cmdJson.put("gameOver",             gameOver);
         // Byte fields widen to int through JSONObject.put(String, int), so they appear as signed
         // JSON numbers; a raw 0xF0 would show as -16.
         cmdJson.put("setsWonByCounter",     setsWonByCounter);
         cmdJson.put("setsWonByPartner",     setsWonByPartner);
         cmdJson.put("abandonByCounter",     abandonByCounter);
         cmdJson.put("abandonByPartner",     abandonByPartner);
         cmdJson.put("cGameSetScoreCounter", cGameSetScoreCounter);
         cmdJson.put("cGameSetScorePartner", cGameSetScorePartner);
         cmdJson.put("set1ScoreCounter",     set1ScoreCounter);
         cmdJson.put("set1ScorePartner",     set1ScorePartner);
         cmdJson.put("set2ScoreCounter",     set2ScoreCounter);
         cmdJson.put("set2ScorePartner",     set2ScorePartner);
         cmdJson.put("set3ScoreCounter",     set3ScoreCounter);
         cmdJson.put("set3ScorePartner",     set3ScorePartner);      
         cmdJson.put("set4ScoreCounter",     set4ScoreCounter);  
         cmdJson.put("set4ScorePartner",     set4ScorePartner);
         cmdJson.put("set5ScoreCounter",     set5ScoreCounter);
         cmdJson.put("set5ScorePartner",     set5ScorePartner);
      } catch (JSONException e) {
         // The half-filled object is still wrapped and returned, and no exception reaches the
         // caller.
         Log.e("In ScoreUpdate", "Failed to create JSON object for web view");
      }
      // JSONArray.put returns the array itself, so the result is a one-element array holding
      // cmdJson.
      return encapsuler.put(cmdJson);
   }  
}
