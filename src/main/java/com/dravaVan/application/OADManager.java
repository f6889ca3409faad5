/*
 * Runs an over-the-air firmware update of a watch over Bluetooth LE. A scan takes the first
 * matching watch as watchOnOAD, and a repeating Handler tick (oadMgrTick) connects it and performs
 * at most one pending GATT step per tick. In counter or partner mode, the watch's software-version
 * reply picks a compatible image from FirmwareDictionary and is reported to the IOADDelegate.
 * startOADTransfer asks the watch to switch to OAD mode, and the disconnect that follows restarts
 * discovery for the OAD service. In OAD mode, the identify notification selects the image, and
 * each block-request notification releases a semaphore that lets a background thread write the
 * next block; a 12 ms timer also releases it.
 */
package com.dravaVan.application;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dravaVan.application.ble.BLEScanService;
import com.dravaVan.application.ble.IConnectionListener;
import com.dravaVan.application.ble.IScanListener;
import com.dravaVan.application.delegates.IOADDelegate;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Implements the scan and connection listener callbacks; an instance tracks at most one watch at a
 * time, in watchOnOAD.
 */
public class OADManager implements IScanListener, IConnectionListener {

    private static final String                 TAG = OADManager.class.getName();

    /**
     * The watch under update. A scan of a different address replaces it, and stopOAD, initOAD and
     * a missing compatible firmware null it.
     */
    private Watch                               watchOnOAD;
    /**
     * Taken from the Context cast in the constructor, so that context must implement IOADDelegate
     * or construction throws ClassCastException.
     */
    private IOADDelegate                        oadDlgt;
    private FirmwareDictionary                  fwDictionary;
    /**
     * Holds the block and byte indices, which the notification callback and the transfer thread
     * share under iBlockLocker.
     */
    private OADImage                            oadImage;
    /**
     * oadMgrTick does nothing while this is OAD_MGR_IDLE; initOAD sets it to OAD_MGR_INITIALIZED.
     */
    private iSet_oadManagerStates               mgrState;
    /**
     * OAD_NEEDS_UPDATE, set by startOADTransfer, makes a disconnect restart OAD discovery instead
     * of being reported as a failure.
     */
    private Watch.iSet_oadStatus                oadStatus;
    private BLEScanService                      bleService;
    private Context mContext;

    /**
     * Every Handler here is created and cleared through runOnUiThread on this activity; being
     * static, it is shared by all instances.
     */
    private static MainActivity watchActivity;

    // handlers
    private Handler conMgrTimer;
    private final int TIMER_WHAT_CONNECTION_MGR = 3;
    /**
     * Tick period in ms: 200 normally, and TIMER_DELAY_LAZY_CONNECTION_MGR (1000) after an
     * identify step.
     */
    private final int TIMER_DELAY_CONNECTION_MGR = 200;
    private final int TIMER_DELAY_LAZY_CONNECTION_MGR = 1000;
    private int conMgrDelay = TIMER_DELAY_CONNECTION_MGR;

    private Handler scanningTimer;
    private final int TIMER_WHAT_SCANNING = 4;
    /**
     * Scanning is stopped 35 s after initOAD by oadScanningTimeout.
     */
    private final int TIMER_DELAY_SCANNING = 35000;

    /**
     * Starts with one permit, so the first acquire passes at once. Each permit lets the transfer
     * thread send one block, and releases add permits without limit, so notification and timer
     * releases can pile up.
     */
    private final Semaphore oadPktTxfable = new Semaphore(1,true);
    private Handler txfTimer = null;
    private Thread txfThread = null;
    private final int TIMER_WHAT_TXF = 5;
    /**
     * Period in ms of the unwedger release, about 83 extra permits per second.
     */
    private final int TIMER_DELAY_TXF = 12;

    private Handler disconnectionTimer;
    private final int TIMER_WHAT_DISCO = 11;
    private final int TIMER_DELAY_DISCO = 4000;

    private Handler terminatorTimer;
    private final int TIMER_WHAT_TERM = 12;
    /**
     * One-shot delay in ms from a failed-transfer disconnect to oadCancelerTick.
     */
    private final int TIMER_DELAY_TERM = 1000;

    /**
     * oadMgrTick only tells OAD_MGR_IDLE apart from the other states.
     */
    public enum iSet_oadManagerStates {
        OAD_MGR_IDLE,
        OAD_MGR_INITIALIZED,
        OAD_SEARCHING_FOR_OBSOLETS,
        OAD_ON_STREAMING ,
        OAD_TRANSFER_TERMINATED
    }
    // thread objects
    private Runnable txfRunnable = new Runnable(){
        @Override
        public void run() {
            while(true) {
                try {
                    oadPktTxfable.acquire();
                } catch (InterruptedException e) {
                    return;
                }
                if ( oadImage != null ) {
                    synchronized (oadImage.iBlockLocker) {
                        int iBlock = oadImage.getIBlock();
                        if (iBlock < oadImage.getNBlocks()) {
                            byte[] blockData = oadImage.getDataBlock(iBlock);
                            // The first two bytes of each block are overwritten with its index,
                            // LO_UINT16 part first.
                            blockData[0] = Watch.LO_UINT16(iBlock);
                            blockData[1] = Watch.HI_UINT16(iBlock);
                            watchOnOAD.writeValue(watchOnOAD.getOadImgBlockChar(), blockData);
                            oadImage.incIBlock();
                            oadImage.incIByte(OADImage.OAD_BLOCK_SIZE);
                            // Progress is read after incIBlock, so sending index 36 of 200 gives
                            // floor(100*37/200) = 18. It is reported only when it rises, here once
                            // every two blocks.
                            double tsfProg = Math.floor(100.0 * oadImage.getIBlock() / oadImage.getNBlocks());
                            if (tsfProg > oadImage.getTxfProgress()) {
                                oadImage.setTxfProgress(tsfProg);
                                // The delegate gets the whole percentage, 0 to 100, cast to char.
                                oadDlgt.oadTransferProgressEvt((char) oadImage.getTxfProgress());
                            }
                        }
                    }
                }
            }
        }
    };

    //#region Public Methods
    public OADManager(Context context, MainActivity activity)
    {
        mContext = context;
        watchActivity = activity;
        oadDlgt = (IOADDelegate) context;
    }

    /**
     * Prepares a new run. It scans for counter, partner and OAD services, drops any previous watch
     * and image, then starts the 35 s scan timeout and the 200 ms tick on the UI thread.
     */
    public void initOAD()
    {
        fwDictionary = new FirmwareDictionary(mContext);
        mgrState  = iSet_oadManagerStates.OAD_MGR_INITIALIZED;
        List<Watch.iSet_peerModes> list = new ArrayList<Watch.iSet_peerModes>();
        list.add(Watch.iSet_peerModes.MODE_COUNTER);
        list.add(Watch.iSet_peerModes.MODE_PARTNER);
        list.add(Watch.iSet_peerModes.MODE_OAD);
        startWatchDiscovery(list);
        if (watchOnOAD != null )
        {
            watchOnOAD.disconnect();
            watchOnOAD = null;
        }
        oadImage = null;

        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initScanningTimer();
                initConnMgrTimer(TIMER_DELAY_CONNECTION_MGR);
            }
        });
    }

    /**
     * Needs watchOnOAD with its mailbox characteristic discovered. It writes MAILBOX_START_OAD and
     * marks OAD_NEEDS_UPDATE so that the watch's next disconnect leads to OAD discovery, then
     * restarts the 200 ms tick.
     */
    public void startOADTransfer() {
        watchOnOAD.writeValue(watchOnOAD.getMailboxChar(),new byte[]{(byte) Watch.iSet_mailboxEvents.MAILBOX_START_OAD.value()});
        oadStatus = Watch.iSet_oadStatus.OAD_NEEDS_UPDATE;
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initConnMgrTimer(TIMER_DELAY_CONNECTION_MGR);
            }
        });
    }

    /**
     * Scans only for the OAD service; onDeviceDisconnected uses it while an update is pending.
     */
    private void startOADDiscovery()
    {
       List<Watch.iSet_peerModes> list = new ArrayList<Watch.iSet_peerModes>();
       list.add(Watch.iSet_peerModes.MODE_OAD);
       startWatchDiscovery(list);
    }

    /**
     * Disconnects and forgets the watch, stops scanning and the transfer thread, and cancels
     * pending timer messages. The terminator timer is not cancelled here.
     */
    public void stopOAD ()
    {
        if (txfThread != null)
        {
            txfThread.interrupt();
            txfThread = null;
        }
        if (watchOnOAD != null)
        {
            watchOnOAD.disconnect();
            watchOnOAD = null;
        }
        stopWatchDiscovery();
        // invalidateTimer posts the removal to the UI thread, so a message may still be handled
        // after stopOAD returns.
        invalidateTimer(conMgrTimer,TIMER_WHAT_CONNECTION_MGR);
        invalidateTimer(scanningTimer,TIMER_WHAT_SCANNING);
        invalidateTimer(txfTimer,TIMER_WHAT_TXF);
        invalidateTimer(disconnectionTimer,TIMER_WHAT_DISCO);
    }

    /**
     * Called by the terminator timer: it stops everything, then tells the delegate the run has
     * ended.
     */
    public void oadCancelerTick ()
    {
        stopOAD();
        oadDlgt.oadTerminatedEvt();
    }

    /**
     * Each tick does at most one step, in priority order: connect a discovered watch, then, only
     * while connected with no GATT operation running, the next setup or OAD step for its peer
     * mode.
     */
    public void oadMgrTick() {
        if (mgrState != iSet_oadManagerStates.OAD_MGR_IDLE&&watchOnOAD!=null) {
            if (Watch.iSet_gapStates.GAP_STATE_DISCOVERED == watchOnOAD.getGapState()) {
                // Moving to CONNECTING before connect keeps later ticks from calling connect again
                // while the link comes up.
                watchOnOAD.setGapState(Watch.iSet_gapStates.GAP_STATE_CONNECTING);
                watchOnOAD.connect(mContext);
            }
            else if (Watch.iSet_gattStates.CHAR_NO_OPS == watchOnOAD.getRunningGattOp() &&
                    watchOnOAD.getGapState() == Watch.iSet_gapStates.GAP_STATE_CONNECTED) {
                if (watchOnOAD.getPeerMode() == Watch.iSet_peerModes.MODE_COUNTER ||
                        watchOnOAD.getPeerMode() == Watch.iSet_peerModes.MODE_PARTNER) {
                    if (watchOnOAD.isSmartphoneNameCharNeedsUpdate() && watchOnOAD.getSmartphoneNameChar() != null) {
                        byte[] value;
                        try {
                            value = "OAD-APP".getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            return;
                        }
                        // The phone name is written first, and raising the connection-setup flag
                        // makes the next tick write that setup.
                        watchOnOAD.writeValue(watchOnOAD.getSmartphoneNameChar(), value);
                        watchOnOAD.setSmartphoneNameCharNeedsUpdate(false);
                        watchOnOAD.setConnectionSetupCharNeedsUpdate(true);
                    } else if (watchOnOAD.isConnectionSetupCharNeedsUpdate() && watchOnOAD.getConnectionSetupChar() != null ) {
                        byte[] value = {watchOnOAD.getConnectionSetup()};
                        watchOnOAD.writeValue(watchOnOAD.getConnectionSetupChar(), value);
                        watchOnOAD.setConnectionSetupCharNeedsUpdate(false);
                    } else {
                        // Enabling mailbox notifications and requesting the version can fall in
                        // one tick. isCheckSWVersion is raised by onGattOperationCompletion once
                        // the enable completes, so the request usually goes out on a later tick.
                        if (watchOnOAD.getMailboxChar() != null &&
                                watchOnOAD.getMailboxGattOp() == Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST) {
                            watchOnOAD.enableChNotification(watchOnOAD.getMailboxChar());
                            watchOnOAD.setMailboxGattOp(Watch.iSet_gattStates.CHAR_NO_OPS);
                        }
                        if (watchOnOAD.isCheckSWVersion() && watchOnOAD.getMailboxChar() != null) {
                            byte[] value = {(byte) Watch.iSet_mailboxEvents.MAILBOX_REQUEST_SW_VERSION.value()};
                            watchOnOAD.writeValue(watchOnOAD.getMailboxChar(), value);
                            watchOnOAD.setWatchState(Watch.iSet_watchStates.WATCH_OAD_VERSION_PENDING);
                            watchOnOAD.setCheckSWVersion(false);
                        }
                    }
                }
                else if (watchOnOAD.getPeerMode() == Watch.iSet_peerModes.MODE_OAD) {
                    // In OAD mode the message box, then the image-block, then the identify
                    // characteristic are handled, one per tick. Each ops flag returns to
                    // CHAR_NO_OPS once handled.
                    if (watchOnOAD.getOadMsgBoxChar() != null &&
                            watchOnOAD.getOadMsgBoxCharOps() != Watch.iSet_gattStates.CHAR_NO_OPS ) {
                        if (Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST == watchOnOAD.getOadMsgBoxCharOps()) {
                            watchOnOAD.enableChNotification(watchOnOAD.getOadMsgBoxChar());
                        }
                        watchOnOAD.setOadMsgBoxCharOps(Watch.iSet_gattStates.CHAR_NO_OPS);
                    } else if (watchOnOAD.getOadImgBlockCharOps() != Watch.iSet_gattStates.CHAR_NO_OPS &&
                            watchOnOAD.getOadImgBlockChar() != null) {
                        if (watchOnOAD.getOadImgBlockCharOps() == Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST) {
                            watchOnOAD.enableChNotification(watchOnOAD.getOadImgBlockChar());
                        }
                        watchOnOAD.setOadImgBlockCharOps(Watch.iSet_gattStates.CHAR_NO_OPS);
                    } else if(watchOnOAD.getOadImgIdentifyCharOps() != Watch.iSet_gattStates.CHAR_NO_OPS &&
                            watchOnOAD.getOadImgIdentifyChar() != null) {
                        if (watchOnOAD.getOadImgIdentifyCharOps() == Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST) {
                            watchOnOAD.enableChNotification(watchOnOAD.getOadImgIdentifyChar());
                        }
                        if (watchOnOAD.getOadImgIdentifyCharOps() == Watch.iSet_gattStates.CHAR_READ_REQUEST) {
                        } else if (watchOnOAD.getOadImgIdentifyCharOps() == Watch.iSet_gattStates.CHAR_WRITE_REQUEST) {
                            // A 7-byte identify value: seikoVer (2 bytes), image id (1), image
                            // version (2), image length (2), each 16-bit value with its LO_UINT16
                            // part first.
                            byte[] imgIdty = new byte[7];
                            imgIdty[0] = Watch.LO_UINT16(oadImage.getSeikoVer());
                            imgIdty[1] = Watch.HI_UINT16(oadImage.getSeikoVer());
                            imgIdty[2] = (byte) oadImage.getOadImgId();
                            imgIdty[3] = Watch.LO_UINT16(oadImage.getImgVer());
                            imgIdty[4] = Watch.HI_UINT16(oadImage.getImgVer());
                            imgIdty[5] = Watch.LO_UINT16(oadImage.getImgLen());
                            imgIdty[6] = Watch.HI_UINT16(oadImage.getImgLen());
                            watchOnOAD.writeValue(watchOnOAD.getOadImgIdentifyChar(),imgIdty);
                            // The removal and the lazy restart below are both posted to the UI
                            // thread in this order, so the tick continues at 1000 ms.
                            invalidateTimer(conMgrTimer,TIMER_WHAT_CONNECTION_MGR);
                        }
                        watchOnOAD.setOadImgIdentifyCharOps(Watch.iSet_gattStates.CHAR_NO_OPS);
                        watchActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                    initConnMgrTimer(TIMER_DELAY_LAZY_CONNECTION_MGR);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs once, 35 s after initOAD. Nulling both handlers means later invalidateTimer calls on
     * them do nothing, and initConnMgrTimer must be called again to resume ticking.
     */
    public void oadScanningTimeout() {
        stopWatchDiscovery();
        if (conMgrTimer != null) {
            conMgrTimer.removeMessages(TIMER_WHAT_CONNECTION_MGR);
            conMgrTimer = null;
        }
        if (scanningTimer != null)
        {
            scanningTimer.removeMessages(TIMER_WHAT_SCANNING);
            scanningTimer = null;
        }
    }

    /**
     * Counter and partner both map to iSetCounterSvcUUID, so the list may hold that UUID twice. An
     * empty list starts no scan, and the scan service is created on first use.
     */
    public void startWatchDiscovery (List<Watch.iSet_peerModes> modes)
    {
        List<String> svcArray = new ArrayList<String>();
        for(Watch.iSet_peerModes mode : modes){
            if (mode == Watch.iSet_peerModes.MODE_COUNTER)
                svcArray.add(Watch.iSetCounterSvcUUID);
            else if (mode == Watch.iSet_peerModes.MODE_PARTNER)
                svcArray.add(Watch.iSetCounterSvcUUID);
            else if (mode == Watch.iSet_peerModes.MODE_OAD)
                svcArray.add(Watch.iSetOADSvcUUID);
        }
        if (svcArray.size() > 0) {
            if (bleService == null)
                bleService = new BLEScanService(this);
            bleService.startScanWithServices(svcArray);
        }
    }

    public void stopWatchDiscovery() {
        if (bleService != null)
            bleService.stopScan();
    }
    //#endregion

    //#region Private methods
    private void initConnMgrTimer( final long millis){
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replacing the handler removes only messages on the old one; the new handler
                // reposts itself before every tick, so the cycle runs until its messages are
                // removed, and a tick that replaces or stops the timer also drops that repost.
                conMgrDelay = (int)millis;
                if(conMgrTimer != null){
                    conMgrTimer.removeMessages(TIMER_WHAT_CONNECTION_MGR);
                }
                conMgrTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        conMgrTimer.sendMessageDelayed(conMgrTimer.obtainMessage(TIMER_WHAT_CONNECTION_MGR), millis);
                        oadMgrTick();
                    }
                };
                conMgrTimer.sendMessageDelayed(conMgrTimer.obtainMessage(TIMER_WHAT_CONNECTION_MGR), millis);
            }
        });
    }

    /**
     * One-shot: after TIMER_DELAY_SCANNING, oadScanningTimeout stops the scan and the tick.
     */
    private void initScanningTimer(){
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(scanningTimer != null) {
                    scanningTimer.removeMessages(TIMER_WHAT_SCANNING);
                }

                scanningTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        oadScanningTimeout();
                    }
                };
                scanningTimer.sendMessageDelayed(scanningTimer.obtainMessage(TIMER_WHAT_SCANNING), TIMER_DELAY_SCANNING);
            }
        });
    }

    /**
     * Repeating: each tick releases one permit, so block sending keeps going even when
     * block-request notifications stall.
     */
    private void initTxfTimer( final long  delayInMs){
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(txfTimer != null){
                    txfTimer.removeMessages(TIMER_WHAT_TXF);
                }
                txfTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        unwedgerTick();
                        txfTimer.sendMessageDelayed(txfTimer.obtainMessage(TIMER_WHAT_TXF), delayInMs);
                    }
                };
                txfTimer.sendMessageDelayed(txfTimer.obtainMessage(TIMER_WHAT_TXF), delayInMs);
            }
        });
    }

    private void initDisconnectionTimer(final long  delayInMs){
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(disconnectionTimer != null){
                    disconnectionTimer.removeMessages(TIMER_WHAT_DISCO);
                }
                disconnectionTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        disconnectionTick();
                    }
                };
                disconnectionTimer.sendMessageDelayed(disconnectionTimer.obtainMessage(TIMER_WHAT_DISCO), delayInMs);
            }
        });
    }

    /**
     * One-shot: after 1 s it calls oadCancelerTick, which stops the OAD and notifies the delegate.
     */
    private void initTerminatorTimer() {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(terminatorTimer != null){
                    terminatorTimer.removeMessages(TIMER_WHAT_TERM);
                }
                terminatorTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        oadCancelerTick();
                    }
                };
                terminatorTimer.sendMessageDelayed(terminatorTimer.obtainMessage(TIMER_WHAT_TERM), TIMER_DELAY_TERM);
            }
        });
    }

    /**
     * Removes messages from the handler passed at call time; if the field is replaced before the
     * UI thread runs this, the new handler keeps its messages. A null handler is ignored.
     */
    private void invalidateTimer(final Handler timerToInvalidate,
                                 final int what){
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(timerToInvalidate != null){
                    timerToInvalidate.removeMessages(what);
                }
            }
        });
    }

    @Override
    public void onScanFinished() {
    }

    @Override
    public void onDeviceScanned(final String address, final String name, final List<UUID> uuids, final int rssi){
          // isPeripheralAWatch returns null for devices that are not watches, which are ignored.
          Watch newWatch = Watch.isPeripheralAWatch(address, name, uuids, this, null);
          if (newWatch != null ) {
              // For the same address, a disconnected watch is marked DISCOVERED again so the tick
              // reconnects it; any other watch replaces watchOnOAD. Either way, scanning stops at
              // the first watch found.
              if ((watchOnOAD != null)&&( watchOnOAD.getAddress().compareTo(address) == 0)) {
                  if (Watch.iSet_gapStates.GAP_STATE_DISCONNECTED ==  watchOnOAD.getGapState())
                       watchOnOAD.setGapState(Watch.iSet_gapStates.GAP_STATE_DISCOVERED);
                  stopWatchDiscovery();
              }
              else  {
                  watchOnOAD = newWatch;
                  newWatch.setRssi(rssi);
                  newWatch.setGapState(Watch.iSet_gapStates.GAP_STATE_DISCOVERED);
                  stopWatchDiscovery();
              }
          }
    }

    //#region ibleconnection listener
    @Override
    public void onDeviceConnected(Watch watch) {
        Log.d(TAG, "watch connected");
        if (watchOnOAD != null && watch == watchOnOAD) {
            // First-connection setup runs once per match; a reconnect of a watch already in match
            // skips it and only restores the connection state.
            if (!(watch.isInMatch())) {
                watch.firstConnectInit();
                watchOnOAD.setInMatch(true);
                // Service discovery is started after the match flag is set, so a reconnect during
                // discovery takes the reconnectInit path.
                watch.discoverServices();
                if ((Watch.iSet_peerModes.MODE_COUNTER == watchOnOAD.getPeerMode()) ||
                        (Watch.iSet_peerModes.MODE_PARTNER == watchOnOAD.getPeerMode())) {
                    watchOnOAD.updateGameSetupStatus();
                    // Raising this flag starts the counter and partner setup chain in oadMgrTick.
                    watchOnOAD.setSmartphoneNameCharNeedsUpdate(true);
                }
            } else {
                watch.reconnectInit();
            }
        }
    }

    @Override
    public void onDeviceDisconnected(Watch watch) {
        Log.d(TAG, "watch disconnected");
        if ((watchOnOAD == watch)) {
            watchOnOAD.setGapState(Watch.iSet_gapStates.GAP_STATE_DISCONNECTED);
            invalidateTimer(scanningTimer,TIMER_WHAT_SCANNING);
            invalidateTimer(txfTimer,TIMER_WHAT_TXF);
            if (Watch.iSet_oadStatus.OAD_NEEDS_UPDATE == oadStatus) {
                startOADDiscovery();
            } else {
                invalidateTimer(conMgrTimer, TIMER_WHAT_CONNECTION_MGR);
                oadDlgt.oadTransferTerminatedEvt(Watch.iSet_oadStatus.OAD_UPGRADE_FAILURE);
                watchOnOAD.setGapState(Watch.iSet_gapStates.GAP_STATE_DISCONNECTED);
                initTerminatorTimer();
            }
        }
    }

    /**
     * Completing a mailbox notification enable allows the version request, and completing an
     * identify enable queues the block-notification enable. The running operation is always
     * cleared, which lets oadMgrTick take its next step.
     */
    @Override
    public void onGattOperationCompletion(Watch watch,BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.equals(watch.getMailboxChar())) {
            if (Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST == watch.getRunningGattOp())
                    watchOnOAD.setCheckSWVersion(true);
        } else if (characteristic.equals(watch.getOadImgIdentifyChar())) {
            if (Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST == watch.getRunningGattOp())
                    watchOnOAD.setOadImgBlockCharOps(Watch.iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST);
        }
        watch.setRunningGattOp(Watch.iSet_gattStates.CHAR_NO_OPS);
    }

    @Override
    public void onDescriptorDiscovered(Watch watch)  {
    }

    @Override
    public void onCharacteristicWrite(Watch watch, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.equals(watch.getOadImgBlockChar())) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
            }
        }
        // Writes go through the same completion handling as reads and notifications.
        onGattOperationCompletion(watch, characteristic, status);
    }

    @Override
    public void onCharacteristicUpdated(Watch watch, BluetoothGattCharacteristic characteristic, int status) {
        // Completion handling runs for every watch, before the check that the watch is watchOnOAD.
        this.onGattOperationCompletion( watch, characteristic, status);
        if ((watch == watchOnOAD)) {
            //*********************************************************************************//
            //                           COUNTER or PARTNER mode notifications                 //
            //*********************************************************************************//
            if (characteristic.getUuid().toString().equals(Watch.iSetMatchSetupUUID)) {
            } else if (characteristic.getUuid().toString().equals(Watch.iSetEventMailboxUUID)) {
                // Mailbox reply layout: byte 0 is the event, bytes 1-2 are seikoVer, 3-4 are image
                // A's version and 5-6 image B's.
                byte[] buff = characteristic.getValue();
                byte mailEvent = buff[0];
                if (mailEvent == Watch.iSet_mailboxEvents.MAILBOX_REQUEST_SW_VERSION.value()) {
                    short seikoVer = Watch.BUILD_UINT16(buff[1], buff[2]);
                    short swVerImgA = Watch.BUILD_UINT16(buff[3], buff[4]);
                    short swVerImgB = Watch.BUILD_UINT16(buff[5], buff[6]);
                    OADImage oadImg = fwDictionary.findFirmwareCompatibleEntry(seikoVer);
                    stopWatchDiscovery();
                    // An update is offered only when a compatible entry exists and image B's
                    // version is lower. For example, swVerImgB 3 against imgVer 5 reports true.
                    if ((oadImg != null) && (swVerImgB < oadImg.imgVer)) {
                        String oadDirectoryPath = oadImg.getFwFileName();
                        oadImage = new OADImage(mContext, oadDirectoryPath);
                        oadImage.oadVer = swVerImgA;
                        oadImage.seikoVer = seikoVer;
                        oadImage = oadImg;
                        oadDlgt.oadDeviceConnectionEvt(true,seikoVer, swVerImgA, swVerImgB);

                    } else {
                         oadDlgt.oadDeviceConnectionEvt(false, seikoVer, swVerImgA, swVerImgB);
                    }
                }
            } else if (characteristic.getUuid().toString().equals(Watch.iSetScoreUpdateUUID)) {
            } else if (characteristic.getUuid().toString().equals(Watch.iSetMatchStatsUUID)) {
            }
             if (characteristic.getUuid().toString().equals(Watch.iSetOadMsgBoxUUID)) {
                 // The first byte of the message-box value becomes the status; the watch is
                 // disconnected and the delegate gets that status.
                 oadStatus = Watch.iSet_oadStatus.withCode(characteristic.getValue()[0]);
                 watchOnOAD.disconnect();
                 oadDlgt.oadTransferTerminatedEvt(oadStatus);
            }else if (characteristic.getUuid().toString().equals(Watch.iSetOadImgIdentifyUUID)) {
                 // The watch's identify notification is parsed to get its seikoVer, which selects
                 // the firmware. With no compatible firmware the watch is disconnected and dropped.
                 OADImage imgInfo = new OADImage(characteristic.getValue(),null);
                 OADImage oadImg = fwDictionary.findFirmwareCompatibleEntry(imgInfo.seikoVer);
                 if (oadImg != null) {
                    String oadDirectoryPath = oadImg.getFwFileName();
                    oadImage = new OADImage(mContext, oadDirectoryPath);
                    oadImage.seikoVer = imgInfo.seikoVer;
                    // Queues the identify write, which the next tick sends as the 7-byte image
                    // identity.
                    watchOnOAD.setOadImgIdentifyCharOps(Watch.iSet_gattStates.CHAR_WRITE_REQUEST);
                } else if (watchOnOAD != null) {
                     watchOnOAD.disconnect();
                     watchOnOAD = null;
                 }
             } else if (characteristic.getUuid().toString().equals(Watch.iSetOadImgBlockUUID)) {
                byte[] buff = characteristic.getValue();
                if (oadImage != null )
                {
                    synchronized (oadImage.iBlockLocker) {
                        // The first two bytes form the requested block index, masked to 0..65535;
                        // the byte offset is index times OAD_BLOCK_SIZE. For example, index 16
                        // gives 16*OAD_BLOCK_SIZE.
                        oadImage.setIBlock(Watch.BUILD_UINT16(buff[0], buff[1]) & 0xFFFF);
                        oadImage.setIByte(oadImage.getIBlock() * OADImage.OAD_BLOCK_SIZE);
                    }
                    Log.d(TAG,"OAD Img Block number " +  String.format("%04X ", oadImage.getIBlock()) + " requested  !");
                    // The first request starts the transfer thread at maximum priority along with
                    // the 12 ms unwedger.
                    if (txfThread == null) {
                        txfThread = new Thread(txfRunnable);
                        txfThread.setPriority(Thread.MAX_PRIORITY);
                        txfThread.start();
                        initTxfTimer(TIMER_DELAY_TXF);
                    }
                    // One permit per request, so each request lets one block be sent from the
                    // index just set.
                    this.oadPktTxfable.release();
                }
            }
        }
    }

    /**
     * Called every TIMER_DELAY_TXF ms by the txf timer; each call adds one permit.
     */
    private void unwedgerTick ()
    {
        oadPktTxfable.release();
    }

    private void disconnectionTick()
    {
    }

}
