/*
 * Pairs and keeps up Bluetooth LE links to watches in two roles, a counter and a partner. A
 * pairing scan filtered by one role's service collects candidates through onDeviceScanned. A
 * repeating UI-thread Handler tick connects those candidates, keeps the strongest connected one as
 * counter or partner, and after a few stable ticks marks it as in the match. The same tick then
 * services connectedWatches: it reconnects dropped links and issues queued GATT writes or
 * notification requests in a fixed priority order, driven by flags that the BLE callbacks and
 * public methods set on each Watch. Score notifications from the counter are relayed to the
 * partner, and match statistics are gathered from three 19-byte notification chunks. start() must
 * run before discovery or stop(), since it creates the scan service they use.
 */
package com.dravaVan.application;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dravaVan.application.Watch.iSet_gapStates;
import com.dravaVan.application.Watch.iSet_gattStates;
import com.dravaVan.application.Watch.iSet_mailboxEvents;
import com.dravaVan.application.Watch.iSet_managerStates;
import com.dravaVan.application.Watch.iSet_pairingStates;
import com.dravaVan.application.Watch.iSet_peerModes;
import com.dravaVan.application.ble.BLEScanService;
import com.dravaVan.application.ble.IConnectionListener;
import com.dravaVan.application.ble.IScanListener;
import com.dravaVan.application.delegates.IConnectionDelegate;
import com.dravaVan.application.delegates.IMatchStatsDelegate;
import com.dravaVan.application.delegates.IScoreUpdateDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scan results from BLEScanService and connection and GATT events from each Watch through
 * the two listener interfaces, and reports results to the UI through the three delegates.
 */
public class CompanionManager implements IScanListener, IConnectionListener {

    private final static String TAG = Watch.class.getName();

    /**
     * Candidates seen during a pairing scan and not yet connected; both lists are replaced with
     * new instances rather than cleared, so a loop over an old reference is not disturbed.
     */
    private List<Watch> discoveredWatches = new ArrayList<Watch>();
    /**
     * Watches with a link that timerTick reconnects and services; only discardWeakWatches,
     * abortWatchDiscovery and removePeersInMode take watches out of it.
     */
    private List<Watch> connectedWatches = new ArrayList<Watch>();
    private Context context;
    /**
     * The chosen watch for each role, assigned in discardWeakWatches and set back to null by
     * removePeersInMode or abortWatchDiscovery.
     */
    private Watch counter;
    private Watch partner;
    private Match match;
    /**
     * While IDLE, startPeerDiscovery does nothing and timerTick skips all work; only start()
     * leaves IDLE.
     */
    private iSet_managerStates mgrState = iSet_managerStates.IDLE;
    /**
     * pairingState is the live phase and is moved on by timeouts, while requestedPairingState
     * keeps the role the last discovery asked for, so SerializePairingStatus can still check it
     * after the scan ends.
     */
    private iSet_pairingStates pairingState;
    private iSet_pairingStates requestedPairingState;

    private BLEScanService bleScanService;

    /**
     * Repeating tick that drives timerTick: every 80 ms while pairing, every 500 ms once a scan
     * has ended. conMgrDelay keeps the current period, so callbacks that re-arm the tick do not
     * change its rate.
     */
    private Handler conMgrTimer;
    private final int TIMER_WHAT = 2;
    private final int TIMER_DELAY = 80;
    private final int TIMER_DELAY_2 = 500;
    private int conMgrDelay = TIMER_DELAY;

    /**
     * One-shot deadline: 20 s for a whole pairing scan, then 5 s once the connection-parameter
     * request has been sent.
     */
    private Handler scanningTimer;
    private final int SCANNING_WHAT = 3;
    private final int SCANNING_DELAY = 20000;
    private final int SCANNING_DELAY_2 = 5000;

    /**
     * Countdown of stable ticks before a pairing is accepted; see timerTick for how it is spent.
     */
    private int discoveryStabilizedCounter;
    private final int DISCO_WHAT = 11;
    private final int DISCO_DELAY = 360000;
    private Handler disconnectionTimer;

    private Handler matchSetupTimer;
    private final int MATCH_SETUP_WHAT = 9;
    /**
     * Retry period in ms of the match-setup timer, which repeats until matchSetupRequestTimeout
     * sees the setup both read and written.
     */
    private final int MATCH_SETUP_DELAY = 900;

    /**
     * Raw bytes of the latest counter score notification, written unchanged to the partner.
     */
    private byte[] lastScoreUpdate;
    /**
     * 57-byte buffer filled from three 19-byte statistics chunks.
     */
    private byte[] lastMatchStatistic;
    private String accountName;

    public Watch getCounter() { return counter; }
    public Watch getPartner() { return partner; }
    public Match getMatch() { return match; }
    public byte[] getLastScoreUpdate() { return lastScoreUpdate; }
    public byte[] getLastMatchStatistic() { return lastMatchStatistic; }
    /**
     * Static, so the activity of the most recently built manager is used; every timer is created
     * inside its runOnUiThread so that each Handler is tied to the main looper.
     */
    private static MainActivity watchActivity;

    // Interface delegates
    private IConnectionDelegate connectionDlgt;
    /**
     * The three delegates are cast from the constructor's context and may be replaced by the
     * setters below.
     */
    private IScoreUpdateDelegate scoreUpdateDlgt;
    private IMatchStatsDelegate matchStatsDlgt;

    /**
     * The context must implement all three delegate interfaces, or a cast here throws
     * ClassCastException.
     */
    public CompanionManager(Context cont, MainActivity activity) {
        context = cont;
        connectionDlgt = (IConnectionDelegate)cont;
        scoreUpdateDlgt = (IScoreUpdateDelegate)cont;
        matchStatsDlgt = (IMatchStatsDelegate)cont;
        watchActivity = activity;

        discoveredWatches = new ArrayList<Watch>();
        connectedWatches = new ArrayList<Watch>();
        Watch.InitWatchSemaphore();
    }

    /**
     * Creates the scan service and resets the state to INITIALIZED and FRESH with a new Match;
     * stop() and every scan call need the service created here.
     */
    public void start() {
        bleScanService = new BLEScanService(this);
        mgrState = iSet_managerStates.INITIALIZED;
        pairingState = iSet_pairingStates.FRESH;
        match = new Match();
        discoveredWatches = new ArrayList<Watch>();
        connectedWatches = new ArrayList<Watch>();
    }

    /**
     * The timer removals are posted to the UI thread and use the Handlers held at call time. Every
     * watch in the counter or partner role is disconnected, unless already DISCONNECTED, and
     * dropped, and both role fields end up null.
     */
    public void stop() {
        invalidateTimer(conMgrTimer, TIMER_WHAT);
        invalidateTimer(scanningTimer, SCANNING_WHAT);
        invalidateTimer(matchSetupTimer, MATCH_SETUP_WHAT);
        invalidateTimer(disconnectionTimer, DISCO_WHAT);
        bleScanService.stopScan();
        discoveredWatches = new ArrayList<Watch>();
        removePeersInMode(iSet_peerModes.MODE_COUNTER);
        removePeersInMode(iSet_peerModes.MODE_PARTNER);
        mgrState = iSet_managerStates.INITIALIZED;
        pairingState = iSet_pairingStates.FRESH;
        match = new Match();
        connectedWatches = new ArrayList<Watch>();
    }

    /**
     * Same teardown as stop(), but leaves the manager in GAME_TERMINATED rather than INITIALIZED.
     */
    public void clear() {
        stop();
        mgrState = iSet_managerStates.GAME_TERMINATED;
    }

    /**
     * Scans only for the service of a role whose chosen watch is DISCONNECTED; when neither role
     * qualifies, no scan starts but the tick is still armed at 80 ms. Outside a pairing scan, a
     * scan result for a known counter or partner address marks that watch DISCOVERED.
     */
    public void startLostWatchesDiscovery() {
        List<String> svcArray = new ArrayList<String>();

        if(counter != null && counter.getGapState() == iSet_gapStates.GAP_STATE_DISCONNECTED) {
            svcArray.add(Watch.iSetCounterSvcUUID);
        }

        if(partner != null && partner.getGapState() == iSet_gapStates.GAP_STATE_DISCONNECTED) {
            svcArray.add(Watch.iSetPartnerSvcUUID);
        }

        if(svcArray.size() != 0) {
            bleScanService.startScanWithServices(svcArray);
        }
        initConnMgrTimer(TIMER_DELAY);
    }

    /**
     * Ignored before start(). Any earlier candidates are discarded; a mode other than counter or
     * partner starts no scan and leaves pairingState as it was, but still arms both timers.
     */
    public void startPeerDiscovery(iSet_peerModes peerMode, String accountName) {
        this.accountName = accountName;
        if(mgrState != iSet_managerStates.IDLE) {
            discoveredWatches = new ArrayList<Watch>();
            List<String> filters = new ArrayList<String>();

            if(peerMode == iSet_peerModes.MODE_COUNTER) {
                filters.add(Watch.iSetCounterSvcUUID);
                bleScanService.startScanWithServices(filters);
                pairingState = requestedPairingState = iSet_pairingStates.SCANNING_FOR_COUNTER;
            }
            else if(peerMode == iSet_peerModes.MODE_PARTNER) {
                filters.add(Watch.iSetPartnerSvcUUID);
                bleScanService.startScanWithServices(filters);
                pairingState = requestedPairingState = iSet_pairingStates.SCANNING_FOR_PARTNER;
            }
            // Starts at 4, and an unstable tick in timerTick resets it to 2.
            discoveryStabilizedCounter = 4;
            initConnMgrTimer(TIMER_DELAY);
            initScanningTimer(SCANNING_DELAY);
        }
    }

    /**
     * One-byte mailbox request sent only to a connected counter; when the counter later answers
     * with MAILBOX_STATISTICS_READY, onCharacteristicUpdated flags the statistics fetch.
     */
    public void pollStats() {
        byte mail[] = {(byte)iSet_mailboxEvents.MAILBOX_STATISTICS_REQUEST.value()  };

        if(counter != null && counter.getGapState() == iSet_gapStates.GAP_STATE_CONNECTED) {
            counter.writeValue(counter.getMailboxChar(), mail);
        }
    }

    /**
     * Reports true only when the watch of the last requested role exists and is in the match, for
     * example "javascript:watchPairingEvent({"status":true})".
     */
    public String SerializePairingStatus() {
        boolean status = false;

        if(requestedPairingState == iSet_pairingStates.SCANNING_FOR_COUNTER &&
                counter != null && counter.isInMatch()) {
            status = true;
        }
        else if(requestedPairingState == iSet_pairingStates.SCANNING_FOR_PARTNER &&
                partner != null && partner.isInMatch()) {
            status = true;
        }

        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put("status", status);
        } catch (JSONException e) {}

        String pairingEvt = "javascript:watchPairingEvent(" + cmdJson.toString() + ")";

        return pairingEvt;
    }

    /**
     * Only queues operations: the match-setup write to both watches and the score-notification
     * enable on the counter. timerTick issues them on later ticks.
     */
    public void GameStarted() {
        if(counter != null) {
            counter.setMatchSetupCharOps(iSet_gattStates.CHAR_WRITE_REQUEST);
            counter.setScoreUpdateCharOps(iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST);
        }
        if(partner != null) {
            partner.setMatchSetupCharOps(iSet_gattStates.CHAR_WRITE_REQUEST);
        }
    }

    /**
     * Only re-evaluates the counter watchdog.
     */
    public void GameOver() {
        activityWTD();
    }

    /**
     * Runs on the UI thread so the no-argument Handler binds to the main looper. The old handler's
     * pending tick is removed, and the new handler re-posts itself after each tick, so ticks
     * repeat every millis until the message is removed. Calling this again, as every GATT
     * completion does, restarts the countdown.
     */
    private void initConnMgrTimer(final long millis) {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conMgrDelay = (int)millis;
                if (conMgrTimer != null) {
                    conMgrTimer.removeMessages(TIMER_WHAT);
                }
                conMgrTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        timerTick();
                        conMgrTimer.sendMessageDelayed(conMgrTimer.obtainMessage(TIMER_WHAT), millis);
                    }
                };
                conMgrTimer.sendMessageDelayed(conMgrTimer.obtainMessage(TIMER_WHAT), millis);
            }
        });
    }

    /**
     * One-shot: calling it again before it fires removes the pending message and moves the
     * deadline out by millis.
     */
    private void initScanningTimer(final long millis) {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanningTimer != null) {
                    scanningTimer.removeMessages(SCANNING_WHAT);
                }
                scanningTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        scanningTimeout();
                    }
                };
                scanningTimer.sendMessageDelayed(scanningTimer.obtainMessage(SCANNING_WHAT), millis);
            }
        });
    }

    /**
     * One-shot timer that calls disconnectionTick after DISCO_DELAY; it is armed and cleared only
     * by activityWTD.
     */
    private void initDisconnectionTimer() {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (disconnectionTimer != null) {
                    disconnectionTimer.removeMessages(DISCO_WHAT);
                }
                disconnectionTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        disconnectionTick();
                    }
                };
                disconnectionTimer.sendMessageDelayed(disconnectionTimer.obtainMessage(DISCO_WHAT), DISCO_DELAY);
            }
        });
    }

    /**
     * The Handler is captured when this is called, so callers that set the field to null right
     * afterwards still cancel the old one; the removal itself runs on the UI thread.
     */
    private void invalidateTimer(final Handler timerToInvalidate, final int what) {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timerToInvalidate != null) {
                    timerToInvalidate.removeMessages(what);
                }
            }
        });
    }

    /**
     * Repeating like the connection tick, but the handler re-posts before calling
     * matchSetupRequestTimeout, so that method can cancel the next run.
     */
    private void initMatchSetupTimer() {
        watchActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (matchSetupTimer != null) {
                    matchSetupTimer.removeMessages(MATCH_SETUP_WHAT);
                }
                matchSetupTimer = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        matchSetupTimer.sendMessageDelayed(matchSetupTimer.obtainMessage(MATCH_SETUP_WHAT), MATCH_SETUP_DELAY);
                        matchSetupRequestTimeout();
                    }
                };
                matchSetupTimer.sendMessageDelayed(matchSetupTimer.obtainMessage(MATCH_SETUP_WHAT), MATCH_SETUP_DELAY);
            }
        });
    }

    /**
     * Re-queues work the tick has not finished: on the counter, notifications until the match
     * setup has been received, then the write once a failed write flagged a retry; on the partner,
     * only the retried write.
     */
    private void matchSetupRequestTimeout() {
        if(counter != null) {
            if(counter.matchSetupRetrieved == false) {
                counter.setMatchSetupCharOps(iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST);
            }
            else if(counter.matchSetupRetryInject == true) {
                counter.setMatchSetupCharOps(iSet_gattStates.CHAR_WRITE_REQUEST);
            }
        }
        if(partner != null) {
            if(partner.matchSetupRetryInject == true) {
                partner.setMatchSetupCharOps(iSet_gattStates.CHAR_WRITE_REQUEST);
            }
        }
        // The handler re-arms itself before calling this, so the removal here, which runs at once
        // on the UI thread, also drops that next message and the timer stops.
        if(((counter == null) || (counter.matchSetupRetrieved == true && counter.matchSetupInjected == true)) &&
                ((partner == null) || (partner.matchSetupInjected == true))) {
            // Stops the retries once the counter, if any, has both received and been written its
            // setup, and the partner, if any, has been written.
            invalidateTimer(matchSetupTimer, MATCH_SETUP_WHAT);
        }
    }

    /**
     * Ends pairing whether it completed or ran out of time. The tick and the scan stop; success
     * means the counter, or else the partner, is in the match. If either role has a watch, the
     * tick restarts at 500 ms so its link keeps being serviced.
     */
    private void scanningTimeout() {
        pairingState = iSet_pairingStates.SCANNING_TERMINATED;
        invalidateTimer(scanningTimer, SCANNING_WHAT);
        invalidateTimer(conMgrTimer, TIMER_WHAT);
        conMgrTimer = null;
        scanningTimer = null;
        bleScanService.stopScan();
        Watch watch = null;
        boolean setupSuccessful = false;

        if(counter != null && counter.isInMatch()) {
            watch = counter;
        }
        else if(partner != null && partner.isInMatch()) {
            watch = partner;
        }
        setupSuccessful = watch != null;

        if(counter != null || partner != null) {
            initConnMgrTimer(TIMER_DELAY_2);
        }
        connectionDlgt.watchPairingEvt(setupSuccessful);
    }

    /**
     * First handles the pairing scan, then services every connected watch. Each return below ends
     * the whole tick, so later watches in the list wait for a following tick.
     */
    private void timerTick() {
        if(mgrState!= iSet_managerStates.IDLE) {
            if(pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER ||
                    pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER) {
                // Blacklisted candidates are skipped, so a watch dropped by discardWeakWatches is
                // not reconnected during this scan.
                for(Watch watch : discoveredWatches) {
                    if(!watch.isBlackListed() && watch.getGapState() == iSet_gapStates.GAP_STATE_DISCOVERED && watch.getAddress() != null) {
                        watch.connect(context);
                        watch.setGapState(iSet_gapStates.GAP_STATE_CONNECTING);
                    }
                }
                // Keeps only the strongest connected candidate of the scanned role and sets
                // counter or partner from it.
                discardWeakWatches();
                // Any candidate with RSSI 0 resets the countdown to 2.
                if(!isDiscoveryStable()) {
                    discoveryStabilizedCounter = 2;
                }
                else {
                    if (connectedWatchCount(pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER ? iSet_peerModes.MODE_COUNTER : iSet_peerModes.MODE_PARTNER) != 0) {
                        // Post-decrement: from 4, pairing completes on the fifth qualifying tick,
                        // about 400 ms at the 80 ms period; after a reset to 2, it takes three
                        // ticks.
                        if (discoveryStabilizedCounter-- == 0) {
                            bleScanService.stopScan();
                            discoveredWatches = new ArrayList<Watch>();
                            Watch pairedWatch;
                            if (pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER && counter != null) {
                                pairedWatch = counter;
                            } else if (pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER && partner != null) {
                                pairedWatch = partner;
                            } else {
                                // A connected watch of the role exists but the role field is
                                // unset, so the scan ends as if it had timed out.
                                pairingState = iSet_pairingStates.SCANNING_TERMINATED;
                                scanningTimeout();
                                return;
                            }

                            // Pairing is accepted: the watch joins the match and gets its phone
                            // name and connection setup queued. A counter also waits for its match
                            // setup and starts the retry timer that requests it.
                            pairingState = iSet_pairingStates.SCANNING_TERMINATING;
                            pairedWatch.setInMatch(true);
                            pairedWatch.updateGameSetupStatus();
                            pairedWatch.setSmartphoneNameCharNeedsUpdate(true);
                            pairedWatch.setConnectionSetupCharNeedsUpdate(true);

                            if (pairedWatch.getPeerMode() == iSet_peerModes.MODE_COUNTER) {
                                pairedWatch.setMatchSetupPending(true);
                                initMatchSetupTimer();
                            }
                        }
                    }
                }
            }
            // Maintenance pass: DISCONNECTED watches are reconnected, and a CONNECTED one is given
            // queued work in this order: phone name, connection setup, mailbox notifications,
            // connection parameters, match setup, score, peer name, statistics, software version.
            for(Watch watch : connectedWatches) {
                if(watch.getGapState() == iSet_gapStates.GAP_STATE_DISCONNECTED) {
                    watch.connect(context);
                    watch.setGapState(iSet_gapStates.GAP_STATE_CONNECTING);
                }
                else if(watch.getGapState() == iSet_gapStates.GAP_STATE_CONNECTED) {
                    // Only one GATT operation is issued per tick
                    if(iSet_gattStates.CHAR_NO_OPS != watch.getRunningGattOp()) {
                        return;
                    }
                    if(watch.isSmartphoneNameCharNeedsUpdate() &&
                            watch.getSmartphoneNameChar() != null) {
                        // With account "player" this writes "player-APP"; a null accountName gives
                        // "null-APP".
                        String smartphoneName = accountName + "-APP";
                        if(watch.writeValue(watch.getSmartphoneNameChar(), smartphoneName.getBytes()) == true) {
                            watch.setSmartphoneNameCharNeedsUpdate(false);
                        }
                        return;
                    }
                    if(watch.isConnectionSetupCharNeedsUpdate() &&
                            watch.getConnectionSetupChar() != null) {
                        // A successful connection-setup write then queues the connection-parameter
                        // request for a later tick.
                        if(watch.writeValue(watch.getConnectionSetupChar(), new byte[] { watch.getConnectionSetup() }) == true) {
                            watch.setConnectionSetupCharNeedsUpdate(false);
                            watch.setGapConnParamsNeedsUpdt(true);
                        }
                        return;
                    }
                    if(watch.getMailboxChar() != null &&
                            iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST == watch.getMailboxGattOp()) {
                        watch.enableChNotification(watch.getMailboxChar());
                        watch.setMailboxGattOp(iSet_gattStates.CHAR_NO_OPS);
                    }
                    if(watch.isGapConnParamsNeedsUpdt()) {
                        byte cmd = (byte)iSet_mailboxEvents.MAILBOX_UPDATE_CONNECTION_PARAMS_EVT.value();
                        if(watch.writeValue(watch.getMailboxChar(), new byte[] { cmd } ) == true) {
                            watch.setGapConnParamsNeedsUpdt(false);
                            // After the parameter request, the scan deadline is cut to 5 s; when
                            // it fires, scanningTimeout ends pairing and reports the result.
                            initScanningTimer(SCANNING_DELAY_2);
                        }
                        return;
                    }
                    if(watch.getMatchSetupCharOps() != iSet_gattStates.CHAR_NO_OPS && watch.getMatchSetupChar() != null) {
                        // If the enable or write call returns false, the op stays queued and the
                        // tick falls through to the next steps; it is tried again on a later tick.
                        if(watch.getMatchSetupCharOps() == iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST && watch.enableChNotification(watch.getMatchSetupChar())) {
                            watch.setMatchSetupCharOps(iSet_gattStates.CHAR_NO_OPS);
                            return;
                        }
                        else if(watch.getMatchSetupCharOps() == iSet_gattStates.CHAR_WRITE_REQUEST && watch.writeValue(watch.getMatchSetupChar(), match.getMatchSetup())) {
                            watch.setMatchSetupCharOps(iSet_gattStates.CHAR_NO_OPS);
                            return;
                        }
                    }
                    // Notifications are enabled on the counter to receive scores; a write request
                    // is queued on the partner each time the counter reports a new score.
                    if(watch.getScoreUpdateCharOps() != iSet_gattStates.CHAR_NO_OPS) {
                        if(iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST ==  watch.getScoreUpdateCharOps()) {
                            if (watch.enableChNotification(watch.getScoreUpdateChar())) {
                                watch.setScoreUpdateCharOps(iSet_gattStates.CHAR_NO_OPS);
                                return;
                            }
                        }
                        else if(iSet_gattStates.CHAR_WRITE_REQUEST == watch.getScoreUpdateCharOps() &&
                                watch.writeValue(watch.getScoreUpdateChar(), lastScoreUpdate)) {
                            watch.setScoreUpdateCharOps(iSet_gattStates.CHAR_NO_OPS);
                            return;
                        }
                    }
                    // Each watch is told the other role's local name: a partner named "W2" makes
                    // the counter receive "W2-PARTNER". The name is "UNNAMED" if the other role
                    // has no watch.
                    if(watch.isPeerNameCharNeedsUpdate())	{
                        String peerName = "UNNAMED";
                        if (watch.getPeerMode() == iSet_peerModes.MODE_COUNTER) {
                            if (partner != null) {
                                peerName = partner.getLocalName() + "-PARTNER";
                            }
                        }
                        else if (watch.getPeerMode() == iSet_peerModes.MODE_PARTNER) {
                            if (counter != null) {
                                peerName = counter.getLocalName() + "-COUNTER";
                            }
                        }
                        if(watch.writeValue(watch.getPeerNameChar(), peerName.getBytes()) == true) {
                            watch.setPeerNameCharNeedsUpdate(false);
                        }
                        return;
                    }
                    // Waits for the three statistics chunks. It ends when none is missing,
                    // reporting the statistics, or when incrMatchStatCharWatchdog returns 0, in
                    // which case the fetch is flagged again.
                    if(watch.isMatchStatCharPending()  && watch == counter) {
                        boolean[] matchStatNotifPktStatus = watch.getMatchStatNotifPktStatus();
                        int count = 0;

                        // A null flag array while still pending gives up on this fetch and flags a
                        // new one.
                        if (matchStatNotifPktStatus != null) {
                            for (boolean received : matchStatNotifPktStatus) {
                                if (!received) {
                                    count++;
                                }
                            }
                            if (watch.incrMatchStatCharWatchdog() == 0 || count == 0) {
                                watch.setMatchStatCharPending(false);
                                watch.setMatchStatCharWatchdog(0);
                                if (count == 0) {
                                    matchStatsDlgt.matchStatisticsEvt();
                                } else {
                                    counter.setMatchStatCharNeedsUpdate(true);
                                }
                            }
                            return;
                        }
                        counter.setMatchStatCharNeedsUpdate(true);
                        watch.setMatchStatCharPending(false);
                        return;
                    }
                    // Starting a fetch clears the 57-byte buffer and the three chunk flags and
                    // sets the watchdog to 4; the chunks then arrive in onCharacteristicUpdated.
                    if(watch.isMatchStatCharNeedsUpdate() &&  watch == counter) {
                        if (watch.enableChNotification(watch.getMatchStatChar())) {
                            watch.setMatchStatCharPending(true);
                            watch.setMatchStatCharWatchdog(4);
                            lastMatchStatistic = new byte[57];
                            Arrays.fill(lastMatchStatistic, (byte) 0);
                            watch.setMatchStatNotifPktStatus(new boolean[] {false,false,false});
                            watch.setMatchStatCharNeedsUpdate(false);
                        }
                        return;
                    }
                    // Lowest priority: the software-version request is sent only when nothing
                    // above was due this tick.
                    if(watch.isCheckSWVersion() && watch.getMailboxChar() != null) {
                        byte mail[] = {(byte)iSet_mailboxEvents.MAILBOX_REQUEST_SW_VERSION.value()  };
                        if(watch.writeValue(watch.getMailboxChar(), mail) == true) {
                            watch.setCheckSWVersion(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears everything down before telling the delegate, so the delegate sees a stopped manager.
     */
    private void disconnectionTick() {
        stop();
        connectionDlgt.connectionMgrTimedOut();
    }

    /**
     * During a pairing scan, new candidates of the scanned role are collected with their RSSI.
     * Addresses already connected, watches CONNECTING, OAD-mode watches and null results are
     * ignored. Other results, including candidates already in the list, fall through and mark a
     * matching counter or partner DISCOVERED.
     */
    @Override
    public void onDeviceScanned(String address, String name, List<UUID> uuids, int rssi) {
        Watch newWatch;
        if(pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER ||
                pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER) {
            if(connectedWatchWithPeripheral(address, null) != null) {
                return;
            }
            newWatch = Watch.isPeripheralAWatch(address, name, uuids, this, discoveredWatches);
            if(newWatch == null || iSet_gapStates.GAP_STATE_CONNECTING == newWatch.getGapState() ) {
                return;
            }
            if(iSet_peerModes.MODE_OAD == newWatch.getPeerMode()) {
                return;
            }
            if((pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER &&
                    newWatch.getPeerMode() == iSet_peerModes.MODE_COUNTER) ||
                    (pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER &&
                            newWatch.getPeerMode() == iSet_peerModes.MODE_PARTNER)) {
                if(!discoveredWatches.contains(newWatch)) {
                    discoveredWatches.add(newWatch);
                    newWatch.setRssi(rssi);
                    return;
                }
            }
        }
        if ((counter != null) && address.equals(counter.getAddress())) {
            counter.setGapState(iSet_gapStates.GAP_STATE_DISCOVERED);
        }
        if ((partner != null) && address.equals(partner.getAddress())) {
            partner.setGapState(iSet_gapStates.GAP_STATE_DISCOVERED);
        }
    }

    @Override
    public void onScanFinished() {
        // not used
    }

    /**
     * Moves the watch from the candidate list to the connected list. A first connection
     * initializes it and discovers services, while a reconnect of a match watch re-inits it and,
     * for the counter, queues score notifications again. Only role watches are reported, and the
     * watchdog is re-checked for them.
     */
    @Override
    public void onDeviceConnected(Watch watch) {
        if(discoveredWatches.contains(watch) && watch.getGapState() == iSet_gapStates.GAP_STATE_CONNECTING) {
            discoveredWatches.remove(watch);
        }
        if(connectedWatches == null) {
            connectedWatches = new ArrayList<Watch>();
        }
        if(!connectedWatches.contains(watch)) {
            connectedWatches.add(watch);
        }
        if(!watch.isInMatch()) {
            watch.firstConnectInit();
            watch.discoverServices();
        }
        else {
            watch.reconnectInit();
            if(watch == counter) {
                watch.setScoreUpdateCharOps(iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST);
            }
        }
        if(counter == watch || partner == watch) {
            connectionDlgt.watchConnectionEvt(watch.getPeerMode(), watch.getGapState());
            activityWTD();
        }
    }

    /**
     * The watch stays in connectedWatches, so the restarted tick reconnects it on its next pass;
     * for a role watch, the watchdog may arm.
     */
    @Override
    public void onDeviceDisconnected(Watch watch) {
        watch.setGapState(iSet_gapStates.GAP_STATE_DISCONNECTED);
        if(connectedWatches.contains(watch)) {
            if(watch == counter || watch == partner) {
                connectionDlgt.watchConnectionEvt(watch.getPeerMode(), watch.getGapState());
                activityWTD();
            }
        }
        initConnMgrTimer(conMgrDelay);
    }

    @Override
    public void onDescriptorDiscovered(Watch watch) {
        // not used
    }

    /**
     * Clears the running op first, then handles the value by characteristic UUID.
     */
    @Override
    public void onCharacteristicUpdated(Watch watch, BluetoothGattCharacteristic ch, int status) {
        onGattOperationCompletion(watch, ch, status);
        // The first match-setup notification after a request ends the retrieval and stops the
        // retry timer; only the counter's value becomes the match setup.
        if(watch.isMatchSetupPending()  & ch.getUuid().toString().equals(Watch.iSetMatchSetupUUID)) {
            watch.setMatchSetupPending(false);
            watch.matchSetupRetrieved = true;
            watch.setMatchSetupCharOps(iSet_gattStates.CHAR_UPDATED);
            invalidateTimer(matchSetupTimer, MATCH_SETUP_WHAT);
            if (watch == counter) {
                match.setMatchSetup(ch.getValue());
                connectionDlgt.watchMatchSetupEvt();
            }
        }
        else if(ch.getUuid().toString().equals(Watch.iSetScoreUpdateUUID)) {
            // Scores from the partner are ignored; the counter's value is stored and queued as a
            // write to the partner.
            if (watch == counter) {
                lastScoreUpdate = ch.getValue();
                match.setScoreUpdate(new ScoreUpdate(ch.getValue()));
                if(partner != null) {
                    partner.setScoreUpdateCharOps(iSet_gattStates.CHAR_WRITE_REQUEST);
                }
                scoreUpdateDlgt.scoreUpdateEvt();
            }
        }
        else if(ch.getUuid().toString().equals(Watch.iSetEventMailboxUUID)) {
            // An empty mailbox value is ignored; only the statistics-ready event is acted on.
            byte[] mailValue = ch.getValue();
            if (mailValue == null || mailValue.length < 1) {
                return;
            }
            byte mailEvent = mailValue[0];
            if(mailEvent == iSet_mailboxEvents.MAILBOX_STATISTICS_READY.value()) {
                counter.setMatchStatCharNeedsUpdate(true);
            }
        } else if(ch.getUuid().toString().equals(Watch.iSetMatchStatsUUID)) {
            // Each notification carries one 19-byte chunk, indexed by its first byte
            byte[] value = ch.getValue();
            // A chunk is a 1-byte index plus 19 data bytes, so anything shorter than 20 is
            // dropped. Index 2 fills bytes 38 to 56 of the 57-byte buffer, while index 3 would
            // need bytes up to 75 and is rejected.
            if (value == null || value.length < 20 || lastMatchStatistic == null) {
                return;
            }
            byte cIdx = value[0];
            int startIndex = cIdx * 19;
            if (cIdx < 0 || startIndex + 19 > lastMatchStatistic.length) {
                return;
            }

            for(int i=0; i < 19; i++) {
                lastMatchStatistic[startIndex + i] = value[i+1];
            }

            // A missing flag array is replaced so that this chunk is still counted.
            boolean[] matchStatNotifPktStatus = watch.getMatchStatNotifPktStatus();
            if ((matchStatNotifPktStatus == null)) {
                matchStatNotifPktStatus = new boolean[] {false, false, false};
            }
            if (cIdx >= matchStatNotifPktStatus.length) {
                return;
            }

            matchStatNotifPktStatus[cIdx] = true;

            int count = 0;

            for (int i = 0; i < matchStatNotifPktStatus.length; i++) {
                if (matchStatNotifPktStatus[i]) count ++;
            }

            // All three chunks are in: the fetch ends, the flags are cleared to null and the
            // statistics are reported.
            if (count == 3) {
                watch.setMatchStatCharPending(false);
                watch.setMatchStatCharWatchdog(0);
                matchStatNotifPktStatus = null;
                matchStatsDlgt.matchStatisticsEvt();
            }

            watch.setMatchStatNotifPktStatus(matchStatNotifPktStatus);

        }
    }

    /**
     * Clears the running op through the common completion handler, then tracks whether the match
     * setup was written.
     */
    @Override
    public void onCharacteristicWrite(Watch watch, BluetoothGattCharacteristic ch, int status) {
        onGattOperationCompletion(watch, ch, status);

        // Status 0 is GATT success; any other status marks the match setup for another write and
        // starts the match-setup timer again, whose next tick queues it.
        if(ch.getUuid().toString().equals(Watch.iSetMatchSetupUUID)) {
            if(status == 0) {
                watch.matchSetupInjected = true;
            }
            else {
                watch.matchSetupRetryInject = true;
                initMatchSetupTimer();
            }
        }
    }

    /**
     * Clearing the running op releases the one-op-per-tick guard, and re-arming the tick makes the
     * next op wait a full period after this completion.
     */
    @Override
    public void onGattOperationCompletion(Watch watch, BluetoothGattCharacteristic ch, int status) {
        if(iSet_gattStates.CHAR_NO_OPS != watch.getRunningGattOp())	{
            watch.setRunningGattOp(iSet_gattStates.CHAR_NO_OPS);
        }
        initConnMgrTimer(conMgrDelay);
    }

    /**
     * With null uuids this is a plain address lookup in connectedWatches.
     */
    private Watch connectedWatchWithPeripheral(String address, List<UUID> uuids) {
        for(Watch watch : connectedWatches) {
            if(watch.getAddress().equals(address)) {
                if(uuids == null) {
                    return watch;
                }
                for(UUID uuid: uuids) {
                    // TO DO: CHECK WHETHER THE UUID MATCHES WITH ONE OF THE ALLOWED ONES
                    return watch;
                }
            }
        }
        return null;
    }

    /**
     * Among connected watches not in the match, only a CONNECTED watch of the scanned role with
     * the highest RSSI is kept; ties keep the first. The floor of -190 lets any real reading win.
     */
    private void discardWeakWatches() {
        int strongestRssi = -190;
        Watch strongestWatch = null;

        for(Watch watch : connectedWatches) {
            // Watches wil be disconnected based on their RSSI
            if(!watch.isInMatch()) {
                if(watch.getRssi() <= -155 && -30 <= watch.getRssi()) {
                    watch.setGapState(iSet_gapStates.GAP_STATE_DISCONNECTING);
                    watch.setBlackListed(true);
                    watch.disconnect();
                }
            }
        }

        for(Watch watch : connectedWatches) {
            if(!watch.isInMatch() && watch.getGapState() == iSet_gapStates.GAP_STATE_CONNECTED) {
                if(watch.getRssi() > strongestRssi) {
                    if( (pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER &&
                            watch.getPeerMode() == iSet_peerModes.MODE_COUNTER) ||
                            (pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER &&
                                    watch.getPeerMode() == iSet_peerModes.MODE_PARTNER)) {
                        strongestRssi = watch.getRssi();
                        strongestWatch = watch;
                    }
                }
            }
        }

        // Every other watch not in the match, including ones still connecting, is blacklisted,
        // disconnected and put back among the candidates.
        ArrayList<Watch> keptWatches = new ArrayList<Watch>();

        for(Watch watch : connectedWatches) {
            if(!watch.isInMatch() && watch != strongestWatch) {
                watch.setBlackListed(true);
                watch.setGapState(iSet_gapStates.GAP_STATE_DISCONNECTING);
                watch.disconnect();
                discoveredWatches.add(watch);
            }
            else {
                keptWatches.add(watch);
            }
        }

        connectedWatches = keptWatches;

        // The role field takes the last watch of that role among those kept, including one already
        // in the match.
        if(pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER) {
            for(Watch watch: connectedWatches) {
                if(watch.getPeerMode() == iSet_peerModes.MODE_COUNTER) {
                    counter = watch;
                }
            }
        }


        else if(pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER) {
            for(Watch watch: connectedWatches) {
                if(watch.getPeerMode() == iSet_peerModes.MODE_PARTNER) {
                    partner = watch;
                }
            }
        }

    }

    /**
     * An empty candidate list counts as stable.
     */
    private boolean isDiscoveryStable() {
        for(Watch watch : discoveredWatches) {
            if(watch.getRssi() == 0) {
                return false;
            }
        }

        return true;
    }

    private int connectedWatchCount(iSet_peerModes peermode) {
        int count = 0;

        for(Watch watch : connectedWatches) {
            if(watch.getPeerMode() == peermode) {
                count++;
            }
        }
        return count;
    }

    /**
     * Iterates over a copy so entries can be removed during the loop. Pairing ends and the watches
     * found so far are forgotten; the connection loop stops only when no counter or partner is
     * left.
     */
    public void abortWatchDiscovery() {
        // Drop the watches of the category that is currently being scanned for.
        for(Watch watch : new ArrayList<Watch>(connectedWatches)) {
            // Watches of the role not being scanned are kept; outside a pairing scan, none are
            // removed.
            if(pairingState == iSet_pairingStates.SCANNING_FOR_COUNTER &&
                    watch.getPeerMode() == iSet_peerModes.MODE_COUNTER) {
                if(watch.getGapState() == iSet_gapStates.GAP_STATE_CONNECTED) {
                    watch.disconnect();
                }
                connectedWatches.remove(watch);
                if(watch == counter) {
                    counter = null;
                }
            }
            else if(pairingState == iSet_pairingStates.SCANNING_FOR_PARTNER &&
                    watch.getPeerMode() == iSet_peerModes.MODE_PARTNER) {
                if(watch.getGapState() == iSet_gapStates.GAP_STATE_CONNECTED) {
                    watch.disconnect();
                }
                connectedWatches.remove(watch);
                if(watch == partner) {
                    partner = null;
                }
            }
        }
        invalidateTimer(scanningTimer, SCANNING_WHAT);
        scanningTimer = null;
        bleScanService.stopScan();
        pairingState = iSet_pairingStates.SCANNING_TERMINATED;
        discoveredWatches = new ArrayList<Watch>();
        mgrState = iSet_managerStates.INITIALIZED;
        if (counter == null && partner == null) {
            invalidateTimer(conMgrTimer, TIMER_WHAT);
            conMgrTimer = null;
        }
    }

    /**
     * Rebuilds the list without the role's watches instead of removing in place. Each removed
     * watch is disconnected unless already DISCONNECTED, and its role field is set to null.
     */
    public void removePeersInMode(iSet_peerModes peermode) {
        synchronized (connectedWatches) {
            List<Watch> newArray = new ArrayList<>();
            for (Watch watch : connectedWatches) {
                if (peermode == watch.getPeerMode()) {
                    if (watch.getGapState() != iSet_gapStates.GAP_STATE_DISCONNECTED) {
                        watch.disconnect();
                    }

                    if (watch == counter) {
                        counter = null;
                    } else if (watch == partner) {
                        partner = null;
                    }
                }
                else {
                    newArray.add(watch);
                }
            }
            connectedWatches = newArray;
        }
    }

    /**
     * Watchdog on the counter link: a disconnected counter starts a 6-minute timer that calls
     * stop() and reports a timeout, and a reconnect while the timer exists cancels and clears it
     * so that the next drop arms it again.
     */
    public void activityWTD() {
        // With a timer already armed and no counter, the timer keeps running.
        if(disconnectionTimer != null) {
            if(counter != null) {
                if(iSet_gapStates.GAP_STATE_CONNECTED == counter.getGapState()) {
                    invalidateTimer(disconnectionTimer, DISCO_WHAT);
                    disconnectionTimer = null;
                }
            }
        }
        else {
            if(counter != null) {
                if(iSet_gapStates.GAP_STATE_CONNECTED != counter.getGapState()) {
                    initDisconnectionTimer();
                }
            }
        }
    }

    /**
     * Replace the delegates taken from the constructor's context.
     */
    public void setConnectionDlgt(IConnectionDelegate delegate) {
        connectionDlgt = delegate;
    }
    public void setMatchStatsDlgt(IMatchStatsDelegate delegate) {
        matchStatsDlgt = delegate;
    }
    public void setScoreUpdateDlgt(IScoreUpdateDelegate delegate) {
        scoreUpdateDlgt = delegate;
    }

    // Bitfield helpers: field[0] is the mask, field[1] the bit position.
    // Shift the value left to the field position and keep only the masked bits
    public final static byte iSetFMK(byte[] field, byte val) {
        // Field {0x30, 4} and value 2: 2 << 4 = 0x20, and 0x20 & 0x30 = 0x20.
        return (byte) ((field[0] & (val << field[1])));
    }
    // Extract a field from the register: mask it and shift it right by the field position
    public final static byte iSetFEXT(byte reg, byte[] field) {
        // Masked to 8 bits before the shift, so a field that includes bit 7 reads unsigned.
        return (byte) (((reg & field[0] & 0xFF) >> field[1]));
    }
    // Insert a value into a field of the register: clear the masked bits and OR in iSetFMK(field, val)
    public final static byte iSetFINS(byte reg, byte[] field, byte val) {
        // Register 0xA5, field {0x30, 4}, value 3: 0xA5 & ~0x30 = 0x85, and OR-ing in 0x30 gives
        // 0xB5.
        return (byte) (( reg & (~field[0])) | iSetFMK(field, val));
    }
}
