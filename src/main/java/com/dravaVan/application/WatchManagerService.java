/*
 * Bound Android service that sits between MainActivity and two managers: a CompanionManager for
 * pairing, match setup, scores and statistics, and an OADManager for firmware updates. Most
 * requests from the activity are posted to the UI thread through the registered activity and
 * forwarded to the matching manager, or skipped when that manager is null. Callbacks arrive
 * through the delegate interfaces this class implements. Each is turned into a string of the form
 * javascript:name(json) and broadcast as an ACTION_CMD_EVT intent, with the string under
 * EXTRA_STRING. registerActivity must run before any method that posts to the UI thread or creates
 * a manager, since those use watchActivity.
 */
package com.dravaVan.application;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.dravaVan.application.delegates.IConnectionDelegate;
import com.dravaVan.application.delegates.IMatchStatsDelegate;
import com.dravaVan.application.delegates.IOADDelegate;
import com.dravaVan.application.delegates.IScoreUpdateDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchManagerService extends Service implements IConnectionDelegate, IScoreUpdateDelegate, IMatchStatsDelegate, IOADDelegate
{
   private static final String TAG = "WatchManagerService";
   public static final String ACTION_CMD_EVT = "com.dravaVan.app.cmdEvt";
   public static final String EXTRA_STRING   = "evtString";
   
   /**
    * Static, so the registered activity is shared by every instance and outlives any one service.
    * It stays null until registerActivity runs.
    */
   private static MainActivity watchActivity;
   private CompanionManager manager;
   private OADManager       oadMgr;
   /**
    * Hands clients this service object through getService. A plain Binder like this works only for
    * clients in the same process.
    */
   private Binder mBinder = new WatchBinder();

   public class WatchBinder extends Binder 
   {
      public WatchManagerService getService() 
      {
         return WatchManagerService.this;
      }
   }

   @Override
   public IBinder onBind(Intent intent) 
   {
      return mBinder;
   }
   
   public void registerActivity(MainActivity wActivity)
   {
      watchActivity = wActivity;
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) 
   {
      Log.i(TAG, "WatchManagerService started");
      // START_REDELIVER_INTENT asks Android to recreate the service if it is killed and to deliver
      // the last intent again.
      return START_REDELIVER_INTENT;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      Log.i(TAG, "WatchManagerService created");
   }

   @Override
   public void  onDestroy()
   {
      super.onDestroy();
      
      if(manager != null)
      {
         manager.stop();
      }
      if(oadMgr != null)
      {
         oadMgr.stopOAD();
      }

      Log.i(TAG, "WatchManagerService destroyed");
   }

   /**
    * The companion manager is stopped and dropped first, and any earlier OAD manager gets
    * oadScanningTimeout before it is replaced. The new OADManager receives this service, which
    * implements IOADDelegate, together with the shared activity.
    */
   public void initOAD()
   {
      if(manager != null)
      {
         manager.stop();
         manager = null;
      }
      
      if(oadMgr != null)
      {
         oadMgr.oadScanningTimeout();
         oadMgr = null;
      }
      oadMgr = new OADManager(this, watchActivity);
      oadMgr.initOAD();
   }
   
   public void startOADTransfer()
   {
      if(oadMgr != null)
      {
         oadMgr.startOADTransfer();
      }
   }

   /**
    * Does nothing without a prior initOAD.
    */
   public void stopOAD()
   {
      if(oadMgr != null)
      {
         oadMgr.stopOAD();
      }
      // Cleared even when it was already null, so startOADTransfer does nothing until initOAD
      // builds a new manager.
      oadMgr = null;
   }
   
   public void initializeCompanionMgr()
   {
      // An existing manager is cleared and reused rather than recreated. Only a newly built
      // manager is started, and its start runs on the UI thread.
      if(manager != null)
      {
         manager.clear();            
      }
      else
      {
         manager = new CompanionManager(this, watchActivity);
         watchActivity.runOnUiThread(new Runnable()
         {
            public void run()
            {
               manager.start();
            }
         });
      }
   }
   
   /**
    * The JSON must hold "peerMode" as an integer or as text that reads as one, and "accountName",
    * whose value is taken as text. A missing key or a peerMode that is no number raises a
    * JSONException, which is only logged.
    */
   public void startWatchPairing(final String json)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            try {
               JSONObject obj = new JSONObject(json);
               Watch.iSet_peerModes peerMode = Watch.iSet_peerModes.withCode(obj.getInt("peerMode"));
            
               String accountName = obj.getString("accountName");
               // Without a manager the parsed request is discarded without any log.
               if(manager != null) manager.startPeerDiscovery(peerMode, accountName);
               Log.d("My App", obj.toString());
            } catch (JSONException e) {
               Log.e(TAG, Log.getStackTraceString(e));
            }
         }
      });
   }
   
   public void cancelWatchPairing()
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            if(manager != null) manager.abortWatchDiscovery();
         }
      });
   }

   /**
    * The JSON must hold "peerMode" as an integer or as text that reads as one; otherwise a
    * JSONException is raised, which is only logged.
    */
   public void unpairWatch(final String json)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            try {
               JSONObject obj = new JSONObject(json);
               if(manager != null) manager.removePeersInMode(Watch.iSet_peerModes.withCode(obj.getInt("peerMode")));
            } catch (JSONException e) {
               Log.e(TAG, Log.getStackTraceString(e));
            }
         }
      });
   }

   public void startMatch(final String json)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Both calls run only when a manager exists; otherwise the setup json is discarded.
            if(manager != null)
            {
               manager.getMatch().deserializeMatchSetup(json);   
               manager.GameStarted();
            }
         }
      });
   }

   public void requestMatchStatsUpdates()
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            if(manager != null) manager.pollStats();
         }
      });
   }   
   
   // implementation of iConnectionDelegate
   public void setAppName(String name)
   {
   }
   
   // implementation of iConnectionDelegate
   public void watchPairingEvt(boolean success)
   {
      // The success flag is not read, and the payload is whatever SerializePairingStatus returns,
      // sent unchanged. This runs on the calling thread, and manager is used without a null check,
      // so it must be set when the event fires.
      Intent intent = new Intent();
      intent.setAction(ACTION_CMD_EVT);
      intent.putExtra(EXTRA_STRING, manager.SerializePairingStatus());
      
      Log.d(TAG, manager.SerializePairingStatus());
      sendBroadcast(intent);
   }

   public void watchConnectionEvt(Watch.iSet_peerModes watchMode ,Watch.iSet_gapStates connectionState)
   {
      String connectionEvt = "";
      final JSONArray   encapsuler = new JSONArray();
      final JSONObject  cmdJson = new JSONObject();
      Watch watch;

      // Any mode other than MODE_COUNTER selects the partner watch. The connectionState argument
      // is not read; gapState comes from the Watch itself.
      if(Watch.iSet_peerModes.MODE_COUNTER == watchMode)
      {
         watch = manager.getCounter();
      }
      else
      {
         watch = manager.getPartner();
      }
      
      if(watch.getLocalName() == null)
      {
         // The fallback name is written into the Watch, so later events report Default as well.
         watch.setLocalName("Default");
      }
      
      try 
      {
         cmdJson.put("mode", watch.getPeerMode().value());
         cmdJson.put("uuid", watch.getAddress());
         cmdJson.put("localName", watch.getLocalName());
         cmdJson.put("gapState", watch.getGapState().value());
         // The argument is a one-element JSON array whose object holds mode, uuid, localName and
         // gapState.
         connectionEvt = "javascript:watchConnectionEvent("+encapsuler.put(cmdJson).toString()+")";
      } catch (JSONException e) {
         Log.e(getPackageName(), "Failed to create JSON object for web view");
      }
      
      // If building the JSON failed, connectionEvt is still the empty string, and that empty
      // string is broadcast.
      Intent intent = new Intent();
      intent.setAction(ACTION_CMD_EVT);
      intent.putExtra(EXTRA_STRING, connectionEvt);
      
      Log.d(TAG, connectionEvt);
      sendBroadcast(intent);
   }

   // implementation of iConnectionDelegate
   public void watchMatchSetupEvt()
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // manager is read when the runnable runs on the UI thread, not when the event arrives,
            // so it must still be set at that point.
            final Intent intent = new Intent();
            intent.setAction(ACTION_CMD_EVT);
            intent.putExtra(EXTRA_STRING, 
                  "javascript:matchSetupEvent("+
                  manager.getMatch().serializeMatchSetup()+")");
            sendBroadcast(intent);
         }
      });
   }

   /**
    * Ignored: no broadcast is sent for firmware state events.
    */
   public void watchFirmwareStateEvt(Watch.iSet_peerModes _watchMode, Boolean needFwUpdate)
   {
   }

   /**
    * Ignored: no broadcast is sent for busy events either.
    */
   public void connectionMgrBusyEvt()
   {
   }

   
   public void connectionMgrTimedOut()
   {
      // Only the reference is dropped and stop() is not called. The next initializeCompanionMgr
      // then creates and starts a new manager.
      if(manager != null)
      {
         manager = null;
      }
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            String wtcEvt = "javascript:connectionMgrTimeoutEvent()";
            Intent intent = new Intent();
            intent.setAction(ACTION_CMD_EVT);
            intent.putExtra(EXTRA_STRING, wtcEvt);
            Log.d(TAG, wtcEvt);
            sendBroadcast(intent);
         }
      });
   }

   // implementation of interface IScoreUpdateDelegate
   public void scoreUpdateEvt()
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Stores the latest update in the match first, then serializes it back from the match.
            // The broadcast therefore carries the match's copy as the one-element array from
            // ScoreUpdate.Serialize.
            manager.getMatch().setScoreUpdate(manager.getLastScoreUpdate());
            String scoreUpdateEvt ="javascript:scoreUpdateEvent("+manager.getMatch().getScoreUpdate().Serialize()+")";
            Intent intent = new Intent();
            intent.setAction(ACTION_CMD_EVT);
            intent.putExtra(EXTRA_STRING, scoreUpdateEvt);
            Log.d(TAG, scoreUpdateEvt);
            sendBroadcast(intent);
         }
      });
   }

   // implementation of interface IMatchStatsDelegate
   public void matchStatisticsEvt()
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            // Same pattern as scoreUpdateEvt, applied to the latest match statistics.
            manager.getMatch().setMatchStats(manager.getLastMatchStatistic());
            String matchStatsEvt ="javascript:matchStatisticsEvent("+manager.getMatch().getMatchStats().Serialize()+")";
            Intent intent = new Intent();
            intent.setAction(ACTION_CMD_EVT);
            intent.putExtra(EXTRA_STRING, matchStatsEvt);
            Log.d(TAG, matchStatsEvt);
            sendBroadcast(intent);
         }
      });
   }
   
   // implementation of interface IOADDelegate
   public void oadDeviceConnectionEvt(final Boolean needUpdate, final short seikoVer, final short oadVer, final short imgVer)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            final JSONArray   encapsuler = new JSONArray();
            final JSONObject  cmdJson = new JSONObject();
            try 
            {
               // needsUpdate is sent as the text true or false, not as a JSON boolean. A null
               // needUpdate throws NullPointerException on unboxing inside the runnable.
               cmdJson.put("needsUpdate", String.valueOf(needUpdate.booleanValue()));
               // The short versions widen to int, so values above 0x7FFF appear negative; for
               // example, 0xFFFF is sent as -1.
               cmdJson.put("withSeikoRev", seikoVer);
               cmdJson.put("withOadRev", oadVer);
               cmdJson.put("withFWRev", imgVer);
               String deviceConnectionEvt = "javascript:oadDeviceConnectionEvent("+encapsuler.put(cmdJson)+")";
               
               Intent intent = new Intent();
               intent.setAction(ACTION_CMD_EVT);
               intent.putExtra(EXTRA_STRING, deviceConnectionEvt);

               Log.d(TAG, deviceConnectionEvt);
               sendBroadcast(intent);
            } catch (JSONException e) 
            {
               Log.e("In oadDeviceConnectionEvt", "Failed to create JSON object for web view");
            }
         }
      });
   }

   public void oadTransferProgressEvt(final char percent)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            final JSONArray   encapsuler = new JSONArray();
            final JSONObject  cmdJson = new JSONObject();
            try 
            {
               // The char widens to int in JSONObject.put, so the percentage is sent as a number:
               // (char) 42 gives inPercent 42.
               cmdJson.put("inPercent", percent);
               String oadTxfProgressEvt = "javascript:oadTransferProgressEvent("+encapsuler.put(cmdJson)+")";
               
               Intent intent = new Intent();
               intent.setAction(ACTION_CMD_EVT);
               intent.putExtra(EXTRA_STRING, oadTxfProgressEvt);

               Log.d(TAG, oadTxfProgressEvt);
               sendBroadcast(intent);
            } catch (JSONException e) 
            {
               Log.e("In oadTransferProgressEvt", "Failed to create JSON object for web view");
            }
         }
      });
   }

   public void oadTransferTerminatedEvt(final Watch.iSet_oadStatus status)
   {
      watchActivity.runOnUiThread(new Runnable()
      {
         public void run()
         {
            final JSONArray   encapsuler = new JSONArray();
            final JSONObject  cmdJson = new JSONObject();
            try 
            {
               // The status code is sent as text rather than as a JSON number.
               cmdJson.put("status",  String.valueOf(status.value()));
               String transferTerminatedEvt = "javascript:oadTransferTerminatedEvent("+encapsuler.put(cmdJson)+")";
               
               Intent intent = new Intent();
               intent.setAction(ACTION_CMD_EVT);
               intent.putExtra(EXTRA_STRING, transferTerminatedEvt);

               Log.d(TAG, transferTerminatedEvt);
               sendBroadcast(intent);
            } catch (JSONException e) 
            {
               Log.e("In oadTransferTerminatedEvent", "Failed to create JSON object for web view");
            }
         }
      });
   }


   public void oadTerminatedEvt()
   {
      // Only the reference is dropped, without stopOAD, so startOADTransfer and stopOAD do nothing
      // until initOAD runs again.
      oadMgr = null;
   }
   

}
