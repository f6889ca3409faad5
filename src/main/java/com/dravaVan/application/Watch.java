/*
 * Wraps one Bluetooth LE peripheral link. It sorts scanned devices by their first advertised
 * service, opens and closes the GATT connection, finds and caches the characteristics needed for
 * the chosen mode, and sends writes and notification enables, handing every GATT callback to an
 * IConnectionListener. isPeripheralAWatch picks or creates an instance from a scan result and sets
 * its mode. connect opens the link using the callback built by initCallback, and after
 * firstConnectInit and discoverServices, onServicesDiscovered fills the characteristic fields and
 * marks the watch fully discovered. A single fair semaphore with one permit, shared by all
 * instances, allows only one outstanding request: the request methods take it without waiting, and
 * the completion callbacks give it back. The per-characteristic operation states, countdown
 * counters and connection-setup byte are only stored here, and callers read and advance them
 * through getters and setters.
 */
package com.dravaVan.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dravaVan.application.ble.IConnectionListener;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Watch {

    public static final boolean DEBUG_LOG = false;
    public static final int OAD_PACKET_TXF = 1;

    /**
     * Full 128-bit forms of 16-bit UUIDs on the Bluetooth base UUID. All are lowercase, which
     * matters because the code compares them with UUID.toString(), and that method produces
     * lowercase hex.
     */
    public final static String iSetCounterSvcUUID = "00002bb1-0000-1000-8000-00805f9b34fb";
    /**
     * Matched only against the first advertised UUID in isPeripheralAWatch. Service lookup in
     * onServicesDiscovered uses iSetCounterSvcUUID for both counter and partner modes.
     */
    public final static String iSetPartnerSvcUUID = "00002bb2-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic UUIDs matched one by one in onServicesDiscovered. iSetDebugConfigUUID is not
     * among those the loop looks for.
     */
    public final static String iSetMatchSetupUUID = "00002bc1-0000-1000-8000-00805f9b34fb";
    public final static String iSetConnectionSetupUUID = "00002bc2-0000-1000-8000-00805f9b34fb";
    public final static String iSetSmartphoneNameUUID = "00002bc3-0000-1000-8000-00805f9b34fb";
    public final static String iSetPeerNameUUID = "00002bc4-0000-1000-8000-00805f9b34fb";
    public final static String iSetEventMailboxUUID = "00002bc5-0000-1000-8000-00805f9b34fb";
    public final static String iSetScoreUpdateUUID = "00002bc6-0000-1000-8000-00805f9b34fb";
    public final static String iSetMatchStatsUUID = "00002bc7-0000-1000-8000-00805f9b34fb";
    public final static String iSetDebugConfigUUID = "00002bc8-0000-1000-8000-00805f9b34fb";

    /**
     * onServicesDiscovered uses this long form to fetch the OAD service, while isPeripheralAWatch
     * matches the short form on the next line against advertisements.
     */
    public final static String iSetOADSvcLongUUID = "f000ffc0-0451-4000-b000-000000000000";
    public final static String iSetOADSvcUUID = "0000ffc0-0000-1000-8000-00805f9b34fb";
    public final static String iSetOadMsgBoxUUID = "f000ffc1-0451-4000-b000-000000000000";
    public final static String iSetOadImgIdentifyUUID = "f000ffc2-0451-4000-b000-000000000000";
    public final static String iSetOadImgBlockUUID = "f000ffc3-0451-4000-b000-000000000000";

    private final static String	TAG = Watch.class.getName();

    private boolean	matchSetupPending;
    private boolean	checkSWVersion;

    private String				localName;
    private String				address;

    /**
     * firstConnectInit resets these flags and the watchdog; everything else about them happens in
     * callers through the getters and setters.
     */
    private boolean				connectionSetupCharNeedsUpdate;
    private boolean				smartphoneNameCharNeedsUpdate;
    private boolean				peerNameCharNeedsUpdate;
    private boolean				matchStatCharNeedsUpdate;
    private boolean             matchStatCharPending;
    private int				    matchStatCharWatchdog;

    /**
     * Decides which service and which set of characteristics onServicesDiscovered looks for, and
     * therefore when it declares discovery complete.
     */
    private iSet_peerModes		peerMode;
    private iSet_gapStates		gapState;
    private iSet_watchStates	watchState;
    /**
     * Kind of the last request that writeValue or enableChNotification queued successfully. The
     * completion callbacks leave it alone; only setRunningGattOp and firstConnectInit change it
     * back.
     */
    private iSet_gattStates		runningGattOp = iSet_gattStates.CHAR_NO_OPS;
    /**
     * Per-characteristic operation states. Every discovery callback sets matchSetupCharOps to
     * CHAR_UPDATED, and onServicesDiscovered sets the mailbox and two of the OAD states to
     * CHAR_NOTIF_ENABLE_REQUEST when it finds those characteristics.
     */
    private iSet_gattStates		matchSetupCharOps;
    private iSet_gattStates		scoreUpdateCharOps;
    private iSet_gattStates     oadMsgBoxCharOps;
    private iSet_gattStates     oadImgBlockCharOps;
    private iSet_gattStates     oadImgIdentifyCharOps;
    private iSet_gattStates		mailboxCharOps;
    /**
     * Packed byte assembled by updateGameSetupStatus from the CONN_SETUP blocks; firstConnectInit
     * clears it to zero.
     */
    private byte				connectionSetup;

    /**
     * Set only through its setter and nulled by firstConnectInit; its length and meaning come from
     * callers.
     */
    private boolean[]           matchStatNotifPktStatus;
    /**
     * The codes are zero and the single bits 1, 2, 4 and 8, but each field in this class holds
     * just one constant at a time.
     */
    public enum iSet_gattStates {
        CHAR_NO_OPS 				(0),
        CHAR_WRITE_REQUEST			(1),
        CHAR_NOTIF_ENABLE_REQUEST	(2),
        CHAR_READ_REQUEST			(4),
        CHAR_UPDATED				(8);

        private int code;

        private iSet_gattStates(int	_code) {

            code = _code;
        }

        public int value() { return code; }
    }

    /**
     * GAP_STATE_DISCONNECTED and GAP_STATE_DISCOVERED both have code 0, so value() cannot tell
     * them apart; connect compares the constants themselves.
     */
    public enum iSet_gapStates {
        GAP_STATE_DISCONNECTED		(0),
        GAP_STATE_DISCOVERED		(0),
        GAP_STATE_CONNECTING		(1),
        GAP_STATE_CONNECTED			(2),
        GAP_STATE_DISCONNECTING		(3),
        /**
         * Initial state given by the one-argument constructor until setGapState or
         * firstConnectInit replaces it.
         */
        NOT_A_GAP_SATE              (4);

        private int code;

        private iSet_gapStates(int 	_code) {

            code = _code;
        }

        public int value() { return code; }
    }

    public enum iSet_watchStates {
        WATCH_DISCONNECTED			(0),
        WATCH_JUST_CONNECTED		(1),
        WATCH_ALL_CHAR_DISCOVERED	(2),
        WATCH_ON_SCORE_UPDATE_MODE 	(3),
        WATCH_ON_SCORE_STATISTICS_MODE (4),
        WATCH_OAD_VERSION_NEEDS_CHECK (5),
        WATCH_OAD_VERSION_PENDING   (6),
        WATCH_OAD_VERSION_NEEDS_UPGRADE (7),
        /**
         * Borrows code 4 from WATCH_ON_SCORE_STATISTICS_MODE, which is already built at this
         * point, so value() returns 4 for both even though the two constants remain distinct.
         */
        WATCH_OAD_VERSION_OK        (WATCH_ON_SCORE_STATISTICS_MODE.value());

        private int code;

        private iSet_watchStates(int	_code) {

            code = _code;
        }

        public int value() { return code; }
    }

    private	BluetoothGattService	service;
    private	BluetoothGattCharacteristic	matchSetupChar;
    private	BluetoothGattCharacteristic	connectionSetupChar;
    private	BluetoothGattCharacteristic	smartphoneNameChar;
    private	BluetoothGattCharacteristic	peerNameChar;
    private	BluetoothGattCharacteristic	mailboxChar;
    private	BluetoothGattCharacteristic	scoreUpdateChar;
    private	BluetoothGattCharacteristic	matchStatChar;
    private	BluetoothGattCharacteristic	oadMsgBoxChar;
    private	BluetoothGattCharacteristic	oadImgIdentifyChar;
    private	BluetoothGattCharacteristic	oadImgBlockChar;
    /**
     * Boxed flags with no initializer, so they are null until firstConnectInit sets them to false;
     * unboxing them before that throws NullPointerException.
     */
    public Boolean			matchSetupRetrieved;
    public Boolean			matchSetupRetryInject;
    public Boolean			matchSetupInjected;

    /**
     * Called without null checks from every forwarded callback, so it has to be non-null before
     * the link is opened.
     */
    private IConnectionListener		listener;
    private boolean				inMatch = false;
    private boolean				blackListed = false;
    /**
     * Counted down by incrConnectionWtc and, unlike the per-link flags, not reset by
     * firstConnectInit.
     */
    private int                 connectionWtc = 7;
    /**
     * gapConnParamsWtc and keepAliveWtc start at 0 and are changed only through their setters and
     * decrementers.
     */
    private int                 gapConnParamsWtc;
    private boolean             gapConnParamsNeedsUpdt;
    private int                 keepAliveWtc;
    /**
     * Starts at 0xffff and changes only through setRssi; onReadRemoteRssi does not store the value
     * it receives.
     */
    private int					rssi = 0xffff;

    /**
     * connect creates the handle, and disconnect nulls it together with callback; the request
     * methods use it without a null check.
     */
    private BluetoothGatt			gatt;

    private BluetoothGattCallback 	callback;

    /**
     * Static, so a request in progress on one watch blocks requests on every other instance. The
     * fair ordering only affects waiting acquires, and this class acquires only with a zero
     * timeout.
     */
    private final static Semaphore  gattOpSemaphore = new Semaphore(1,true);

    /**
     * Codes packed into the CONN_SETUP_PEER_STATUS field; updateGameSetupStatus writes
     * PEER_CONNECTED (1).
     */
    public enum iSet_peerStatus {
        NOT_A_PEER_STATUS_UPDATE 	(0),
        PEER_CONNECTED				(1),
        PEER_DISCONNECTED			(2),
    	PEER_PAIRING				(3);

        private int 	code;

        private iSet_peerStatus(int _code) {
            code = _code;
        }

        public int value() { return code; }
    }

    /**
     * updateGameSetupStatus writes CONNECTION_SETUP_SUCCESSFULL (1) when in a match and
     * CONNECTION_SETUP_FAILURE (2) otherwise.
     */
    public enum iSet_connectionSetupStatus {

        NOT_A_STATUS_UPDATE 				(0),
        CONNECTION_SETUP_SUCCESSFULL		(1),
        CONNECTION_SETUP_FAILURE			(2),
        CONNECTION_SETUP_ON_COMPLETION      (3);

        private int 	code;

        private iSet_connectionSetupStatus(int _code) {
            code = _code;
        }

        public int value() { return code; }
    }

    public enum iSet_peerModes {

        MODE_RETAIN_CURRENT                 (0),
        MODE_PARTNER						(1),
        MODE_SMARTPHONE						(2),
        MODE_COUNTER						(3),
        MODE_OAD                            (4),
        MODE_UNDETERMINED					(5),
        MODE_CANCEL_DISCOVERY               (6);

        private int code;

        private iSet_peerModes(int _code) {
            code = _code;
        }

        /**
         * Scans values() in declaration order. A code no constant has, for example 9, yields
         * MODE_UNDETERMINED rather than null.
         */
        public static iSet_peerModes withCode(int code) {
            for(iSet_peerModes value : values()) {

                if (value.code == code) return value;
            }

            return MODE_UNDETERMINED;
        }

        public int value() { return code; }

    }

    /**
     * Codes run from 0 through 7 without gaps.
     */
    public enum iSet_mailboxEvents {

        MAILBOX_CONNECTION_SETUP_REQUEST    (0),
        MAILBOX_STATISTICS_READY            (1),
        MAILBOX_STATISTICS_REQUEST          (2),
        MAILBOX_STATISTICS_COMPLETED        (3),
        MAILBOX_KEEP_ALIVE_PACKET_EVT       (4),
        MAILBOX_UPDATE_CONNECTION_PARAMS_EVT (5),
        MAILBOX_REQUEST_SW_VERSION           (6),
        MAILBOX_START_OAD                   (7);
        private int     code;

        private iSet_mailboxEvents(int _code) {
            code = _code;
        }

        public int value() {
            return code;
        }
    }

    public enum iSet_oadStatus {
        OAD_NEEDS_UPDATE                    (0),
        OAD_PROFILE_STARTED                 (1),
        OAD_UPGRADE_SUCCESS                 (2),
        OAD_UPGRADE_FAILURE                 (3);

        private int     code;

        private iSet_oadStatus(int _code) {
            code = _code;
        }

        /**
         * A code outside 0 to 3, for example 4, matches no case and returns null, unlike
         * iSet_peerModes.withCode, so callers must check the result.
         */
        public static iSet_oadStatus withCode(int code) {
            iSet_oadStatus oadStatus = null;
            switch (code) {

                case 0:
                    oadStatus = OAD_NEEDS_UPDATE;
                    break;
                case 1:
                    oadStatus = OAD_PROFILE_STARTED;
                    break;
                case 2:
                    oadStatus = OAD_UPGRADE_SUCCESS;
                    break;
                case 3:
                    oadStatus = OAD_UPGRADE_FAILURE;
                    break;
            }

            return oadStatus;
        }

        public int value() {
            return code;
        }
    }

    public enum iSet_pairingStates {
        FRESH                               (0),
        SCANNING_FOR_COUNTER                (2),
        SCANNING_FOR_PARTNER                (3),
        SCANNING_TERMINATING                (4),
        SCANNING_ABORTION                   (5),
        SCANNING_TERMINATED                 (6);

        private int     code;

        private iSet_pairingStates(int _code) {
            code = _code;
        }

        public int value() {
            return code;
        }
    }

    public enum iSet_managerStates {
        IDLE                                (0),
        INITIALIZED                         (1),
        GAME_STARTING                       (2),
        GAME_STARTED                        (3),
        GAME_TERMINATED                     (4);

        private int     code;

        private iSet_managerStates(int _code) {
            code = _code;
        }

        public int value() {
            return code;
        }
    }

    /**
     * Match configuration blocks
     */
    public static final byte[]		CONN_SETUP_NEW 			= {0x01, 0};

    /**
     * Each block pairs a mask over the connectionSetup byte with the index of that mask's lowest
     * bit: 0x01 at 0, 0x06 at 1, 0x18 at 3 and 0xC0 at 6. This leaves bit 5 (0x20) in no block.
     */
    public static final byte[]		CONN_SETUP_PEER_STATUS 	= {0x06, 1};
    public static final byte[]		CONN_SETUP_PEER_MODE 	= {0x18, 3};
    public static final byte[]		CONN_SETUP_STATUS 		= {(byte) 0xC0, 6};

    /**
     * The standard Client Characteristic Configuration descriptor, which enableChNotification
     * writes to turn notifications on at the peripheral.
     */
    private	static final UUID		DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Configuration Class Constructors
    public Watch(IConnectionListener _listener) {

        // Address, gatt, watchState and the Boolean match flags are left null here, so connect
        // does nothing until setAddress supplies an address.
        peerMode = iSet_peerModes.MODE_UNDETERMINED;
        gapState = iSet_gapStates.NOT_A_GAP_SATE;
        localName = null;
        listener = _listener;
    }

    public Watch(IConnectionListener _listener, iSet_peerModes _peerMode, iSet_gapStates _gapState, String _localName) {

        // Takes mode, GAP state and name up front; the address still has to be set separately
        // before connect has any effect.
        peerMode = _peerMode;
        gapState = _gapState;
        localName = _localName;
        listener = _listener;
    }

    public iSet_gattStates getRunningGattOp() {
        return runningGattOp;
    }

    public void setRunningGattOp(iSet_gattStates _runningGattOp) {
        runningGattOp = _runningGattOp;
    }

    public iSet_gattStates getMailboxGattOp() {
        return mailboxCharOps;
    }

    public void setMailboxGattOp(iSet_gattStates _mailboxGattOp) {
        mailboxCharOps = _mailboxGattOp;
    }

    public boolean  isMatchSetupPending() {
        return matchSetupPending;
    }

    public void    setMatchSetupPending(boolean pending) {
        matchSetupPending = pending;
    }

    public boolean isCheckSWVersion() {
        return checkSWVersion;
    }

    public void setCheckSWVersion(boolean checkSWVersion) {
        this.checkSWVersion = checkSWVersion;
    }

    /**
     * Resets the shared semaphore to its single permit, however many were free before.
     */
    public static void InitWatchSemaphore() { gattOpSemaphore.drainPermits(); gattOpSemaphore.release(); }

    /**
     * Run this before discoverServices on a fresh link. onServicesDiscovered never clears the
     * characteristic fields, so references left from an earlier link would otherwise count toward
     * its completeness check.
     */
    public void firstConnectInit() {

        setGapState(iSet_gapStates.GAP_STATE_CONNECTED);
        setWatchState(iSet_watchStates.WATCH_JUST_CONNECTED);

        matchSetupChar = null;
        connectionSetupChar = null;
        smartphoneNameChar = null;
        peerNameChar = null;
        mailboxChar = null;
        scoreUpdateChar = null;
        matchStatChar = null;
        oadMsgBoxChar = null;
        oadImgIdentifyChar = null;
        oadImgBlockChar = null;

        service = null;
        matchSetupCharOps = iSet_gattStates.CHAR_NO_OPS;
        connectionSetupCharNeedsUpdate = false;
        connectionSetup = 0x00;
        smartphoneNameCharNeedsUpdate = false;
        peerNameCharNeedsUpdate = false;
        mailboxCharOps = iSet_gattStates.CHAR_NO_OPS;
        scoreUpdateCharOps = iSet_gattStates.CHAR_NO_OPS;
        matchStatCharNeedsUpdate = false;
        matchStatCharPending = false;
        matchStatNotifPktStatus = null;
        matchStatCharWatchdog = 0;
        oadMsgBoxCharOps = iSet_gattStates.CHAR_NO_OPS;
        oadImgIdentifyCharOps = iSet_gattStates.CHAR_NO_OPS;
        oadImgBlockCharOps = iSet_gattStates.CHAR_NO_OPS;
        // initializing Gatt options to default
        runningGattOp = iSet_gattStates.CHAR_NO_OPS;
        // Resets the shared permit in case a request was still outstanding when the link dropped
        // and its completion callback never came, without adding a second one.
        InitWatchSemaphore();

        matchSetupRetrieved = false;
        matchSetupRetryInject = false;
        matchSetupInjected = false;
    }

    /**
     * Unlike firstConnectInit, this keeps the discovered characteristics, their operation states
     * and connectionSetup; it resets only the two state fields and the shared permit.
     */
    public void reconnectInit() {

        setGapState(iSet_gapStates.GAP_STATE_CONNECTED);
        setWatchState(iSet_watchStates.WATCH_JUST_CONNECTED);
        InitWatchSemaphore();

    }

    public void connect(Context context) {

        // Does nothing at all while no address has been set.
        if (address != null) {

            // First initialize the classes needed
            if (callback == null) {
                // Built before connectGatt because the callback is handed to the link when the
                // handle is created.
                initCallback();
            }

            // then connect to device, if already is not connected
            if (gatt == null) {
                // autoConnect is false, so this is a direct connection attempt rather than a
                // background one.
                BluetoothAdapter adapter   = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice  device = adapter.getRemoteDevice(address);
                gatt = device.connectGatt(context, false, callback);
            }
            else { // already present
                // Reuses the existing handle and calls connect() again only when the recorded GAP
                // state is neither connected nor connecting.
                if (gapState != iSet_gapStates.GAP_STATE_CONNECTED && gapState != iSet_gapStates.GAP_STATE_CONNECTING) {
                    gatt.connect();
                }
            }
            if (gatt != null) {

                // Runs on every connect call that has a handle, including when an existing handle
                // is reused.
                refreshDeviceCache(gatt);
            }
        }
    }

    // Clears the cached GATT services through the hidden refresh() method
    public boolean refreshDeviceCache(BluetoothGatt gatt){

        // Looks up a public no-argument refresh method on the handle's runtime class and returns
        // its Boolean result. If the method is absent or the lookup or call throws, the exception
        // is swallowed and false is returned.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt);
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    public void disconnect() {

        // A second call is harmless because gatt is already null.
        if (gatt != null) {

            gatt.disconnect();

            // Close follows disconnect and then both references are dropped, so the next connect
            // builds a fresh callback and calls connectGatt instead of gatt.connect(). State
            // fields and characteristic references are left as they are.
            gatt.close();
            gatt = null;
            callback = null;
        }
    }

    public void initCallback() {

        // Each override calls the superclass first. The four completion callbacks for reads and
        // writes release the shared permit before calling the listener, so a listener that starts
        // its next request from inside the handler finds the permit free.
        if (callback == null) {
            callback = new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    // Only the connected and disconnected transitions reach the listener;
                    // connecting, disconnecting and the status argument are ignored.
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        listener.onDeviceConnected(Watch.this);
                    }
                    else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        listener.onDeviceDisconnected(Watch.this);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                    super.onServicesDiscovered(gatt, status);

                    // Set before the status check, so a failed discovery or an unsupported mode
                    // still marks match setup as updated.
                    matchSetupCharOps = iSet_gattStates.CHAR_UPDATED;
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        // Counter and partner modes share the counter service, and OAD mode uses
                        // the long OAD UUID. Any other mode returns without touching
                        // characteristics or watchState.
                        if (peerMode == iSet_peerModes.MODE_PARTNER || peerMode == iSet_peerModes.MODE_COUNTER) {
                            service = gatt.getService(UUID.fromString(iSetCounterSvcUUID));
                        } else if (peerMode == iSet_peerModes.MODE_OAD) {
                            service = gatt.getService(UUID.fromString(iSetOADSvcLongUUID));
                        } else {
                            return;
                        }
                        // A missing service leaves every characteristic field and watchState as
                        // they were.
                        if (service != null) {

                            for (BluetoothGattCharacteristic gattCharacteristic: service.getCharacteristics()) {

                                if (gattCharacteristic.getUuid().toString().equals(iSetMatchSetupUUID)) {

                                    matchSetupChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetConnectionSetupUUID)) {

                                    connectionSetupChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetSmartphoneNameUUID)) {

                                    smartphoneNameChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetPeerNameUUID)) {

                                    peerNameChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetEventMailboxUUID)) {

                                    mailboxChar = gattCharacteristic;
                                    // Flags mailbox notifications as still to be enabled. The OAD
                                    // message box and image identify characteristics get the same
                                    // flag, while the other characteristics found here get none.
                                    mailboxCharOps = iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetScoreUpdateUUID)) {

                                    scoreUpdateChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetMatchStatsUUID)) {

                                    matchStatChar = gattCharacteristic;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetOadMsgBoxUUID)) {

                                    oadMsgBoxChar = gattCharacteristic;
                                    oadMsgBoxCharOps = iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetOadImgIdentifyUUID)) {

                                    oadImgIdentifyChar = gattCharacteristic;
                                    oadImgIdentifyCharOps = iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST;
                                } else if (gattCharacteristic.getUuid().toString().equals(iSetOadImgBlockUUID)) {

                                    oadImgBlockChar = gattCharacteristic;
                                } else {

                                    // Unrecognised characteristics skip the completeness check
                                    // below.
                                    continue;
                                }

                                // Checked after each recognised characteristic, so watchState
                                // turns WATCH_ALL_CHAR_DISCOVERED as soon as the last required one
                                // is seen. In counter mode, for example, all seven of match setup,
                                // connection setup, smartphone name, peer name, mailbox, score
                                // update and match stats must be non-null.
                                if (peerMode == iSet_peerModes.MODE_PARTNER || peerMode == iSet_peerModes.MODE_COUNTER) {

                                    if (matchSetupChar != null && connectionSetupChar != null && smartphoneNameChar != null &&
                                            peerNameChar != null && mailboxChar != null && scoreUpdateChar != null &&
                                            matchStatChar != null) {

                                        watchState = iSet_watchStates.WATCH_ALL_CHAR_DISCOVERED;                                   }
                                }
                                else if (peerMode == iSet_peerModes.MODE_OAD) {

                                    // OAD mode needs only the three OAD characteristics.
                                    if (oadMsgBoxChar != null && oadImgIdentifyChar != null && oadImgBlockChar != null) {
                                        watchState = iSet_watchStates.WATCH_ALL_CHAR_DISCOVERED;
                                    }
                                } else {

                                    return;
                                }

                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {

                    super.onCharacteristicWrite(gatt, characteristic, status);
                    gattOpSemaphore.release();

                    // The listener receives the write status unchanged, so a failed write is
                    // reported here as well, after the permit is already back.
                    listener.onCharacteristicWrite(Watch.this, characteristic, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {

                    super.onCharacteristicRead(gatt, characteristic, status);

                    gattOpSemaphore.release();
                    // Read completions go to the same listener method as unsolicited
                    // notifications, with the status of the read.
                    listener.onCharacteristicUpdated(Watch.this, characteristic, status);
                }
                @Override
                public void onDescriptorRead(BluetoothGatt gatt,
                                             BluetoothGattDescriptor descriptor,
                                             int status) {

                    super.onDescriptorRead(gatt, descriptor, status);
                    gattOpSemaphore.release();
                    // Descriptor completions are reported against the characteristic that owns the
                    // descriptor.
                    listener.onGattOperationCompletion(Watch.this, descriptor.getCharacteristic(), status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt,
                                              BluetoothGattDescriptor descriptor,
                                              int status) {

                    super.onDescriptorWrite(gatt, descriptor, status);

                    // on failure, request the scoreUpdate notification enable again
                    if (status != BluetoothGatt.GATT_SUCCESS && descriptor.getCharacteristic().equals(getScoreUpdateChar())) {
                        // Only flags the score update enable for another attempt; the descriptor
                        // write itself is not resent here.
                        setScoreUpdateCharOps(iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST);
                    }
                    gattOpSemaphore.release();
                    listener.onGattOperationCompletion(Watch.this, descriptor.getCharacteristic(), status);
                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    // The reading is passed to the superclass only; neither rssi nor the listener
                    // is updated.
                    super.onReadRemoteRssi(gatt, rssi, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    // Notifications are not answers to a request, so no permit is released, and
                    // they are always reported with GATT_SUCCESS.
                    listener.onCharacteristicUpdated(Watch.this, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            };
        }
    }

    public void discoverServices(){
        if (gatt != null) {
            // Results arrive later in onServicesDiscovered; before connect has created a handle
            // this call is a no-op.
            gatt.discoverServices();
        }
    }

    public boolean enableChNotification(BluetoothGattCharacteristic characteristic) {

        try {
            // A zero timeout never waits: if another request on any watch holds the permit, the
            // call returns false at once.
            if (gattOpSemaphore.tryAcquire(0, TimeUnit.MILLISECONDS) == false) {

                return false;
            }
            // Turns on local delivery first, then writes ENABLE_NOTIFICATION_VALUE into the
            // configuration descriptor. The characteristic must carry that descriptor and gatt
            // must be open.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor)) {

                // Once the write is queued, the permit stays taken until onDescriptorWrite
                // releases it.
                runningGattOp = iSet_gattStates.CHAR_NOTIF_ENABLE_REQUEST;
                return true;
            }
            // The write was not queued, so no callback will come; the permit is returned here or
            // every later request would fail.
            gattOpSemaphore.release();
            return false;
        } catch (InterruptedException e) {
            // Reached only if the thread was interrupted during tryAcquire, in which case no
            // permit was taken.
            return false;
        }
    }

    public boolean writeValue(BluetoothGattCharacteristic	characteristic, byte[] values) {

        try {
            if (gattOpSemaphore.tryAcquire(0, TimeUnit.MILLISECONDS) == false) {

                return false;
            }
            // The bytes are stored on the characteristic object and sent by writeCharacteristic; a
            // true result means only that the write was queued.
            characteristic.setValue(values);
            if (gatt.writeCharacteristic(characteristic)) {

                // From here the permit is held until onCharacteristicWrite releases it.
                runningGattOp = iSet_gattStates.CHAR_WRITE_REQUEST;
                return true;
            }
            // Queueing was refused, so no callback will come; the permit is returned now.
            gattOpSemaphore.release();
            return false;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void	updateGameSetupStatus() {

        // Each call feeds the previous byte into the next, so the four fields build up in
        // connectionSetup. In a match the values are new 0, peer status 1, peer mode 2 and setup
        // status 1; outside a match the setup status is 2.
        connectionSetup = CompanionManager.iSetFINS(connectionSetup, CONN_SETUP_NEW, (byte) 0x00);
        connectionSetup = CompanionManager.iSetFINS(connectionSetup, CONN_SETUP_PEER_STATUS, (byte) iSet_peerStatus.PEER_CONNECTED.value());
        connectionSetup = CompanionManager.iSetFINS(connectionSetup, CONN_SETUP_PEER_MODE, (byte) iSet_peerModes.MODE_SMARTPHONE.value());
        connectionSetup = CompanionManager.iSetFINS(connectionSetup, CONN_SETUP_STATUS, isInMatch() ? (byte) iSet_connectionSetupStatus.CONNECTION_SETUP_SUCCESSFULL.value(): (byte) iSet_connectionSetupStatus.CONNECTION_SETUP_FAILURE.value());
    }

    public String getAddress() {
        return address;
    }

    public iSet_peerModes getPeerMode() {
        return peerMode;
    }

    public void setPeerMode(iSet_peerModes peerMode) {
        this.peerMode = peerMode;
    }

    public iSet_gapStates getGapState() {
        return gapState;
    }

    public void setGapState(iSet_gapStates gapState) {
        this.gapState = gapState;
    }

    public iSet_watchStates getWatchState() {
        return watchState;
    }

    public void setWatchState(iSet_watchStates watchState) {
        this.watchState = watchState;
    }

    /**
     * Read by updateGameSetupStatus to choose between the success and failure status codes.
     */
    public boolean isInMatch() {
        return inMatch;
    }

    public void setInMatch(boolean inMatch) {
        this.inMatch = inMatch;
    }

    public boolean isBlackListed() {
        return blackListed;
    }

    public void setBlackListed(boolean blackListed) {
        this.blackListed = blackListed;
    }

    public int getConnectionWtc() {
        return connectionWtc;
    }

    public void setConnectionWtc(int connectionWtc) {
        this.connectionWtc = connectionWtc;
    }

    public int getKeepAliveWtc() {
        return keepAliveWtc;
    }

    public void setKeepAliveWtc(int keepAliveWtc) {
        this.keepAliveWtc = keepAliveWtc;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public BluetoothGattService getService() {
        return service;
    }

    public void setService(BluetoothGattService service) {
        this.service = service;
    }

    public BluetoothGattCharacteristic getMatchSetupChar() {
        return matchSetupChar;
    }

    public void setMatchSetupChar(BluetoothGattCharacteristic matchSetupChar) {
        this.matchSetupChar = matchSetupChar;
    }

    public boolean isConnectionSetupCharNeedsUpdate() {
        return connectionSetupCharNeedsUpdate;
    }

    public void setConnectionSetupCharNeedsUpdate(boolean connectionSetupCharNeedsUpdate) {
        this.connectionSetupCharNeedsUpdate = connectionSetupCharNeedsUpdate;
    }

    public BluetoothGattCharacteristic getConnectionSetupChar() {
        return connectionSetupChar;
    }

    public void setConnectionSetupChar(BluetoothGattCharacteristic connectionSetupChar) {
        this.connectionSetupChar = connectionSetupChar;
    }

    public boolean isSmartphoneNameCharNeedsUpdate() {
        return smartphoneNameCharNeedsUpdate;
    }

    public void setSmartphoneNameCharNeedsUpdate(boolean smartphoneNameCharNeedsUpdate) {
        this.smartphoneNameCharNeedsUpdate = smartphoneNameCharNeedsUpdate;
    }

    public BluetoothGattCharacteristic getSmartphoneNameChar() {
        return smartphoneNameChar;
    }

    public void setSmartphoneNameChar(BluetoothGattCharacteristic smartphoneNameChar) {
        this.smartphoneNameChar = smartphoneNameChar;
    }

    public boolean isPeerNameCharNeedsUpdate() {
        return peerNameCharNeedsUpdate;
    }

    public void setPeerNameCharNeedsUpdate(boolean peerNameCharNeedsUpdate) {
        this.peerNameCharNeedsUpdate = peerNameCharNeedsUpdate;
    }

    public BluetoothGattCharacteristic getPeerNameChar() {
        return peerNameChar;
    }

    public void setPeerNameChar(BluetoothGattCharacteristic peerNameChar) {
        this.peerNameChar = peerNameChar;
    }

    public BluetoothGattCharacteristic getMailboxChar() {
        return mailboxChar;
    }

    public void setMailboxChar(BluetoothGattCharacteristic mailboxChar) {
        this.mailboxChar = mailboxChar;
    }

    public BluetoothGattCharacteristic getScoreUpdateChar() {
        return scoreUpdateChar;
    }

    public void setScoreUpdateChar(BluetoothGattCharacteristic scoreUpdateChar) {
        this.scoreUpdateChar = scoreUpdateChar;
    }

    public boolean isMatchStatCharNeedsUpdate() {
        return matchStatCharNeedsUpdate;
    }

    public void setMatchStatCharNeedsUpdate(boolean matchStatCharNeedsUpdate) {
        this.matchStatCharNeedsUpdate = matchStatCharNeedsUpdate;
    }

    public boolean isMatchStatCharPending() {
        return matchStatCharPending;
    }

    public void setMatchStatCharPending(boolean matchStatCharPending) {
        this.matchStatCharPending = matchStatCharPending;
    }

    public int getMatchStatCharWatchdog() {
        return matchStatCharWatchdog;
    }

    public void setMatchStatCharWatchdog(int matchStatCharWatchdog) {
        this.matchStatCharWatchdog = matchStatCharWatchdog;
    }

    public BluetoothGattCharacteristic getMatchStatChar() {
        return matchStatChar;
    }

    public void setMatchStatChar(BluetoothGattCharacteristic matchStatChar) {
        this.matchStatChar = matchStatChar;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Post-decrement: returns the count before lowering it. Starting from 7, the first call
     * returns 7 and leaves 6.
     */
    public int incrConnectionWtc() { return connectionWtc--; }

    public iSet_gattStates getMatchSetupCharOps() {
        return matchSetupCharOps;
    }

    public void setMatchSetupCharOps(iSet_gattStates matchSetupCharOps) {
        this.matchSetupCharOps = matchSetupCharOps;
    }

    public iSet_gattStates getScoreUpdateCharOps() {
        return scoreUpdateCharOps;
    }

    public void setScoreUpdateCharOps(iSet_gattStates scoreUpdateCharOps) {
        this.scoreUpdateCharOps = scoreUpdateCharOps;
    }

    public boolean isGapConnParamsNeedsUpdt() {
        return gapConnParamsNeedsUpdt;
    }

    public void setGapConnParamsNeedsUpdt(boolean gapConnParamsNeedsUpdt) {
        this.gapConnParamsNeedsUpdt = gapConnParamsNeedsUpdt;
    }

    public int getGapConnParamsWtc() {
        return gapConnParamsWtc;
    }

    public void setGapConnParamsWtc(int gapConnParamsWtc) {
        this.gapConnParamsWtc = gapConnParamsWtc;
    }

    public byte getConnectionSetup() {
        return connectionSetup;
    }

    public void setConnectionSetup(byte connectionSetup) {
        this.connectionSetup = connectionSetup;
    }

    public boolean[] getMatchStatNotifPktStatus() {
        return matchStatNotifPktStatus;
    }

    public void setMatchStatNotifPktStatus(boolean[] matchStatNotifPktStatus) {
        this.matchStatNotifPktStatus = matchStatNotifPktStatus;
    }

    public iSet_gattStates getOadMsgBoxCharOps() {
        return oadMsgBoxCharOps;
    }

    public void setOadMsgBoxCharOps(iSet_gattStates oadMsgBoxCharOps) {
        this.oadMsgBoxCharOps = oadMsgBoxCharOps;
    }

    public BluetoothGattCharacteristic getOadMsgBoxChar() {
        return oadMsgBoxChar;
    }

    public void setOadMsgBoxChar(BluetoothGattCharacteristic oadMsgBoxChar) {
        this.oadMsgBoxChar = oadMsgBoxChar;
    }

    public iSet_gattStates getOadImgBlockCharOps() {
        return oadImgBlockCharOps;
    }

    public void setOadImgBlockCharOps(iSet_gattStates oadImgBlockCharOps) {
        this.oadImgBlockCharOps = oadImgBlockCharOps;
    }

    public BluetoothGattCharacteristic getOadImgBlockChar() {
        return oadImgBlockChar;
    }

    public void setOadImgBlockChar(BluetoothGattCharacteristic oadImgBlockChar) {
        this.oadImgBlockChar = oadImgBlockChar;
    }

    public iSet_gattStates getOadImgIdentifyCharOps() {
        return oadImgIdentifyCharOps;
    }

    public void setOadImgIdentifyCharOps(iSet_gattStates oadImgIdentifyCharOps) {
        this.oadImgIdentifyCharOps = oadImgIdentifyCharOps;
    }

    public BluetoothGattCharacteristic getOadImgIdentifyChar() {
        return oadImgIdentifyChar;
    }

    public void setOadImgIdentifyChar(BluetoothGattCharacteristic oadImgIdentifyChar) {
        this.oadImgIdentifyChar = oadImgIdentifyChar;
    }

    /**
     * Same post-decrement pattern: from 3 the call returns 3 and leaves 2.
     */
    public int incrKeepAliveWtc() {
        return keepAliveWtc--;
    }

    /**
     * Returns the current value, then lowers the stored one by one.
     */
    public int incrGapConnParamsWtc() {
        return gapConnParamsWtc--;
    }

    /**
     * Returns the current value, then lowers the stored one by one, so a caller checking for 0
     * sees it once before the count goes negative.
     */
    public int incrMatchStatCharWatchdog() {
        return matchStatCharWatchdog--;
    }

    public static Watch isPeripheralAWatch(String address, String name, List<UUID> advServiceUuids, IConnectionListener listener, List<Watch> watches) {

        Watch selectedWatch = null;

        if (watches != null) {
            // address must be non-null. If the list holds the same address twice, the later entry
            // wins because the loop does not stop at the first match.
            for (Watch watch : watches) {

                if (address.equals(watch.getAddress())) {

                    selectedWatch = watch;
                }
            }
        }

        if (selectedWatch == null) {

            // A device not yet in the list gets a fresh instance marked discovered and out of a
            // match; it is not added to the list here.
            selectedWatch = new Watch(listener);
            selectedWatch.setAddress(address);
            selectedWatch.setInMatch(false);
            selectedWatch.setGapState(iSet_gapStates.GAP_STATE_DISCOVERED);
        }

        // advServiceUuids must be non-null, and only its first UUID decides. An empty list or an
        // unknown first UUID returns null even when a known instance was found, leaving that
        // instance in the list untouched.
        if (advServiceUuids.size() == 0) {
            selectedWatch = null;
        } else if (advServiceUuids.get(0).toString().equals(Watch.iSetCounterSvcUUID)) {
            // The scanned name is stored only when the device is accepted in one of the three
            // modes.
            selectedWatch.setPeerMode(iSet_peerModes.MODE_COUNTER);
            selectedWatch.setLocalName(name);
        } else if (advServiceUuids.get(0).toString().equals(Watch.iSetPartnerSvcUUID)) {
            selectedWatch.setPeerMode(iSet_peerModes.MODE_PARTNER);
            selectedWatch.setLocalName(name);
        } else if (advServiceUuids.get(0).toString().equals(Watch.iSetOADSvcUUID)) {
            selectedWatch.setPeerMode(iSet_peerModes.MODE_OAD);
            selectedWatch.setLocalName(name);
        } else {
            selectedWatch = null;
        }

        return selectedWatch;
    }

    public static final short BUILD_UINT16(byte loByte, byte hiByte)
    {
        // The low byte is masked to 0 to 255, while the high byte keeps its sign. For example, lo
        // 0x34 with hi 0x12 gives 0x1234; lo 0x34 with hi (byte)0xFF gives -256 + 52 = -204, whose
        // short bit pattern is 0xFF34.
        return (short)((loByte & 0x00FF) + (hiByte * 0x0100));
    }

    public static final byte HI_UINT16(int value)
    {
        // Bits 8 to 15 of value; for example 0x1234 gives 0x12, and any bits above 15 are
        // discarded by the mask.
        return (byte) ((value >> 8)  & 0x00FF);
    }

    public static final byte LO_UINT16(int value)
    {
        // Bits 0 to 7 of value; for example 0x1234 gives 0x34, and 0xFF becomes the byte -1.
        return (byte) (value & 0x00FF);
    }

}
