/*
 * Manages one Bluetooth LE GATT link to a logger or gateway and drives all command traffic over
 * it. Public send methods post work to a main-looper handler, which sets currentCommand and
 * theProcessor and then writes the request to a command characteristic. HoboGattCallback routes
 * each notification by command type to listeners, subjects or the next queued command. Connecting
 * runs a fixed chain: service discovery, notification setup, key or auth exchange, revision reads,
 * header read, status, then alarm state. Two further callbacks run radio firmware updates, pacing
 * chunks by zipping pending commands with write completions, and a rescheduled timer fails the
 * connection after a period of silence.
 */
package com.dalmetor.hobo.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.FlurryWrapper;
import com.dalmetor.hobo.GatewayStatus;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.CommandAlarmChirp;
import com.dalmetor.hobo.commands.CommandAuth;
import com.dalmetor.hobo.commands.CommandBootLoad;
import com.dalmetor.hobo.commands.CommandChirp;
import com.dalmetor.hobo.commands.CommandControlPhCal;
import com.dalmetor.hobo.commands.CommandDFUWrite;
import com.dalmetor.hobo.commands.CommandGetAlarmState;
import com.dalmetor.hobo.commands.CommandGetPhCalibration;
import com.dalmetor.hobo.commands.CommandGetRefReading;
import com.dalmetor.hobo.commands.CommandGetRemSens;
import com.dalmetor.hobo.commands.CommandGetWaterParam;
import com.dalmetor.hobo.commands.CommandKey;
import com.dalmetor.hobo.commands.CommandLcdLaunch;
import com.dalmetor.hobo.commands.CommandNewRead64;
import com.dalmetor.hobo.commands.CommandPIC_DFUProgDev;
import com.dalmetor.hobo.commands.CommandPasskey;
import com.dalmetor.hobo.commands.CommandRadioResetDevice;
import com.dalmetor.hobo.commands.CommandReadHeader;
import com.dalmetor.hobo.commands.CommandSecureWrite;
import com.dalmetor.hobo.commands.CommandStartStopBtn;
import com.dalmetor.hobo.commands.CommandStatus64;
import com.dalmetor.hobo.commands.CommandStopLgr;
import com.dalmetor.hobo.commands.CommandWrite;
import com.dalmetor.hobo.commands.CommandWrite12;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.LoggerFirmwarePICUpdateAction;
import com.dalmetor.hobo.commands.LoggerFirmwareRadioUpdateAction;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.LoggerSecureFirmwareUpdate;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.OnsetCommandProcessor;
import com.dalmetor.hobo.commands.OnsetCommandWithCharacteristic;
import com.dalmetor.hobo.commands.ReadoutListener;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.commands.gateway.CommandGatewayName;
import com.dalmetor.hobo.commands.gateway.CommandGatewayNetwork;
import com.dalmetor.hobo.commands.gateway.CommandGatewayStatus;
import com.dalmetor.hobo.connected.AlarmChirpResponse;
import com.dalmetor.hobo.connected.FirmwareProcessListener;
import com.dalmetor.hobo.connected.GatewayStatusListener;
import com.dalmetor.hobo.connected.LaunchListener;
import com.dalmetor.hobo.connected.PasskeyResponse;
import com.dalmetor.hobo.connected.StartStopLoggerResponse;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.device.config.LoggerUpdateListener;
import com.dalmetor.hobo.device.config.PhCalibration;
import com.dalmetor.hobo.device.config.PhCalibrationControl;
import com.dalmetor.hobo.device.config.RemoteWaterSensorLoggerProperties;
import com.dalmetor.hobo.device.sensors.DeviceSensorManager;
import com.dalmetor.hobo.device.sensors.SensorAbsolutePressure;
import com.dalmetor.hobo.device.sensors.SensorType;
import com.dalmetor.hobo.device.sensors.SensorWaterDepth;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Each instance tracks one connection at a time: currentCommand, connectedGatt and the many flags
 * are instance fields shared by the public senders and all three callbacks.
 */
public final class GattManager implements Gatt {

    /**
     * Seconds of silence before ConnectionTimeoutExceeded fires for ordinary devices;
     * resetConnectionTimer picks this or the DFU value by connectedDevice.isDFUDevice().
     */
    private static final int CONNECTION_TIMEOUT_SECONDS = 60;
    /**
     * Longer silence window, used when connectedDevice.isDFUDevice() is true.
     */
    private static final int DFU_CONNECTION_TIMEOUT_SECONDS = 120;
    private static final Logger LOG = LoggerFactory.getLogger(GattManager.class);
    /**
     * Byte count requested by the CommandReadHeader issued after the revision reads, starting at
     * offset 0.
     */
    private static final int DEVICE_HEADER_READ_SIZE = 1024;
    /**
     * Service that must be present after discovery; without it HoboGattCallback disconnects and
     * refreshes the cache.
     */
    private static final UUID ONSET_CMD_SERVICE = UUID.fromString("65e16e4f-ed4e-4641-ac49-83ccbce6cbcf");
    /**
     * Request and response characteristic: commands are written here and most responses arrive
     * here as notifications.
     */
    public static final UUID ONSET_CMD_CHARACTERISTIC = UUID.fromString("65e16f4f-ed4e-4641-ac49-83ccbce6cbcf");
    /**
     * Second notifying characteristic, enabled only for non-gateway devices; PIC_DFUPROGDEV chunks
     * are written here and answered here.
     */
    public static final UUID ONSET_CMD_DATA_CHARACTERISTIC = UUID.fromString("65e16f52-ed4e-4641-ac49-83ccbce6cbcf");
    /**
     * Descriptor written with ENABLE_NOTIFICATION_VALUE on each characteristic whose notifications
     * are wanted, both here and in the firmware callbacks.
     */
    private static final UUID ONSET_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Service DFUGattCallack requires; if it is absent, that callback disconnects with
     * establishingConnection set.
     */
    private static final UUID NORDIC_CMD_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    /**
     * Control characteristic whose notifications are passed to radioUpdate.processResponse.
     */
    public static final UUID NORDIC_CMD_CHARACTERISTIC = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID NORDIC_CMD_DATA_CHARACTERISTIC = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    /**
     * Built from two raw longs; aliased below as the secure command service.
     */
    public static final UUID DEFAULT_SERVICE_UUID_STR = new UUID( 279658205548544L, -9223371485494954757L );

    /**
     * Service SecureGattCallack looks up, and the one setupDFUUpdateSubscriptions writes to when
     * OnsetUtil.usesSecureFWUpdate is true for the model.
     */
    public static final UUID NORDIC_SECURE_COMMAND_SERVICE_UUID_STR = DEFAULT_SERVICE_UUID_STR;

    /**
     * Secure control point: notifications are enabled on it after discovery, and its notifications
     * carry command results.
     */
    public static final UUID NORDIC_SECURE_CONTROL_POINT_UUID_STR = UUID.fromString( "8EC90001-F315-4F60-9FB8-838830DAEA50" );

    /**
     * Secure packet characteristic; a completed write here advances SECURE_WRITE chunking.
     */
    public static final UUID NORDIC_SECURE_PACKET_UUID_STR = UUID.fromString( "8EC90002-F315-4F60-9FB8-838830DAEA50" );


    /**
     * Service read after authentication for the two revision characteristics below.
     */
    private static final UUID ONSET_DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * First revision read; for MX1101, MX1102 and MX2001 it fills radioVersion, for other models
     * picsVersion.
     */
    private static final UUID ONSET_DEVICE_FW_REVISION_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Second revision read, with the opposite mapping; its completion triggers the header read.
     */
    private static final UUID ONSET_DEVICE_SW_REVISION_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    /**
     * Emits once per completed write of a PIC_DFUPROGDEV chunk to the data characteristic; zipped
     * with picPendingCommand.
     */
    private final PublishSubject<Void> picCommandWriten = PublishSubject.create();
    /**
     * Next PIC command, chosen when a data notification arrives; it is written only when paired
     * with a write completion.
     */
    private final PublishSubject<OnsetCommandWithCharacteristic> picPendingCommand = PublishSubject.create();
    /**
     * Emits on every DFU or secure write completion, and once up front when an update launches so
     * the first pending command is released immediately.
     */
    private final PublishSubject<Void> dfuCommandWritten = PublishSubject.create();
    /**
     * Next DFU command; the nth item pairs with the nth write completion in
     * setupDFUUpdateSubscriptions.
     */
    private final PublishSubject<OnsetCommandWithCharacteristic> dfuPendingCommand = PublishSubject.create();
    /**
     * Carries NEWREAD64 values while the pH calibration check runs, in place of the status
     * listener calls.
     */
    private final PublishSubject<ArrayList<Number>> pHCalibrationStatus = PublishSubject.create();
    /**
     * Emits the control type of each completed CONTROLPHCALIBRATION command.
     */
    private final PublishSubject<PhCalibrationControl> pHCalibrationControlCompleted = PublishSubject.create();
    /**
     * Keep-alive for the pH poll; a BehaviorSubject, so the value emitted in
     * startpHCalibrationCheck still reaches the zip that subscribes right after it.
     */
    private final BehaviorSubject<Void> pHKeepAliveCommandComplete = BehaviorSubject.create();
    /**
     * RSSI values from onReadRemoteRssi, emitted only when the read status is 0.
     */
    private final PublishSubject<Integer> signalStrength = PublishSubject.create();
    /**
     * Completed gateway configuration commands, emitted once theProcessor reports completion.
     */
    private final PublishSubject<OnsetCommand> commandResult = PublishSubject.create();
    /**
     * Each listener set is a WeakHashMap with null values, so subscribers are held weakly and one
     * that nothing else references can vanish without unsubscribing.
     */
    private final Map<HoboConnectionListener, Void> listeners = new WeakHashMap<>();
    private final Map<HoboStatusListener, Void> statusListeners = new WeakHashMap<>();
    private final Map<GatewayStatusListener, Void> gatewayStatusListeners = new WeakHashMap<>();
    private final Map<ReadoutListener, Void> readoutListeners = new WeakHashMap<>();
    private final Map<ReadoutListener, Void> readoutProgressListeners = new WeakHashMap<>();
    private final Map<FirmwareProcessListener, Void> firmwareListeners = new WeakHashMap<>();
    private final Map<LaunchListener, Void> launchListeners = new WeakHashMap<>();
    private final Map<LoggerUpdateListener, Void> updateListeners = new WeakHashMap<>();
    private final DeviceSensorManager sensorManager;
    private final UserPreferences prefManager;
    private final DeviceStore deviceStore;
    private final FlurryWrapper flurry;
    private final Handler handler;
    private final DeviceLaunchPropertyManager propManager;
    /**
     * Modulus and base for the key exchange: the public value sent in CommandKey is base raised to
     * a random private key, mod modulus.
     */
    private final BigInteger modulus;
    private final BigInteger base;
    /**
     * Runs ConnectionTimeoutExceeded, so that task fires on the executor rather than on the main
     * looper.
     */
    @Inject @Named("connectionMonitor") private ScheduledExecutorService executor;
    /**
     * Only DISCONNECTING is tested: while it is set, HoboGattCallback ignores connection-state
     * callbacks.
     */
    private GattManagerState currentState;
    /**
     * Queue handed in by kickoffCommands; null until then, and resumeCommandAction polls it after
     * each acknowledged configuration step.
     */
    private Queue<OnsetCommand> activeCommandQueue;
    private LoggerLaunchProperties originalLaunchProperties;
    private AlarmChirpResponse alarmChirpCallback;
    private PasskeyResponse passKeyCallback;
    private StartStopLoggerResponse startStopCallback;
    /**
     * Command whose response is expected; volatile because it is written on the main looper and on
     * the io scheduler, and read in GATT callbacks.
     */
    private volatile OnsetCommand currentCommand;
    private LoggerFirmwareRadioUpdateAction radioUpdate;
    private LoggerFirmwarePICUpdateAction picUpdate;
    private LoggerSecureFirmwareUpdate secureUpdate;
    private Subscription dfuCommands;
    private Subscription picWriteCommands;
    private Subscription pHCalibrationCheck;
    private ReadoutParser theParser;
    /**
     * Replaced together with currentCommand for commands answered on the command characteristic;
     * handlers act on a response that spans several notifications only after isCommandComplete
     * turns true.
     */
    private volatile OnsetCommandProcessor theProcessor;
    private LoggerReadoutAction theReadoutAction;
    private HoboDevice connectedDevice;
    /**
     * Set when a connect request runs and cleared by disconnectGatt; most senders check it for
     * null before writing.
     */
    private volatile BluetoothGatt connectedGatt;
    /**
     * Stops a second discovery when the connected state is reported more than once; reset before
     * each connect.
     */
    private volatile boolean didRequestServices;
    private String loggerPasskey;
    /**
     * Set just before reconnecting after a radio update, so the next READHEADER reports
     * onRadioUpdateComplete instead of going on to status.
     */
    private boolean hoboReconnectionFromFirmwareReboot;
    /**
     * Tells the KEYCOMMAND handler whether the key response belongs to setLoggerPasskey or to
     * authentication.
     */
    private boolean settingPasskey;
    /**
     * Set by abortReadout; acted on only when the next DATAREAD block completes.
     */
    private boolean cancelReadoutRequested;
    private boolean readoutCanceled;
    /**
     * Set after the PIC reset pause; a later CLRREAD response then reports PIC update completion
     * instead of readout completion.
     */
    private boolean didIssuePICReset;
    private boolean picUpdateSuccess;
    private boolean radioFirmwareUpdateSuccess;
    private boolean isLoggerLaunching;
    /**
     * True from a NEWREAD64 response until the GETALARMSTATE response; exposed by
     * isUpdatingStatus.
     */
    private boolean isPingingRemoteDevice;
    private boolean isUpdatingPIC;
    private boolean isConfiguringLogger;
    private boolean isUpdatingLogger;
    private boolean isLoggerLocked;
    /**
     * Set once command-characteristic notifications are requested, so the first descriptor write
     * completion goes on to enable data-characteristic notifications.
     */
    private boolean needsDataNotificationRequest;
    private boolean readingOut;
    /**
     * False while a kicked-off command queue runs; starts true so nothing is reported busy before
     * the first kickoff.
     */
    private boolean actionComplete = true;
    private boolean isFWUpdating = false;
    private boolean pHCalibrationCheckRunning = false;
    private Context context;
    private FirmwareUtil fwUtility;
    /**
     * Set by cancelFirmwareUpdate when a radio update is cancelled; together with the success flag
     * it decides whether to reconnect after the DFU link drops.
     */
    private boolean radioCancel;
    private short picsVersion;
    private short radioVersion;

    /**
     * One callback each for ordinary connections, legacy radio updates and secure radio updates;
     * the one passed to connectGatt decides how all events on that link are handled.
     */
    private final BluetoothGattCallback gattCallback = new HoboGattCallback();
    private final BluetoothGattCallback gattFWCallback = new DFUGattCallack();
    private final BluetoothGattCallback gattSecureFWCallback = new SecureGattCallack();

    /**
     * Hot stream of completed gateway configuration commands; only commands completing after
     * subscription are seen.
     */
    @Override
    public Observable<OnsetCommand> getCommandResults() {
        return commandResult;
    }

    /**
     * Writes any command on the command characteristic from the main looper; its response is
     * handled by HoboGattCallback according to its type, for example the gateway status chain.
     * Without a gatt or service the command is dropped with a warning.
     */
    @Override
    public void sendBasicCommand(final OnsetCommand command) {
        this.handler.post(() -> {
            if (connectedGatt != null) {
                final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                if (cmdService != null) {
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = command;
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null cmdService");
                }
            } else {
                LOG.warn("Encountered null connectedGatt");
            }
        });
    }

    /**
     * Tears down a connection that could not be completed: fails any pending launch or update,
     * stops the timer, marks DISCONNECTING so later state callbacks are ignored, tells connection
     * listeners, then disconnects, refreshes the cache and closes.
     */
    private void failConnection(final BluetoothGatt gatt) {
        // isLoggerLaunching is left set here; only isUpdatingLogger is cleared.
        if (isLoggerLaunching) {
            LOG.warn("Triggering failed launch...");
            for (LaunchListener listener : ImmutableSet.copyOf(launchListeners.keySet())) {
                listener.onLaunchComplete(false);
            }
        }
        if (isUpdatingLogger) {
            LOG.warn("Triggering failed update...");
            isUpdatingLogger = false;
            for (LoggerUpdateListener listener : ImmutableSet.copyOf(updateListeners.keySet())) {
                listener.onUpdateComplete(false);
            }
        }
        stopConnectionTimer();
        updateCurrentGattState(GattManagerState.DISCONNECTING);
        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
            listener.onFailure(connectedDevice);
        }
        gatt.disconnect();
        // The refresh uses the connectedGatt field rather than the gatt argument; its result is
        // only logged.
        LOG.info("Attempting Android BT refresh: {}", refreshDeviceCache());
        gatt.close();
    }

    /**
     * Writes a PIC firmware command directly, outside the zip pacing, to the characteristic the
     * command names within ONSET_CMD_SERVICE. It is used for the first command after BOOTLOAD and
     * after reset, query, completion and verify responses; theProcessor is not replaced.
     */
    private void sendPICDFUCommand(final OnsetCommandWithCharacteristic theCommand) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(theCommand.getCharacteristic());
                currentCommand = theCommand;
                byte[] commandRequestBytes = currentCommand.getCommandRequestBytes();
                cmdChar.setValue(commandRequestBytes);
                LOG.info("sendPDFUCommand Sending " + currentCommand.getCommandType().toString() + " command.");
                LOG.info("writing <" + OnsetUtil.bytesToHex(commandRequestBytes) + "> to characteristic " + theCommand.getCharacteristic().toString());
                // The timer is stopped before a verify command, so a slow verification does not
                // trigger ConnectionTimeoutExceeded.
                if (currentCommand.getCommandType().equals(OnsetCommand.CommandType.PIC_DFUVERIFYPROGRAM)) {
                    stopConnectionTimer();
                }
                connectedGatt.writeCharacteristic(cmdChar);
            }
        });
    }

    // Zip pending commands with write completions so one command is written at a time.
    private void setupPICWriteSubscription() {
        LOG.debug("Initializing subscriptions for PIC write commands.");
        // Dropping the previous subscription discards whatever it had buffered, so a new PIC
        // update starts with no leftover pairings.
        if (picWriteCommands != null) {
            picWriteCommands.unsubscribe();
        }
        // zip pairs items by position: the nth pending command is released only with the nth write
        // completion, and a spare completion waits for the next command.
        picWriteCommands = picPendingCommand.zipWith(picCommandWriten, new Func2<OnsetCommandWithCharacteristic, Void, OnsetCommandWithCharacteristic>() {
            @Override
            public OnsetCommandWithCharacteristic call(OnsetCommandWithCharacteristic onsetCommand, Void aVoid) {
                return onsetCommand;
            }
        }).observeOn(Schedulers.io()).subscribe(new Action1<OnsetCommandWithCharacteristic>() {
            @Override
            public void call(OnsetCommandWithCharacteristic onsetCommandWithCharacteristic) {
                // Runs on the io scheduler, not the main looper; the write repeats the steps of
                // sendPICDFUCommand.
                BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(onsetCommandWithCharacteristic.getCharacteristic());
                currentCommand = onsetCommandWithCharacteristic;
                byte[] commandRequestBytes = currentCommand.getCommandRequestBytes();
                cmdChar.setValue(commandRequestBytes);
                LOG.info("picWrite Subscription Sending " + currentCommand.getCommandType().toString() + " command.");
                LOG.info("picWrite Subscription writing <" + OnsetUtil.bytesToHex(commandRequestBytes) + "> to characteristic " + onsetCommandWithCharacteristic.getCharacteristic().toString());
                if (currentCommand.getCommandType().equals(OnsetCommand.CommandType.PIC_DFUVERIFYPROGRAM)) {
                    stopConnectionTimer();
                }
                connectedGatt.writeCharacteristic(cmdChar);
            }
        });
    }

    /**
     * Guice builds this with its collaborators; modulus and base arrive as ints and are widened to
     * BigInteger for modPow. The handler is bound to the main looper, so every posted send runs
     * there in posting order.
     */
    @Inject
    public GattManager(DeviceSensorManager sensorManager, UserPreferences prefManager, DeviceStore deviceStore, FlurryWrapper flurry, DeviceLaunchPropertyManager propManager, @Named("dhModulus") int modulus, @Named("dhBase") int base) {
        this.sensorManager = sensorManager;
        this.prefManager = prefManager;
        this.deviceStore = deviceStore;
        this.flurry = flurry;
        this.propManager = propManager;
        this.handler = new Handler(Looper.getMainLooper());
        this.modulus = BigInteger.valueOf(modulus);
        this.base = BigInteger.valueOf(base);
    }

    /**
     * Restarts the silence timeout: cancels any pending task and schedules
     * ConnectionTimeoutExceeded after 60 seconds, or 120 for a DFU device. Requires
     * connectedDevice to be set. Calling it at each handshake step and notification makes the
     * limit measure silence, not total time.
     */
    public void resetConnectionTimer() {
        if (connectionTimer != null) {
            // connectionTimer is overwritten below, so without this cancel the old timeout would
            // stay armed.
            connectionTimer.cancel(true);
        }
        int timeoutSeconds = connectedDevice.isDFUDevice() ? DFU_CONNECTION_TIMEOUT_SECONDS : CONNECTION_TIMEOUT_SECONDS;
        LOG.info("Resetting Connection Timer...");
        connectionTimer = executor.schedule(new ConnectionTimeoutExceeded(), timeoutSeconds, TimeUnit.SECONDS);
    }

    /**
     * Cancels and forgets the pending timeout; with no timer set it does nothing.
     */
    public void stopConnectionTimer() {
        if (connectionTimer != null) {
            LOG.info("Stopping Connection Timer...");
            connectionTimer.cancel(true);
            connectionTimer = null;
        }
    }
    /**
     * Pending timeout task, or null after stopConnectionTimer.
     */
    private Future<?> connectionTimer;

    /**
     * Only setter of currentState; the parameter shadows the field.
     */
    private void updateCurrentGattState(GattManagerState currentState) {
        LOG.info("Updating currentState to {}", currentState);
        this.currentState = currentState;
    }

    /**
     * Reports whether a NEWREAD64 poll has started and not yet reached its GETALARMSTATE response.
     */
    public boolean isUpdatingStatus() {
        return isPingingRemoteDevice;
    }

    /**
     * Requests STATUS64. fromReadout decides where the response goes: true sends it to readout
     * listeners and clears readoutCanceled; false continues the connect chain, with pH calibration
     * first for MX2501, otherwise onConnect and alarm state.
     */
    @Override
    public void sendStatus64Command(final boolean fromReadout) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                readingOut = fromReadout;
                if (readingOut) {
                    readoutCanceled = false;
                }
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandStatus64();
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Requests current readings; the completed response either feeds the pH check or notifies
     * status listeners and continues a poll chain. The pH check calls this once per keep-alive.
     */
    @Override
    public void sendNewRead64Command() {
        this.handler.post(() -> {
            if (connectedGatt != null) {
                final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                if (cmdService != null) {
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = new CommandNewRead64(connectedDevice, sensorManager, null, prefManager.getSavedUnits());
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null cmdService");
                }
            } else {
                LOG.warn("Encountered null connectedGatt");
            }
        });
    }

    /**
     * Last step of the connect and poll chains; its response clears isPingingRemoteDevice and
     * notifies status listeners.
     */
    @Override
    public void sendGetAlarmState() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandGetAlarmState(connectedDevice, sensorManager);
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Sent for MX2501 after STATUS64 in place of an immediate onConnect; the response stores the
     * calibration and only then reports the connection.
     */
    @Override
    public void sendGetPhCalibration(LoggerStatus status) {
        this.handler.post(() -> {
            if (connectedGatt != null) {
                final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                if (cmdService != null) {
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = new CommandGetPhCalibration(status);
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null cmdService");
                }
            } else {
                LOG.warn("Encountered null connectedGatt");
            }
        });
    }

    /**
     * Second half of the key handshake: after a KEYCOMMAND response, picks a passkey and sends it
     * encrypted with keyResponse as CommandAuth. A locked gateway derives its passkey from serial
     * number and account passkey; a locked logger uses the saved passkey; an unlocked device, or a
     * locked logger with none saved, uses the empty string.
     */
    @Override
    public void sendEncryptedAuthCommand(final byte[] keyResponse) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        // The store is opened and closed around the single lookup; a close failure
                        // is only logged.
                        deviceStore.open();
                        String savedPasskey = deviceStore.getPasskey(connectedDevice);
                        try {
                            deviceStore.close();
                        } catch (IOException e) {
                            LOG.error(e.getMessage());
                        }
                        String passkey = "";
                        if (isLoggerLocked) {
                            if (connectedDevice.isGateway()) {
                                passkey = OnsetUtil.generateHOBOlinkPassKey(connectedDevice.getSerialNumber(), prefManager.getAccountPassKey());
                            } else if (savedPasskey != null) {
                                passkey = savedPasskey;
                            }
                        }
                        // Saved or Default in this log reflects only whether a saved passkey
                        // exists, not which passkey was chosen.
                        LOG.info(String.format("Logger %s, Using %s Passkey", isLoggerLocked ? "Is Locked" : "Is Not Locked", savedPasskey != null ? "Saved" : "Default"));
                        // Resetting here keeps the timeout counting from this handshake step.
                        resetConnectionTimer();
                        currentCommand = new CommandAuth(OnsetUtil.encryptPasskey(passkey, keyResponse));
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Asks for remote sensor properties with an empty payload; the response handler reads
     * doUpdateDatabase to decide whether to store them, and its path then depends on
     * isLoggerLaunching.
     */
    @Override
    public void sendGetRemoteSensorProperties() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandGetRemSens(new byte[] {}, true);
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Reached from GETREMSENS when not launching; the response compares water level and density
     * with the header values and then requests STATUS64.
     */
    @Override
    public void sendGetWaterParamProperties() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandGetWaterParam();
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Only records the request; the readout stops when the current DATAREAD block completes,
     * through cancelReadout.
     */
    @Override
    public void abortReadout() {
        cancelReadoutRequested = true;
    }

    /**
     * Ends a readout: clears the request, marks it canceled so later DATAREAD, STATUS64 and
     * CLRREAD responses are not reported to readout listeners, frees the action and empties the
     * queue of remaining blocks.
     */
    private void cancelReadout() {
        cancelReadoutRequested = false;
        readingOut = false;
        readoutCanceled = true;
        actionComplete = true;
        activeCommandQueue.clear();
    }

    /**
     * Requires kickoffCommands to have set activeCommandQueue; once emptied, the next
     * resumeCommandAction reports completion.
     */
    @Override
    public void clearCommandQueue() {
        activeCommandQueue.clear();
    }


    /**
     * Starts an ordinary connection. Context, device and lock flag are stored at once; the posted
     * part resets didRequestServices, marks CONNECTING and starts the timeout. autoConnect is
     * false, so this is a direct attempt, and on API 23 and later the LE transport is requested
     * explicitly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void connectToBluetoothGatt(final Context context, final HoboDevice hobo, boolean isLocked) {
        this.context = context;
        connectedDevice = hobo;
        isLoggerLocked = isLocked;
        this.handler.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                didRequestServices = false;
                updateCurrentGattState(GattManagerState.CONNECTING);
                resetConnectionTimer();
                LOG.info("Requesting Connection From Android OS To {} @ {}", hobo.getSerialNumber(), hobo.getAddress());
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(hobo.getAddress());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectedGatt = btDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    connectedGatt = btDevice.connectGatt(context, false, gattCallback);
                }
            }
        });
    }

    /**
     * Connects for a radio firmware update. The callback depends on OnsetUtil.usesSecureFWUpdate
     * for the model: SecureGattCallack when true, DFUGattCallack otherwise. No timeout starts
     * here; the callbacks start one on connect for DFU devices.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void connectToDFUDevice(final Context context, final HoboDevice hobo) {
        this.context = context;
        connectedDevice = hobo;
        this.handler.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                LOG.info("Requesting FW Connection From Android OS To {} @ {}", connectedDevice.getSerialNumber(), connectedDevice.getAddress());
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectedDevice.getAddress());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectedGatt = btDevice.connectGatt(context, false, OnsetUtil.usesSecureFWUpdate( hobo.getModelNumber() ) ? gattSecureFWCallback : gattFWCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    connectedGatt = btDevice.connectGatt(context, false, OnsetUtil.usesSecureFWUpdate( hobo.getModelNumber() ) ? gattSecureFWCallback : gattFWCallback);
                }
            }
        });
    }

    /**
     * Reconnects with HoboGattCallback after a radio update drops the DFU link, reusing the stored
     * context and device. Unlike connectToBluetoothGatt it starts no timer; the first reset
     * happens when services are requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void reconnectToHoboAfterFirmwareReboot() {
        this.handler.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                didRequestServices = false;
                updateCurrentGattState(GattManagerState.CONNECTING);
                LOG.info("Requesting FW Reconnection After Reboot To {} @ {}", connectedDevice.getSerialNumber(), connectedDevice.getAddress());
                BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(connectedDevice.getAddress());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectedGatt = btDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    connectedGatt = btDevice.connectGatt(context, false, gattCallback);
                }
            }
        });
    }

    @Override
    public boolean isReconnectFromFWReboot() {
        return hoboReconnectionFromFirmwareReboot;
    }

    // Clears the Android GATT service cache through the hidden refresh() method.
    private boolean refreshDeviceCache(){
        // Returns false if the method cannot be found or invoked; any exception is logged and
        // swallowed, so callers still go on to close the link.
        boolean myResult = false;
        try {
            Method refreshMethod = connectedGatt.getClass().getMethod("refresh");
            if(refreshMethod!=null){
                myResult = (Boolean) refreshMethod.invoke(connectedGatt);
                LOG.info("Invoked Refresh via reflection.  Result: "+myResult);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            LOG.error("An exception occured while refreshing device");
        }
        return myResult;
    }

    /**
     * Needs context when no device is set, since it then returns the empty-string resource.
     */
    @Override
    public String getConnectedDeviceName() {
        return connectedDevice != null ? connectedDevice.getName() : context.getString(R.string.empty);
    }

    public BluetoothGatt getConnectedGatt() {
        return connectedGatt;
    }

    /**
     * Posted teardown: stops the timer, marks DISCONNECTING so HoboGattCallback ignores late state
     * changes, resets readout, launch and update flags, drops both firmware pacing subscriptions
     * and the pH poll, then closes the gatt. It closes without calling disconnect and notifies no
     * listener.
     */
    @Override
    public void disconnectGatt() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Disconnecting...");
                stopConnectionTimer();
                updateCurrentGattState(GattManagerState.DISCONNECTING);
                cancelReadoutRequested = false;
                isLoggerLaunching = false;
                isUpdatingLogger = false;
                readingOut = false;
                actionComplete = true;
                if (picWriteCommands != null) { picWriteCommands.unsubscribe(); }
                if (dfuCommands != null) { dfuCommands.unsubscribe(); }
                stoppHCalibrationCheck();
                if (connectedGatt != null) {
                    connectedGatt.close();
                    // Clearing connectedGatt makes later posted senders log a warning instead of
                    // writing to a closed handle.
                    connectedGatt = null;
                    currentCommand = null;
                    LOG.info("Closed connectedGatt");
                } else {
                    LOG.warn("Encountered null connectedGatt during attempt to disconnect");
                }
            }
        });
    }

    /**
     * Starts a sequence: takes ownership of the queue, marks the action incomplete, restarts the
     * timeout and writes the first command. Each acknowledged configuration step in
     * HoboGattCallback calls resumeCommandAction, which writes the next, so the queue goes out one
     * command at a time. The queue must hold at least one command.
     */
    @Override
    public void kickoffCommands(Queue<OnsetCommand> theCommandQueue) {
        this.handler.post(() -> {
            if (connectedGatt != null) {
                LOG.debug("Kicking off Commands....");
                actionComplete = false;
                activeCommandQueue = theCommandQueue;
                final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                if (cmdService != null) {
                    resetConnectionTimer();
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = activeCommandQueue.poll();
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null cmdService.");
                }
            } else {
                LOG.warn("Encountered null connectedGatt.");
            }
        });
    }

    /**
     * Appends to the running queue; requires a prior kickoffCommands.
     */
    @Override
    public void addCommands(Queue<OnsetCommand> newCommands) {
        activeCommandQueue.addAll(newCommands);
    }

    /**
     * Writes the next queued command or, with the queue empty, finishes the action: marks it
     * complete, stops the timer, reports launch success if launching, clears isUpdatingLogger and
     * tells every update listener it succeeded. Update listeners hear this even when no update was
     * running.
     */
    @Override
    public void resumeCommandAction() {
        this.handler.post(() -> {
            LOG.info("Resuming Command Action");
            if (!activeCommandQueue.isEmpty()) {
                if (connectedGatt != null) {
                    BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = activeCommandQueue.poll();
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        boolean success = connectedGatt.writeCharacteristic(cmdChar);
                        if (success) {
                            LOG.info("The writeCharacteristic was initiated successfully");
                        } else {
                            // writeCharacteristic returns false when the stack does not start the
                            // write; one retry follows after 200 ms on the same thread, and a
                            // second refusal is only logged.
                            LOG.warn("The writeCharacteristic was NOT initiated, trying again");
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                LOG.warn("Interrupted while waiting to retry");
                                e.printStackTrace();
                            }
                            BluetoothGattCharacteristic retryCmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                            retryCmdChar.setValue(currentCommand.getCommandRequestBytes());
                            boolean retryStatus = connectedGatt.writeCharacteristic(retryCmdChar);
                            if (retryStatus) {
                                LOG.info("The retry writeCharacteristic was initiated successfully");
                            } else {
                                LOG.warn("The retry writeCharacteristic was NOT initiated");
                            }
                        }
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            } else {
                LOG.info("activeCommandQueue IS EMPTY -- We're done!");
                onConfigurationFinished(true);
                if (isUpdatingLogger) {
                    isUpdatingLogger = false;
                }
                for (LoggerUpdateListener listener : ImmutableSet.copyOf(updateListeners.keySet())) {
                    listener.onUpdateComplete(true);
                }
            }
        });
    }

    /**
     * Called only from resumeCommandAction, with true. Launch listeners are told once, since
     * isLoggerLaunching is cleared before they are notified.
     */
    private void onConfigurationFinished(boolean successful) {
        actionComplete = true;
        stopConnectionTimer();
        if (isLoggerLaunching) {
            isLoggerLaunching = false;
            for (LaunchListener listener : ImmutableSet.copyOf(launchListeners.keySet())) {
                listener.onLaunchComplete(successful);
            }
        }
    }

    /**
     * Replaces the expected command and its processor without writing anything; the next
     * notification is routed by this command's type.
     */
    @Override
    public void setCurrentCommand(OnsetCommand theCommand) {
        currentCommand = theCommand;
        theProcessor = new OnsetCommandProcessor(theCommand);
    }

    /**
     * Storage only; nothing in this class reads theReadoutAction or theParser apart from the two
     * getters.
     */
    public void saveReadoutAction(LoggerReadoutAction theReadoutAction) {
        this.theReadoutAction = theReadoutAction;
    }

    public LoggerReadoutAction getReadoutAction() {
        return theReadoutAction;
    }

    public void saveReadoutParser(ReadoutParser theParser) {
        this.theParser = theParser;
    }

    public ReadoutParser getReadoutParser() {
        return theParser;
    }

    /**
     * False from kickoffCommands until the queue empties, a readout ends or is canceled, or
     * disconnectGatt runs.
     */
    @Override
    public boolean isActionComplete() {
        return actionComplete;
    }

    /**
     * Weak registration: the map holds no strong reference, and registering the same listener
     * twice keeps one entry.
     */
    @Override
    public void subscribe(HoboConnectionListener listener) {
        listeners.put(listener, null);
    }

    @Override
    public void unsubscribe(HoboConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void subscribeToStatus(HoboStatusListener listener) {
        statusListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromStatus(HoboStatusListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void subscribeToGatewayStatus(GatewayStatusListener listener) {
        gatewayStatusListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromGatewayStatus(GatewayStatusListener listener) {
        gatewayStatusListeners.remove(listener);
    }

    @Override
    public void subscribeToReadout(ReadoutListener listener) {
        readoutListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromReadout(ReadoutListener listener) {
        readoutListeners.remove(listener);
    }

    @Override
    public void subscribeToReadoutProgress(ReadoutListener listener) {
        readoutProgressListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromReadoutProgress(ReadoutListener listener) {
        readoutProgressListeners.remove(listener);
    }

    @Override
    public void subscribeToFirmware(FirmwareProcessListener listener) {
        firmwareListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromFirmware(FirmwareProcessListener listener) {
        firmwareListeners.remove(listener);
    }

    /**
     * Sends CommandChirp and logs an analytics event carrying the serial number.
     */
    @Override
    public void pageConnectedLogger() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandChirp();
                        flurry.logEventWithParams(context.getString(R.string.Event_Page_Event), getSerialNumberParam());
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * The callback is kept for the ALARMCHIRP branch of the notification handler, which calls it
     * only when no command queue is pending; otherwise the queue resumes instead.
     */
    @Override
    public void clearAudibleAlarm(final AlarmChirpResponse callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandAlarmChirp(true);
                        flurry.logEventWithParams(context.getString(R.string.Event_Clear_Alarm_Chirp), getSerialNumberParam());
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        alarmChirpCallback = callback;
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Enters boot loading after stopping the timeout. bootRadio false marks a PIC update, so the
     * BOOTLOAD response sets up PIC pacing and starts it; true leaves isUpdatingPIC false and the
     * BOOTLOAD response does nothing more. Success flags and radioCancel are cleared first.
     */
    @Override
    public void sendBootLoadCommand(final boolean bootRadio, final FirmwareUtil fwUtility) {
        this.fwUtility = fwUtility;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                stopConnectionTimer();
                if (connectedGatt != null) {
                    BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandBootLoad(bootRadio);
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        isUpdatingPIC = !bootRadio;
                        picUpdateSuccess = false;
                        radioFirmwareUpdateSuccess = false;
                        radioCancel = false;
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        boolean sentBootLoad = connectedGatt.writeCharacteristic(cmdChar);
                        LOG.info("Sent BootLoad command: " + sentBootLoad + " with reboot option: " + bootRadio);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Starts the update on an already open firmware link, for the case where onDescriptorWrite
     * found a DFU device and only reported onConnect. The casts pick the callback matching the one
     * connectToDFUDevice chose by the same model test.
     */
    @Override
    public void startDFURecovery(final FirmwareUtil fwUtility) {
        this.fwUtility = fwUtility;
        if(OnsetUtil.usesSecureFWUpdate( connectedDevice.getModelNumber() ))
        {
            ((SecureGattCallack)gattSecureFWCallback).launchSecureFirmwareUpdate();
        }
        else {
            ((DFUGattCallack)gattFWCallback).launchRadioFirmwareUpdate();
        }
    }

    /**
     * Cancels whichever of picUpdate and radioUpdate has been created and returns true if at least
     * one existed. A radio cancel also sets radioCancel, which makes the DFU disconnect handler
     * reconnect to the logger. The cancel event is logged even when nothing was cancelled.
     */
    @Override
    public boolean cancelFirmwareUpdate() {
        boolean success = false;
        if  (picUpdate != null) {
            picUpdate.cancel();
            success = true;
        }
        if (radioUpdate != null) {
            radioUpdate.cancel();
            radioCancel = true;
            success = true;
        }
        Map<String, String> params = new HashMap<>();
        params.put(context.getString(R.string.Param_Serial_Number), connectedDevice.getSerialNumber());
        params.put(context.getString(R.string.Param_Model_Number), connectedDevice.getModelNumber());
        flurry.logEventWithParams(context.getString(R.string.Event_FW_Update_Cancelled), params);
        return success;
    }

    /**
     * Sets or clears the device passkey. MX100 first runs a key exchange; the KEYCOMMAND response
     * sees settingPasskey and sends the passkey encrypted through sendEncryptedLoggerPasskey.
     * Other models get the passkey bytes directly. The PASSKEY response calls callback and clears
     * settingPasskey.
     */
    @Override
    public void setLoggerPasskey(final PasskeyResponse callback, final String passkey) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        loggerPasskey = passkey;
                        settingPasskey = true;
                        if (Model.valueOf(connectedDevice.getModelNumber()) == Model.MX100) {
                            // nextInt(Short.MAX_VALUE) yields 0 to 32766, so the cast to short
                            // keeps the value unchanged.
                            short privateKey = (short) new SecureRandom().nextInt(Short.MAX_VALUE);
                            BigInteger ourKey = base.modPow(BigInteger.valueOf(privateKey), modulus);
                            LOG.debug("Public key from our side (A): {}", ourKey);
                            //Reverse endianness.
                            byte[] encodedKey = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ourKey.intValue()).array();
                            // encodedKey holds only the low 32 bits of the public value, least
                            // significant byte first: a value of 0x01020304 is sent as 04 03 02
                            // 01. modulus and privateKey are passed into CommandKey with it.
                            currentCommand = new CommandKey(encodedKey, modulus, privateKey);
                        } else {
                            currentCommand = new CommandPasskey(passkey.getBytes());
                        }
                        // Only the analytics event differs for an empty passkey; the command is
                        // sent either way.
                        if (passkey.isEmpty()) {
                            flurry.logEventWithParams(context.getString(R.string.Event_Logger_Passkey_Cleared), getSerialNumberParam());
                        } else {
                            flurry.logEventWithParams(context.getString(R.string.Event_Logger_Passkey_Set), getSerialNumberParam());
                        }
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        passKeyCallback = callback;
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * Sends the stored loggerPasskey encrypted with the key response, completing the MX100 passkey
     * path.
     */
    private void sendEncryptedLoggerPasskey(final byte[] keyResponse) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandPasskey(OnsetUtil.encryptPasskey(loggerPasskey, keyResponse));
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * The callback is kept for the STOPLGR branch, which calls it only when no command queue is
     * pending.
     */
    @Override
    public void issueStopCommand(final StartStopLoggerResponse callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandStopLgr();
                        flurry.logEventWithParams(context.getString(R.string.Event_Stop_Logger), getSerialNumberParam());
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        startStopCallback = callback;
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * The STARTSTOPBTN branch calls this callback with true whenever a response arrives.
     */
    @Override
    public void issueStartStopCommand(final StartStopLoggerResponse callback) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    if (cmdService != null) {
                        final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        currentCommand = new CommandStartStopBtn();
                        flurry.logEventWithParams(context.getString(R.string.Event_Pause_Or_Restart_Logger), getSerialNumberParam());
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        startStopCallback = callback;
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        connectedGatt.writeCharacteristic(cmdChar);
                    } else {
                        LOG.warn("Encountered null cmdService");
                    }
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    /**
     * isLoggerLaunching also makes timeouts, failures and disconnects report a failed launch, and
     * makes GETREMSENS rebuild the header write queue.
     */
    @Override
    public void setIsLaunching(boolean isLaunching) {
        this.isLoggerLaunching = isLaunching;
    }

    @Override
    public boolean isLaunching() {
        return isLoggerLaunching;
    }

    @Override
    public void setIsConfiguring(boolean isConfiguring) {
        this.isConfiguringLogger = isConfiguring;
    }

    @Override
    public boolean isConfiguring() {
        return isConfiguringLogger;
    }

    /**
     * isUpdatingLogger makes timeouts and failures report a failed update, and enables the
     * ERASEHEADER reset and the SETWATERPARAMS pause.
     */
    @Override
    public void setIsUpdating(boolean isUpdating) {
        this.isUpdatingLogger = isUpdating;
    }

    @Override
    public boolean isUpdating() {
        return isUpdatingLogger;
    }

    /**
     * isFWUpdating stops notifications from resetting the timer, turns WRITE responses into
     * didIssueWriteForPIC, and changes how connection failures are reported.
     */
    @Override
    public void setIsFWUpdating(boolean isUpdating) {
        this.isFWUpdating = isUpdating;
    }

    @Override
    public boolean isFWUpdating() {
        return this.isFWUpdating;
    }

    /**
     * Builds the analytics parameter map with the serial number formatted by a string resource.
     */
    private Map<String, String> getSerialNumberParam() {
        Map<String, String> params = new HashMap<>();
        params.put(context.getString(R.string.Param_Serial_Number), String.format(context.getString(R.string.Param_Serial_Number_Format), connectedDevice.getSerialNumber()));
        return params;
    }

    /**
     * Paces radio update writes: each pending DFU command is written only after a write
     * completion, on the io scheduler. The service is the secure command service or
     * NORDIC_CMD_SERVICE by the same model test as connectToDFUDevice. Any earlier subscription is
     * dropped first, discarding its unpaired items.
     */
    private void setupDFUUpdateSubscriptions() {
        if (dfuCommands != null) {
            dfuCommands.unsubscribe();
        }
        dfuCommands = dfuPendingCommand.zipWith(dfuCommandWritten, (onsetCommand, aVoid) -> onsetCommand).observeOn(Schedulers.io()).subscribe(new Action1<OnsetCommandWithCharacteristic>() {
            @Override
            public void call(OnsetCommandWithCharacteristic onsetCommand) {
                BluetoothGattService cmdService = connectedGatt.getService
                        (
                                OnsetUtil.usesSecureFWUpdate( connectedDevice.getModelNumber() ) ?
                                        NORDIC_SECURE_COMMAND_SERVICE_UUID_STR :
                                                NORDIC_CMD_SERVICE
                        );

                BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(onsetCommand.getCharacteristic());
                // currentCommand is updated here so the next write or notification callback
                // handles this command.
                currentCommand = onsetCommand;
                byte[] dataChunk = currentCommand.getCommandRequestBytes();
                cmdChar.setValue(dataChunk);
                LOG.info("sendDFUCommand Sending " + currentCommand.getCommandType().toString() + " command.");
                LOG.info("writing <" + OnsetUtil.bytesToHex(dataChunk) + "> to characteristic " + onsetCommand.getCharacteristic().toString());
                connectedGatt.writeCharacteristic(cmdChar);
            }
        });
    }

    /**
     * Writes theData at theAddress as a WRITE command; during a firmware update its response
     * signals didIssueWriteForPIC, otherwise it resumes the queue.
     */
    @Override
    public void issueWriteCommand(final byte[] theAddress, final byte[] theData) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectedGatt != null) {
                    final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = new CommandWrite(theAddress, theData);
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null connectedGatt");
                }
            }
        });
    }

    @Override
    public Observable<Boolean> getSignalStrength() {
        // Every 12 seconds, starting at once, asks for an RSSI read on the io scheduler; the
        // emitted Boolean only says whether the read was started. Values arrive through
        // onReadRemoteRssi and signalStrength().
        return Observable.interval(0, 12, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).map(time -> connectedGatt.readRemoteRssi());
    }

    @Override
    public Observable<Integer> signalStrength() {
        return signalStrength;
    }

    @Override
    public void subscribeToLaunch(LaunchListener listener) {
        launchListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromLaunch(LaunchListener listener) {
        launchListeners.remove(listener);
    }

    @Override
    public void subscribeToUpdate(LoggerUpdateListener listener) {
        updateListeners.put(listener, null);
    }

    @Override
    public void unsubscribeFromUpdate(LoggerUpdateListener listener) {
        updateListeners.remove(listener);
    }

    /**
     * Removes every update listener, including ones still strongly held elsewhere.
     */
    @Override
    public void unsubscribeFromAllUpdate() {
        updateListeners.clear();
    }

    /**
     * Its response publishes the control type on phCalibrationControlCompleted.
     */
    @Override
    public void sendControlPhCalCommand(PhCalibrationControl calibrationControl) {
        this.handler.post(() -> {
            if (connectedGatt != null) {
                final BluetoothGattService cmdService = connectedGatt.getService(ONSET_CMD_SERVICE);
                if (cmdService != null) {
                    final BluetoothGattCharacteristic cmdChar = cmdService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    currentCommand = new CommandControlPhCal(calibrationControl);
                    theProcessor = new OnsetCommandProcessor(currentCommand);
                    cmdChar.setValue(currentCommand.getCommandRequestBytes());
                    connectedGatt.writeCharacteristic(cmdChar);
                } else {
                    LOG.warn("Encountered null cmdService");
                }
            } else {
                LOG.warn("Encountered null connectedGatt");
            }
        });
    }

    @Override
    public PublishSubject<ArrayList<Number>> pHCalibrationStatus() {
        return pHCalibrationStatus;
    }

    /**
     * Polls NEWREAD64 at most once per tick while waiting for each answer: the one-second interval
     * is zipped with the keep-alive subject, primed here and re-emitted by each completed
     * NEWREAD64 response. Ticks that pass during a slow response are buffered by zip, so later
     * responses are paired with them at once.
     */
    @Override
    public void startpHCalibrationCheck() {
        pHCalibrationCheckRunning = true;
        pHKeepAliveCommandComplete.onNext(null);
        pHCalibrationCheck = Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                .zipWith(pHKeepAliveCommandComplete, (l, v) -> l)
                .subscribe(v -> sendNewRead64Command());
    }

    /**
     * Stops the poll; later NEWREAD64 responses go back to status listeners. Works even if no
     * check was ever started.
     */
    @Override
    public void stoppHCalibrationCheck() {
        pHCalibrationCheckRunning = false;
        Optional.ofNullable(pHCalibrationCheck).ifPresent(Subscription::unsubscribe);
    }

    @Override
    public PublishSubject<PhCalibrationControl> phCalibrationControlCompleted() {
        return pHCalibrationControlCompleted;
    }

    /**
     * Set from the revision reads during connect; 0 until then.
     */
    @Override
    public short radioVersion() {
        return radioVersion;
    }

    @Override
    public short picVersion() {
        return picsVersion;
    }

    /**
     * Drives a legacy radio update over NORDIC_CMD_SERVICE. Commands come from radioUpdate; most
     * advance on control notifications, data chunks advance on write completions, and each send
     * goes through dfuPendingCommand so it waits for the previous write to finish.
     */
    private final class DFUGattCallack extends BluetoothGattCallback {

        /**
         * True until the link connects, and set again when the service is missing, so
         * onDFUDisconnect can tell a failed connect from a drop during the update.
         */
        private boolean establishingConnection = true;

        /**
         * Reports radioUpdate's percentage to firmware listeners; radioUpdate must already exist.
         */
        private void updateRadioProgress() {
            final double progress = radioUpdate.getPercentComplete();
            for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                listener.onRadioUpdateProgress(progress);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LOG.info("DFU GATT onConnectionStateChange: Status {}. NewState {}.", status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                establishingConnection = false;
                LOG.info("Connected to DFU GATT server.");
                // Only DFU devices restart the silence timeout on this link.
                if (connectedDevice.isDFUDevice()) {
                    resetConnectionTimer();
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LOG.info("Disconnected from DFU GATT server.");
                for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                    listener.onDFUDisconnect(radioCancel, radioFirmwareUpdateSuccess, connectedDevice, status, establishingConnection);
                }
                gatt.close();
                // After a cancel or a validated image, the logger is reconnected through
                // HoboGattCallback after a 5 second pause; the flag makes its header read report
                // the update result.
                if (radioCancel || radioFirmwareUpdateSuccess) {
                    try {
                        // The sleep blocks this callback's thread; the reconnect itself is posted
                        // to the main looper.
                        Thread.sleep(5000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hoboReconnectionFromFirmwareReboot = true;
                                reconnectToHoboAfterFirmwareReboot();

                            }
                        });
                    } catch (InterruptedException e) {
                        LOG.warn("DFU Disconnect Sleep INTERRUPTED");
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LOG.info("DFU Services Discovered. Service Count: " + gatt.getServices().size());
            for (BluetoothGattService service : gatt.getServices()) {
                LOG.info("DFU Service UUID: " + service.getUuid());
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService nordicCommandService = gatt.getService(NORDIC_CMD_SERVICE);
                // A device without the service is disconnected; the disconnect callback then
                // reports establishingConnection as true.
                if (nordicCommandService == null) {
                    LOG.info("Logger didn't appear as a Nordic DFU device");
                    establishingConnection = true;
                    gatt.disconnect();
                    LOG.info("Attempting Android BT refresh: {}", refreshDeviceCache());
                } else {
                    LOG.info("Logger is a Nordic device");
                    // Notifications on the control characteristic are enabled; completion arrives
                    // in onDescriptorWrite.
                    BluetoothGattCharacteristic cmdChar = nordicCommandService.getCharacteristic(NORDIC_CMD_CHARACTERISTIC);
                    gatt.setCharacteristicNotification(cmdChar, true);
                    BluetoothGattDescriptor desc = cmdChar.getDescriptor(ONSET_DESCRIPTOR);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);
                    LOG.info("Nordic service detected, descriptor written");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LOG.trace("onCharacteristicWrite DFU reached, current command: {}", currentCommand.getCommandType());
            // Every write completion is emitted, whichever characteristic, so the zip can release
            // the next pending command.
            dfuCommandWritten.onNext(null);
            if (NORDIC_CMD_CHARACTERISTIC.equals(characteristic.getUuid()) || (NORDIC_CMD_DATA_CHARACTERISTIC.equals(characteristic.getUuid()))) {
                switch (currentCommand.getCommandType()) {
                    // A data write with chunks left re-queues the same command for its next chunk;
                    // after the last chunk nothing is queued and the next step waits for a
                    // notification.
                    case DFU_WRITE:
                        CommandDFUWrite writeCommand = CommandDFUWrite.class.cast(currentCommand);
                        if (writeCommand.hasMoreDataChunks()) {
                            LOG.trace("{} isn't complete, sending next data chunk.", currentCommand.getCommandType());
                            dfuPendingCommand.onNext(writeCommand);
                            return;
                        } else {
                            return;
                        }
                    // DFU_START pauses one second and then continues into the cases below, so it
                    // too queues the next command from the write completion.
                    case DFU_START:
                        LOG.info("Sleeping for 1 sec to avoid sending commands to fast");
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    // These commands advance on write completion; types not listed here wait for a
                    // notification instead.
                    case DFU_IMGRCV:
                    case DFU_INITPKT:
                    case DFU_RECEIPT:
                    case DFU_CRCINIT:
                    case DFU_INITPKT_ARGUMENTS:
                        OnsetCommandWithCharacteristic nextCommand = radioUpdate.getNextCommand();
                        dfuPendingCommand.onNext(nextCommand);
                        updateRadioProgress();
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            LOG.trace("onCharacteristicChanged reached, current command: {}", currentCommand.getCommandType());
            // Only control notifications count; radioUpdate.processResponse decides success. On
            // failure a CommandRadioResetDevice is queued in place of the next step.
            if (NORDIC_CMD_CHARACTERISTIC.equals(characteristic.getUuid())) {
                currentCommand.setCommandResponseBytes(characteristic.getValue());
                LOG.info("onCharacteristicChanged response " + OnsetUtil.bytesToHex(characteristic.getValue()));
                FWResponse responseStatus = radioUpdate.processResponse(characteristic.getValue());
                if (responseStatus.getStatusCode() == FWResponse.FWResponseStatusCode.DFU_SUCCESS) {
                    switch (currentCommand.getCommandType()) {
                        case DFU_WRITE:
                        case DFU_START:
                        case DFU_IMGRCV:
                        case DFU_INITPKT:
                        case DFU_RECEIPT:
                        case DFU_CRCINIT:
                        case DFU_INITPKT_ARGUMENTS:
                        case DFU_START_VALUE:
                        case DFU_START_ARGUMENTS:
                        case DFU_CRC_VALUE:
                        case DFU_INITPKT_COMPLETE:
                        case DFU_VALID8:
                            LOG.info("{} COMMAND COMPLETE", currentCommand.getCommandType());
                            // Success of DFU_VALID8 marks the update successful; the disconnect
                            // handler reads this flag.
                            if (currentCommand.getCommandType().equals(OnsetCommand.CommandType.DFU_VALID8)) {
                                radioFirmwareUpdateSuccess = true;
                            }
                            OnsetCommandWithCharacteristic nextCommand = radioUpdate.getNextCommand();
                            dfuPendingCommand.onNext(nextCommand);
                            updateRadioProgress();
                            break;
                    }
                } else {
                    OnsetCommandWithCharacteristic nextCommand = new CommandRadioResetDevice();
                    dfuPendingCommand.onNext(nextCommand);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A device already known as a DFU device only reports onConnect and waits for
                // startDFURecovery; any other device starts the update at once.
                if (connectedDevice.isDFUDevice()) {
                    updateCurrentGattState(GattManagerState.CONNECTED);
                    for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                        listener.onConnect(connectedDevice);
                    }
                } else {
                    launchRadioFirmwareUpdate();
                }
            } else {
                LOG.info("DFU Descriptor Write NON-SUCCESS. Status: " + status);
            }
        }

        /**
         * Creates a fresh radioUpdate and pacing subscription. If initialize succeeds, a write
         * completion is emitted before the first command so the zip releases it immediately; if it
         * fails, nothing is sent.
         */
        private void launchRadioFirmwareUpdate() {
            if (connectedDevice.isDFUDevice()) {
                stopConnectionTimer();
            }
            setupDFUUpdateSubscriptions();
            radioUpdate = new LoggerFirmwareRadioUpdateAction(fwUtility, connectedDevice.getModelNumber());
            radioFirmwareUpdateSuccess = false;
            boolean initStatus = radioUpdate.initialize();
            if (initStatus) {
                OnsetCommandWithCharacteristic nextCommand = radioUpdate.getNextCommand();
                dfuCommandWritten.onNext(null);
                dfuPendingCommand.onNext(nextCommand);
                updateRadioProgress();
            }
        }

    }
    /**
     * Handles ordinary connections: the connect handshake, configuration queues, readouts, status
     * polling, gateway commands and PIC firmware updates. Responses are routed by currentCommand's
     * type and by which characteristic notified.
     */
    private final class HoboGattCallback extends BluetoothGattCallback {

        private void updatePicProgress() {
            final double progress = picUpdate.getPercentComplete();
            for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                listener.onPICUpdateProgress(progress);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            LOG.info("onConnectionStateChange: Status {}. NewState {}.", status, newState);
            // While DISCONNECTING, state changes are ignored, so a teardown started here or by
            // disconnectGatt is not reported twice.
            if (currentState != GattManagerState.DISCONNECTING) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        LOG.info("Connected to GATT server.");
                        // A second CONNECTED report does not trigger a second discovery; discovery
                        // and a timer reset are posted to the main looper.
                        if (!didRequestServices) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetConnectionTimer();
                                    LOG.info("Requesting services...");
                                    gatt.discoverServices();
                                    didRequestServices = true;
                                }
                            });
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A clean disconnect reports a failed launch if one was running, closes
                        // the gatt and tells connection listeners onDisconnect rather than
                        // onFailure.
                        stopConnectionTimer();
                        updateCurrentGattState(GattManagerState.DISCONNECTING);
                        LOG.warn("Disconnected from GATT server.");
                        if (isLoggerLaunching) {
                            LOG.warn("Triggering failed launch...");
                            for (LaunchListener listener : ImmutableSet.copyOf(launchListeners.keySet())) {
                                listener.onLaunchComplete(false);
                            }
                        }
                        gatt.close();
                        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                            listener.onDisconnect(connectedDevice);
                        }
                    } else {
                        stopConnectionTimer();
                        updateCurrentGattState(GattManagerState.DISCONNECTING);
                        LOG.warn("Unexpected State in Successful Status. Failing connection.");
                        failConnection(gatt);
                    }
                } else if (status == BluetoothGatt.GATT_FAILURE) {
                    stopConnectionTimer();
                    updateCurrentGattState(GattManagerState.DISCONNECTING);
                    if (isFWUpdating) {
                        LOG.warn("GATT_FAILURE during FW Update.");
                    } else {
                        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                            listener.onGattFailure();
                        }
                    }
                } else {
                    // Any other status: a connected state still proceeds to discovery; a drop
                    // during a firmware update is reported as onDisconnect and closed; anything
                    // else fails the connection.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        LOG.info("Connected to GATT server.");
                        if (!didRequestServices) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetConnectionTimer();
                                    LOG.info("Requesting services...");
                                    gatt.discoverServices();
                                    didRequestServices = true;
                                }
                            });
                        }
                    } else if (isFWUpdating) {
                        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                            listener.onDisconnect(connectedDevice);
                        }
                        gatt.close();
                    } else {
                        stopConnectionTimer();
                        updateCurrentGattState(GattManagerState.DISCONNECTING);
                        LOG.warn("Non-Failure Status, Non-Success State. Failing connection. State = {}", newState);
                        failConnection(gatt);
                    }
                }
            } else {
                LOG.warn("onConnectionStateChange triggered during non-connect state. Ignoring.");
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            LOG.info("HoboGatt Services Discovered. Service Count: " + gatt.getServices().size());
            for (BluetoothGattService service : gatt.getServices()) {
                LOG.info("HoboGatt Service UUID: " + service.getUuid());
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService onsetCommandService = gatt.getService(ONSET_CMD_SERVICE);
                // A device without ONSET_CMD_SERVICE is disconnected and the cache refresh is
                // attempted.
                if (onsetCommandService == null) {
                    LOG.warn("Logger doesn't appear as an Onset device.");
                    gatt.disconnect();
                    LOG.info("Attempting Android BT refresh: {}", refreshDeviceCache());
                } else {
                    final BluetoothGattCharacteristic cmdChar = onsetCommandService.getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                    if (cmdChar == null) {
                        stopConnectionTimer();
                        updateCurrentGattState(GattManagerState.DISCONNECTING);
                        LOG.warn("Encountered null command characteristic, Failing connection");
                        failConnection(gatt);
                    } else {
                        // Notification setup is posted; needsDataNotificationRequest tells
                        // onDescriptorWrite that this is the first of the descriptor writes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                resetConnectionTimer();
                                LOG.info("Setting Up Characteristic Notifications");
                                gatt.setCharacteristicNotification(cmdChar, true);
                                BluetoothGattDescriptor desc = cmdChar.getDescriptor(ONSET_DESCRIPTOR);
                                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(desc);
                                LOG.info("Registered for remote CMD_CHARACTERISTIC notifications");
                                needsDataNotificationRequest = true;
                            }
                        });
                    }
                }
            } else {
                LOG.warn("Encountered non-success status in onServicesDiscovered, Failing connection");
                failConnection(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LOG.info("onCharacteristicRead Status: " + status);
            Model modelValue = Model.valueOf(connectedDevice.getModelNumber());
            if (ONSET_DEVICE_FW_REVISION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] radioBytes = characteristic.getValue();
                String radioStr = "";
                try {
                    radioStr = new String(radioBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOG.error("Could not decode bytes as UTF-8. This will probably be fatal", e);
                }
                // For MX1101, MX1102 and MX2001 the firmware revision is the radio version; other
                // models store it as the PIC version. The software revision below uses the reverse
                // mapping, and both are parsed with Short.parseShort.
                if (modelValue == Model.MX1101 || modelValue == Model.MX1102 || modelValue == Model.MX2001) {
                    radioVersion = Short.parseShort(radioStr);
                } else {
                    picsVersion = Short.parseShort(radioStr);
                }
                // The reads are chained: the second starts only after the first returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetConnectionTimer();
                        BluetoothGattCharacteristic swChar = gatt.getService(ONSET_DEVICE_INFO_SERVICE).getCharacteristic(ONSET_DEVICE_SW_REVISION_CHARACTERISTIC);
                        LOG.info("Requesting SW (PIC) Revision");
                        gatt.readCharacteristic(swChar);
                    }
                });
            } else if (ONSET_DEVICE_SW_REVISION_CHARACTERISTIC.equals(characteristic.getUuid())) {
                byte[] picBytes = characteristic.getValue();
                String picStr = "";
                try {
                    picStr = new String(picBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LOG.error("Could not decode bytes as UTF-8. This will probably be fatal", e);
                }
                if (modelValue == Model.MX1101 || modelValue == Model.MX1102 || modelValue == Model.MX2001) {
                    picsVersion = Short.parseShort(picStr);
                } else {
                    radioVersion = Short.parseShort(picStr);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resetConnectionTimer();
                        BluetoothGattCharacteristic cmdChar = gatt.getService(ONSET_CMD_SERVICE).getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        // Header read starts at offset 0 for DEVICE_HEADER_READ_SIZE bytes; its
                        // response arrives in the READHEADER branch.
                        currentCommand = new CommandReadHeader(0, DEVICE_HEADER_READ_SIZE, connectedDevice.getSerialNumber(), connectedDevice.getModelNumber(), sensorManager, prefManager, context, Optional.of(flurry));
                        theProcessor = new OnsetCommandProcessor(currentCommand);
                        cmdChar.setValue(currentCommand.getCommandRequestBytes());
                        LOG.info("Requesting Header Download");
                        gatt.writeCharacteristic(cmdChar);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LOG.info("onCharacteristicWrite Status: " + status);
            // Write completions on the command characteristic matter only after a PIC reset; other
            // types are handled when their notification arrives.
            if (ONSET_CMD_CHARACTERISTIC.equals(characteristic.getUuid())) {
                switch (currentCommand.getCommandType()) {
                    case PIC_DFURESETDEVICE:
                        // The 6 second pause runs before the next PIC command; didIssuePICReset
                        // makes a later CLRREAD response report PIC completion.
                        try {
                            LOG.info("Pausing for 6 seconds to give logger a chance to RESET");
                            Thread.sleep(6000);
                            OnsetCommandWithCharacteristic next = picUpdate.getNextCommand();
                            sendPICDFUCommand(next);
                            updatePicProgress();
                            didIssuePICReset = true;
                        } catch (InterruptedException e) {
                            LOG.error("RESET Pause Interrupted");
                            e.printStackTrace();
                        }
                        break;
                }
            } else if (ONSET_CMD_DATA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                switch (currentCommand.getCommandType()) {
                    // Each completed chunk write feeds picCommandWriten, releasing the next
                    // command zipped with the matching response.
                    case PIC_DFUPROGDEV:
                        picCommandWriten.onNext(null);
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications keep the timeout alive except during a firmware update.
            if (!isFWUpdating) {
                resetConnectionTimer();
            }
            if (currentCommand != null) {
                // DATAREAD responses are left out of the log.
                if (currentCommand.getCommandType() != OnsetCommand.CommandType.DATAREAD) {
                    LOG.info("Last command " + currentCommand.getCommandType().name());
                    LOG.info("onCharacteristicChanged Response Bytes: <" + OnsetUtil.bytesToHex(characteristic.getValue()) + ">");
                }
                if (ONSET_CMD_DATA_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    currentCommand.setCommandResponseBytes(characteristic.getValue());
                    switch (currentCommand.getCommandType()) {
                        // A chunk response that fails cancels picUpdate and moves to its next
                        // command; otherwise the same command is re-queued while chunks remain.
                        // The pending item waits in the zip for this chunk's write completion.
                        case PIC_DFUPROGDEV:
                            CommandPIC_DFUProgDev command = CommandPIC_DFUProgDev.class.cast(currentCommand);
                            boolean success = picUpdate.processProgramDeviceResponse(currentCommand.getCommandResponseBytes());
                            if (!success) {
                                picUpdate.cancel();
                            }
                            if (command.hasMoreDataChunks() && success) {
                                picPendingCommand.onNext(command);
                            } else {
                                OnsetCommandWithCharacteristic nextCommand = picUpdate.getNextCommand();
                                picPendingCommand.onNext(nextCommand);
                            }
                            updatePicProgress();
                            break;
                    }
                } else if (ONSET_CMD_CHARACTERISTIC.equals(characteristic.getUuid())) {
                    currentCommand.setCommandResponseBytes(characteristic.getValue());
                    switch (currentCommand.getCommandType()) {
                        // Configuration steps with no payload to parse: each acknowledgement
                        // writes the next queued command.
                        case STOPBTN:
                        case LAUNCH:
                        case LCDLAUNCH:
                        case RESTARTBTN:
                        case SETSTOP:
                        case SETTRIGGER:
                        case SETTEMPUNITS:
                        case SETBITS:
                        case SETSENS:
                        case SETREALLIMIT:
                        case SETRAWLIMIT:
                        case ALARMBTN:
                        case SETCHAN:
                        case SETSAMP:
                        case SETALTITUDE:
                        case POWERSAVING:
                        case WATER_DETECT:
                        case SETLOGGINGOPTIONS:
                        case WRAP:
                        case SETPHCALIBRATION:
                        case SETPHBUFFER:
                            resumeCommandAction();
                            break;

                        case STARTSTOPBTN:
                            startStopCallback.onCommandCompleted(true);
                            break;

                        case ALARMCHIRP:
                            // With a queue running, the chirp was one step of it and the queue
                            // resumes; otherwise the stored callback gets true.
                            if (activeCommandQueue == null || activeCommandQueue.isEmpty()) {
                                alarmChirpCallback.onCommandCompleted(true);
                            } else {
                                resumeCommandAction();
                            }
                            break;

                        case STOPLGR:
                            if (activeCommandQueue == null || activeCommandQueue.isEmpty()) {
                                startStopCallback.onCommandCompleted(true);
                            } else {
                                resumeCommandAction();
                            }
                            break;

                        case KEYCOMMAND:
                            // The key response is read big-endian into the int handed to
                            // OnsetUtil.setPrivateKey, then used to encrypt either the new passkey
                            // or the auth passkey.
                            byte[] keyResponse = ((CommandKey) currentCommand).parseKeyResponse();
                            OnsetUtil.setPrivateKey(ByteBuffer.wrap(keyResponse).order(ByteOrder.BIG_ENDIAN).getInt());
                            if (settingPasskey) {
                                sendEncryptedLoggerPasskey(keyResponse);
                            } else {
                                sendEncryptedAuthCommand(keyResponse);
                            }
                            break;

                        case AUTHENTICATE:
                            // Authenticated gateways are reported connected at once with no
                            // status; loggers go on to read their firmware revision, failing the
                            // connection if the read cannot start. A refusal stops the timer,
                            // marks DISCONNECTING and reports onAccessDenied.
                            boolean authenticated = ((CommandAuth) currentCommand).processAuthResponse();
                            if (authenticated) {
                                if (connectedDevice.isGateway()) {
                                    for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                        listener.onConnect(connectedDevice, gatt, null);
                                    }
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetConnectionTimer();
                                            BluetoothGattCharacteristic fwChar = gatt.getService(ONSET_DEVICE_INFO_SERVICE).getCharacteristic(ONSET_DEVICE_FW_REVISION_CHARACTERISTIC);
                                            LOG.info("Requesting FW (Radio) Revision");
                                            boolean success = gatt.readCharacteristic(fwChar);
                                            if (!success) {
                                                LOG.info("FW (Radio) Request Failed");
                                                failConnection(gatt);
                                            }
                                        }
                                    });
                                }
                            } else {
                                LOG.info("AUTH -- Not Authorized Response");
                                stopConnectionTimer();
                                updateCurrentGattState(GattManagerState.DISCONNECTING);
                                for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                    listener.onAccessDenied(connectedDevice);
                                }
                            }
                            break;

                        case PASSKEY:
                            boolean success = ((CommandPasskey) currentCommand).processPasskeyResponse();
                            passKeyCallback.onCommandCompleted(success);
                            settingPasskey = false;
                            break;

                        case READHEADER:
                            // The header may arrive over several notifications; parsing starts
                            // only when theProcessor reports it complete.
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                LOG.info("READHEADER Command Complete: {}", OnsetUtil.bytesToHex(currentCommand.getCommandResponseBytes()));
                                int numOfTags = ((CommandReadHeader) currentCommand).extractHeaderTagData(false);
                                originalLaunchProperties = ((CommandReadHeader) currentCommand).getOriginalLaunchProperties();
                                RemoteWaterSensorLoggerProperties remoteSensProperties = ((CommandReadHeader) currentCommand).getRemoteSensorLoggerProperties();
                                // MX2501 headers also carry a pH calibration, stored in
                                // propManager under the serial number.
                                if (Model.valueOf(connectedDevice.getModelNumber()) == Model.MX2501) {
                                    PhCalibration pHCalibration = ((CommandReadHeader) currentCommand).getpHCalibration();
                                    LOG.debug("Found pH Calibration: {}", pHCalibration);
                                    propManager.addpHCalibration(connectedDevice.getSerialNumber(), pHCalibration);
                                }
                                originalLaunchProperties.setRadioVersion(radioVersion);
                                originalLaunchProperties.setPicsVersion(picsVersion);
                                // Sensors are taken from tags only when the header held at least
                                // one.
                                if (numOfTags > 0) {
                                    ((CommandReadHeader) currentCommand).extractSensorsFromTags(originalLaunchProperties);
                                }
                                for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                    listener.onHeaderDownloaded(connectedDevice, originalLaunchProperties);
                                }
                                for (HoboStatusListener listener : ImmutableSet.copyOf(statusListeners.keySet())) {
                                    listener.onRemoteSensorStatusUpdate(connectedDevice, remoteSensProperties);
                                }
                                // After a radio update reboot, the header read ends the chain with
                                // onRadioUpdateComplete and clears the success flag; STATUS64 is
                                // not requested.
                                if (hoboReconnectionFromFirmwareReboot) {
                                    hoboReconnectionFromFirmwareReboot = false;
                                    for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                                        listener.onRadioUpdateComplete(radioFirmwareUpdateSuccess);
                                    }
                                    radioFirmwareUpdateSuccess = false;
                                } else {
                                    // A corrupt header skips STATUS64: the device is reported
                                    // connected with a null status.
                                    if (originalLaunchProperties.isHeaderIsCorrupt()) {
                                        LOG.warn("Encountered corrupt header, moving on");
                                        updateCurrentGattState(GattManagerState.CONNECTED);
                                        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                            listener.onConnect(connectedDevice, gatt, null);
                                        }
                                    } else {
                                        LOG.info("Requesting Logger Status");
                                        sendStatus64Command(false);
                                    }
                                }
                            }
                            break;

                        case DATAREAD:
                            // DATAREAD is processed only during an active, uncanceled readout; the
                            // next block is written only after this one completes.
                            if (readingOut && !readoutCanceled) {
                                theProcessor.processCommandResponse();
                                if (theProcessor.isCommandComplete()) {
                                    LOG.info("DATAREAD Command Complete");
                                    // An abort takes effect here, between blocks: the current
                                    // block is not passed to onBlockComplete, and progress
                                    // listeners get onReadoutCanceled.
                                    if (cancelReadoutRequested) {
                                        LOG.info("Readout Cancel Requested");
                                        cancelReadout();
                                        for (ReadoutListener listener : ImmutableSet.copyOf(readoutProgressListeners.keySet())) {
                                            listener.onReadoutCanceled();
                                        }
                                    } else {
                                        for (ReadoutListener listener : ImmutableSet.copyOf(readoutListeners.keySet())) {
                                            listener.onBlockComplete(currentCommand.getCommandResponseBytes());
                                        }
                                        for (ReadoutListener listener : ImmutableSet.copyOf(readoutProgressListeners.keySet())) {
                                            listener.onReadoutProgressUpdated();
                                        }
                                        resumeCommandAction();
                                    }
                                }
                            } else {
                                LOG.warn("Encountered unexpected DATAREAD");
                            }
                            break;

                        case CLRREAD:
                            // Without a PIC reset, CLRREAD ends a readout unless it was canceled;
                            // after a PIC reset it reports PIC update completion instead and
                            // clears the PIC flags.
                            if (!didIssuePICReset) {
                                if (!readoutCanceled) {
                                    stopConnectionTimer();
                                    for (ReadoutListener listener : ImmutableSet.copyOf(readoutListeners.keySet())) {
                                        listener.onByteDownloadComplete();
                                    }
                                    for (ReadoutListener listener : ImmutableSet.copyOf(readoutProgressListeners.keySet())) {
                                        listener.onByteDownloadComplete();
                                    }
                                    readingOut = false;
                                    actionComplete = true;
                                }
                            } else {
                                didIssuePICReset = false;
                                for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                                    listener.onPICUpdateComplete(picUpdateSuccess);
                                }
                                picUpdateSuccess = false;
                                isUpdatingPIC = false;
                            }
                            break;

                        case WRITE:
                            // During a firmware update WRITE does not resume any queue; it signals
                            // didIssueWriteForPIC and marks the PIC update running.
                            if (isFWUpdating) {
                                LOG.debug("FW Updating -- WRITE Issued. Triggering Listener.");
                                for (FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet())) {
                                    listener.didIssueWriteForPIC();
                                }
                                isUpdatingPIC = true;
                            } else {
                                resumeCommandAction();
                            }
                            break;

                        case WRITE12:
                        case SETLCKO:
                        case SETSTLH:
                        case EVENTST:
                        case ENABLEAUTOCAL:
                        case ENABLEMANUALCAL:
                        case NEWINTVL:
                            resumeCommandAction();
                            break;

                        // When not reading out, STATUS64 is a connect or poll step: MX2501 fetches
                        // pH calibration before reporting, other models report onConnect with the
                        // status and request alarm state. During a readout it goes to readout
                        // listeners unless canceled.
                        case STATUS64:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                LoggerStatus newStatus = ((CommandStatus64) currentCommand).processStatus64Response();
                                if (!readingOut) {
                                    if (Model.valueOf(connectedDevice.getModelNumber()) == Model.MX2501) {
                                        sendGetPhCalibration(newStatus);
                                    } else {
                                        updateCurrentGattState(GattManagerState.CONNECTED);
                                        for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                            listener.onConnect(connectedDevice, gatt, newStatus);
                                        }
                                        LOG.info("Requesting Alarm State");
                                        sendGetAlarmState();
                                    }
                                } else {
                                    if (!readoutCanceled) {
                                        for (ReadoutListener listener : ImmutableSet.copyOf(readoutListeners.keySet())) {
                                            listener.onStatus64Updated(newStatus, connectedDevice.getModelNumber());
                                        }
                                    }
                                }
                            }
                            break;

                        case NEWREAD64:
                            // Marks a poll in progress until GETALARMSTATE answers.
                            isPingingRemoteDevice = true;
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                ArrayList<Number> newValues = ((CommandNewRead64) currentCommand).processNewRead64Response();
                                // While the pH check runs, values go to pHCalibrationStatus and
                                // the keep-alive releases the next poll tick; the poll chain is
                                // not continued.
                                if (pHCalibrationCheckRunning) {
                                    pHCalibrationStatus.onNext(newValues);
                                    pHKeepAliveCommandComplete.onNext(null);
                                } else {
                                    for (HoboStatusListener listener : ImmutableSet.copyOf(statusListeners.keySet())) {
                                        listener.onStatusUpdate(connectedDevice, newValues);
                                    }
                                    gatt.readRemoteRssi();
                                    // Outside the pH check, MX2001 continues through remote sensor
                                    // and water parameters when neither configuring nor updating;
                                    // every other case goes straight to STATUS64.
                                    if (Model.valueOf(connectedDevice.getModelNumber()) == Model.MX2001 && !isConfiguringLogger && !isUpdatingLogger) {
                                        sendGetRemoteSensorProperties();
                                    } else {
                                        sendStatus64Command(false);
                                    }
                                }
                            }
                            break;

                        case GETREFREADING:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                // The computed level is stored on the WATER_DEPTH sensor, which
                                // must exist; update listeners hear the step before the queue
                                // resumes.
                                float calculatedWaterLevel = ((CommandGetRefReading) currentCommand).getCalculatedWaterLevel();
                                SensorWaterDepth waterDepthSensor = (SensorWaterDepth)sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.WATER_DEPTH);
                                waterDepthSensor.setCalculatedWaterLevel(calculatedWaterLevel);
                                for (LoggerUpdateListener listener : updateListeners.keySet()) {
                                    listener.onNextStep(currentCommand.getCommandType());
                                }
                                resumeCommandAction();
                            }
                            break;

                        case ERASEHEADER:
                            // During an update the WATER_DEPTH sensor's reset flag is cleared
                            // before continuing.
                            if (isUpdatingLogger) {
                                SensorWaterDepth waterDepthSensor = (SensorWaterDepth)sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.WATER_DEPTH);
                                waterDepthSensor.setResetFirmwareParameters(false);
                            }
                            resumeCommandAction();
                            break;

                        case GETREMSENS:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                RemoteWaterSensorLoggerProperties properties = ((CommandGetRemSens) currentCommand).processGetRemSensResponse();
                                SensorAbsolutePressure sensor = (SensorAbsolutePressure)sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.ABSOLUTE_PRESSURE);
                                // Coefficients are applied only when an ABSOLUTE_PRESSURE sensor
                                // exists for this serial.
                                if (sensor != null) {
                                    sensor.setPressureCoefficients(properties.getPressureCoefficients());
                                }
                                if (((CommandGetRemSens) currentCommand).doUpdateDatabase()) {
                                    deviceStore.open();
                                    deviceStore.recordBottomSensorProperties(connectedDevice.getSerialNumber(), properties);
                                    try {
                                        deviceStore.close();
                                    } catch (IOException e) {
                                        LOG.error(e.getMessage());
                                    }
                                }
                                propManager.addRemoteSensorProperties(connectedDevice.getSerialNumber(), properties);
                                // During a launch the header is rebuilt with the new properties
                                // and re-queued: one command is removed from the head of the
                                // queue, then 12-byte WRITE12 blocks from offset 4 are appended,
                                // followed by an LCD launch and a WRITE at address 0.
                                if (isLoggerLaunching) {
                                    byte[] updatedLoggerHeader = OnsetUtil.updateHeaderWithRemoteSensorProperties(((CommandGetRemSens) currentCommand).getUpdatedLoggerHeader(), propManager.getLaunchProperties(connectedDevice.getSerialNumber()), properties);
                                    activeCommandQueue.poll();
                                    // Trace for a 34-byte header: blocks [4,16), [16,28) and the
                                    // 6-byte [28,34) are written at addresses 4, 16 and 28, and
                                    // the loop stops once iDataPos reaches 40. Each address is two
                                    // bytes big-endian, so 16 becomes 00 10.
                                    int iDataPos = 4;
                                    int iSubRangeEnd = iDataPos + 12;
                                    long iEndPos = updatedLoggerHeader.length;
                                    while (iDataPos < iEndPos) {
                                        byte[] theData = Arrays.copyOfRange(updatedLoggerHeader, iDataPos, iSubRangeEnd);
                                        byte[] theWriteAddress = ByteBuffer.allocate(2).putShort((short) iDataPos).array();
                                        CommandWrite12 write12Command = new CommandWrite12(theWriteAddress, theData);
                                        activeCommandQueue.add(write12Command);
                                        iDataPos += 12;
                                        // iLength is the size of the next block, at most 12, so
                                        // the last block may be shorter; iSubRangeEnd grows by it.
                                        long iLength = Math.min(iEndPos - iDataPos, 12);
                                        if ((iDataPos + iLength) > iEndPos) {
                                            break;
                                        }
                                        iSubRangeEnd += iLength;
                                    }
                                    // After the blocks come the LCD launch and a WRITE of the
                                    // "HOBO" bytes at address 0; the queue then resumes with the
                                    // first block.
                                    CommandLcdLaunch lcdLaunch = new CommandLcdLaunch(false);
                                    activeCommandQueue.add(lcdLaunch);
                                    byte[] theWriteAddress = ByteBuffer.allocate(2).putShort((short) 0).array();
                                    byte[] theWriteData = "HOBO".getBytes();
                                    CommandWrite write = new CommandWrite(theWriteAddress, theWriteData);
                                    activeCommandQueue.add(write);
                                    resumeCommandAction();
                                } else {
                                    // Outside a launch, the properties reach status listeners and
                                    // the chain goes on to water parameters.
                                    for (HoboStatusListener listener : ImmutableSet.copyOf(statusListeners.keySet())) {
                                        listener.onRemoteSensorStatusUpdate(connectedDevice, properties);
                                    }
                                    sendGetWaterParamProperties();
                                }
                            }
                            break;

                        case GETWATERPARAMS:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {

                                float waterLevel = ((CommandGetWaterParam) currentCommand).getWaterLevelFromResponse();
                                float waterDensity = ((CommandGetWaterParam) currentCommand).getWaterDensityFromResponse();
                                SensorWaterDepth sensor = (SensorWaterDepth) sensorManager.getSensorByType(connectedDevice.getSerialNumber(), SensorType.WATER_DEPTH);
                                try {
                                    // Both values pass through the same default-locale format and
                                    // parse, so they are compared at three decimals with HALF_UP:
                                    // 1.02349 and 1.0231 both become 1.023 and match, while 0.998
                                    // against 1.0 differs and flags a firmware parameter reset.
                                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
                                    df.applyPattern("#.###");
                                    df.setRoundingMode(RoundingMode.HALF_UP);
                                    double roundedReadingDensity = df.parse(df.format(waterDensity)).doubleValue();
                                    double roundedSensorDensity = df.parse(df.format(sensor.getHeaderWaterDensity())).doubleValue();
                                    double roundedReadingLevel = df.parse(df.format(waterLevel)).doubleValue();
                                    double roundedSensorLevel = df.parse(df.format(sensor.getHeaderReferenceWaterLevel())).doubleValue();
                                    if (roundedReadingLevel != roundedSensorLevel || roundedReadingDensity != roundedSensorDensity) {
                                        sensor.setResetFirmwareParameters(true);
                                    }
                                } catch (ParseException e) {
                                    LOG.error("Unable to parse water parameter numbers.", e);
                                }
                                // STATUS64 follows whether or not parsing succeeded.
                                sendStatus64Command(false);
                            }
                            break;

                        case SETWATERPARAMS:
                            // During an update the handler pauses 5 seconds before the next queued
                            // command.
                            if (isUpdatingLogger) {
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            resumeCommandAction();
                            break;

                        case GETALARMSTATE:
                            isPingingRemoteDevice = false;
                            // Ends a poll or connect chain; nothing further is sent.
                            Boolean alarming = ((CommandGetAlarmState) currentCommand).processGetAlarmStateResponse();
                            for (HoboStatusListener listener : ImmutableSet.copyOf(statusListeners.keySet())) {
                                listener.onAlarmStatusUpdate(connectedDevice, alarming);
                            }
                            break;

                        case GETPHCALIBRATION:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                // Only now is the MX2501 connection reported, with the status
                                // returned by the calibration response.
                                LoggerStatus loggerStatus = ((CommandGetPhCalibration) currentCommand).processGetPhCalibrationResponse();
                                propManager.addpHCalibration(connectedDevice.getSerialNumber(), loggerStatus.getPhCalibration());
                                updateCurrentGattState(GattManagerState.CONNECTED);
                                for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                                    listener.onConnect(connectedDevice, gatt, loggerStatus);
                                }
                                LOG.info("Requesting Alarm State");
                                sendGetAlarmState();
                            }
                            break;

                        case CONTROLPHCALIBRATION:
                            pHCalibrationControlCompleted.onNext(((CommandControlPhCal) currentCommand).getCalibrationControlType());
                            break;

                        case BOOTLOAD:
                            // Only a PIC boot load continues here: pacing is set up, picUpdate
                            // created and, if it initializes, the first command is written after a
                            // 5 second pause. A radio boot load's response does nothing more.
                            if (isUpdatingPIC) {
                                setupPICWriteSubscription();
                                picUpdate = new LoggerFirmwarePICUpdateAction(fwUtility);
                                if (picUpdate.initialize()) {
                                    try {
                                        LOG.info("Sleeping 5 seconds before responding to bootload");
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    OnsetCommandWithCharacteristic next = picUpdate.getNextCommand();
                                    sendPICDFUCommand(next);
                                }
                            }
                            break;

                        // Query and program-complete responses advance to picUpdate's next command
                        // with a direct write.
                        case PIC_DFUQUERYDEVICE:
                        case PIC_DFUPROGCOMPLETE:
                            OnsetCommandWithCharacteristic next = picUpdate.getNextCommand();
                            sendPICDFUCommand(next);
                            updatePicProgress();
                            break;

                        case PIC_DFUVERIFYPROGRAM:
                            // A failed verification is logged but the sequence still advances;
                            // picUpdateSuccess stays false and is reported on the later CLRREAD.
                            boolean verifySuccess = picUpdate.processVerifyProgramResponse(currentCommand.getCommandResponseBytes());
                            if (verifySuccess) {
                                picUpdateSuccess = true;
                                updatePicProgress();
                            } else {
                                LOG.error("PIC update verification failed.");
                            }
                            next = picUpdate.getNextCommand();
                            sendPICDFUCommand(next);
                            break;

                        // Gateway configuration responses are published on commandResult once
                        // complete; nothing else is sent.
                        case SETGATEWAYUSERNAME:
                        case SETGATEWAYPASSWORD:
                        case SETGATEWAYNAME:
                        case AUTHCREDENTIALS:
                        case SETTIMEZONE:
                        case CONFIGUREGATEWAY:
                        case STARTGATEWAY:
                        case SETDATA:
                        case APPLYWIFINETWORKCONFIG:
                        case GETWIFINETWORKCONFIG:
                        case CHECKWIFICONNECTION:
                        case CHECKWIFIIPADDRESS:
                        case TESTNETWORK:
                        case CHECKNETWORKTEST:
                        case APPLYNETWORKCONFIG:
                        case GETETHERNETCONFIG:
                        case SETWIFISSID:
                        case SETWIFIPASSWORD:
                        case SETDHCP:
                        case SETIPADDRESS:
                        case SETSUBNETMASK:
                        case SETROUTER:
                        case ADDDNSADDRESS:
                        case SETLOCATION:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                commandResult.onNext(currentCommand);
                            }
                            break;
                        // Gateway status is gathered in three steps, status, then name, then
                        // network, each passing the builder along through sendBasicCommand; the
                        // network step delivers the built status to gateway listeners.
                        case GATEWAYSTATUS:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                GatewayStatus.Builder builder = ((CommandGatewayStatus) currentCommand).processGatewayResponse();
                                sendBasicCommand(new CommandGatewayName(builder));
                            }
                            break;
                        case GATEWAYNAME:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                sendBasicCommand(new CommandGatewayNetwork(((CommandGatewayName) currentCommand).processGatewayName()));
                            }
                            break;
                        case GATEWAYNETWORK:
                            theProcessor.processCommandResponse();
                            if (theProcessor.isCommandComplete()) {
                                GatewayStatus.Builder builder = ((CommandGatewayNetwork) currentCommand).processGatewayNetwork();
                                for (GatewayStatusListener listener : ImmutableSet.copyOf(gatewayStatusListeners.keySet())) {
                                    listener.statusUpdate(builder.build());
                                }
                            }
                            break;
                        // NONE advances the queue and nothing more.
                        case NONE:
                            resumeCommandAction();
                            break;
                    }
                } else {
                    LOG.warn("Encountered unexpected Characteristic");
                }
            } else {
                LOG.warn("Encountered NULL currentCommand");
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LOG.info("RSSI Updated: "+rssi);
            // Status listeners get every RSSI callback, even failed reads; the subject gets only
            // status 0.
            for (HoboStatusListener listener : statusListeners.keySet()) {
                listener.onRSSIUpdate(connectedDevice, rssi);
            }
            if (status == 0) {
                signalStrength.onNext(rssi);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LOG.info("onDescriptorRead Status: " + status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // First descriptor completion on a logger: enable data-characteristic notifications,
            // which leads to a second completion. Gateways skip this and go straight to
            // authentication.
            if (needsDataNotificationRequest && !connectedDevice.isGateway()) {
                needsDataNotificationRequest = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattCharacteristic cmdDataChar = gatt.getService(ONSET_CMD_SERVICE).getCharacteristic(ONSET_CMD_DATA_CHARACTERISTIC);
                        gatt.setCharacteristicNotification(cmdDataChar, true);
                        resetConnectionTimer();
                        BluetoothGattDescriptor desc = cmdDataChar.getDescriptor(ONSET_DESCRIPTOR);
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(desc);
                        LOG.info("Registered for CMD_DATA_CHARACTERISTIC notifications");
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final BluetoothGattCharacteristic cmdChar = gatt.getService(ONSET_CMD_SERVICE).getCharacteristic(ONSET_CMD_CHARACTERISTIC);
                        // MX100 and gateways authenticate through the key exchange; other loggers
                        // send CommandAuth with the plain passkey bytes, empty unless the logger
                        // is locked and a passkey is saved.
                        if (Model.valueOf(connectedDevice.getModelNumber()) == Model.MX100 || connectedDevice.isGateway()) {
                            short privateKey = (short) new SecureRandom().nextInt(Short.MAX_VALUE);
                            BigInteger ourKey = base.modPow(BigInteger.valueOf(privateKey), modulus);
                            LOG.debug("Public key from our side (A): {}", ourKey);
                            //Reverse endianness.
                            byte[] encodedKey = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ourKey.intValue()).array();
                            currentCommand = new CommandKey(encodedKey, modulus, privateKey);
                            cmdChar.setValue(currentCommand.getCommandRequestBytes());
                            gatt.writeCharacteristic(cmdChar);
                        } else {
                            deviceStore.open();
                            String savedPasskey = deviceStore.getPasskey(connectedDevice);
                            try {
                                deviceStore.close();
                            } catch (IOException e) {
                                LOG.error(e.getMessage());
                            }
                            String passkey = "";
                            if (isLoggerLocked) {
                                if (savedPasskey != null) {
                                    passkey = savedPasskey;
                                }
                            }
                            LOG.info(String.format("Logger %s, Using %s Passkey", isLoggerLocked ? "Is Locked" : "Is Not Locked", savedPasskey != null ? "Saved" : "Default"));
                            resetConnectionTimer();
                            currentCommand = new CommandAuth(passkey.getBytes());
                            cmdChar.setValue(currentCommand.getCommandRequestBytes());
                            gatt.writeCharacteristic(cmdChar);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor after the silence period: reports a failed launch or update, posts
     * disconnectGatt and tells connection listeners onFailure. The teardown is only posted, so
     * listeners can hear onFailure before the gatt is closed.
     */
    private final class ConnectionTimeoutExceeded implements Runnable {
        @Override
        public void run() {
            if (isLoggerLaunching) {
                LOG.warn("Triggering failed launch...");
                for (LaunchListener listener : ImmutableSet.copyOf(launchListeners.keySet())) {
                    listener.onLaunchComplete(false);
                }
            }
            if (isUpdatingLogger) {
                LOG.warn("Triggering failed update...");
                isUpdatingLogger = false;
                for (LoggerUpdateListener listener : ImmutableSet.copyOf(updateListeners.keySet())) {
                    listener.onUpdateComplete(false);
                }
            }
            disconnectGatt();
            LOG.debug("Connection Timer Expired. Triggering onFailure()");
            for (HoboConnectionListener listener : ImmutableSet.copyOf(listeners.keySet())) {
                listener.onFailure(connectedDevice);
            }
        }
    }

    /**
     * Only DISCONNECTING changes behaviour; CONNECTING and CONNECTED are recorded and logged.
     */
    public enum GattManagerState {
        CONNECTING, CONNECTED, DISCONNECTING
    }

    /**
     * Drives a secure radio update through the secure control point and packet characteristics.
     * Success is read from the third byte of each notification; any other code disconnects, which
     * ends the update.
     */
    private final class SecureGattCallack extends BluetoothGattCallback
    {
        /**
         * True until the link connects, and set again when the service is missing, so
         * onDFUDisconnect can tell a failed connect from a later drop.
         */
        private boolean establishingConnection = true;

        private void updateSecureProgress(  )
        {
            final double progress = secureUpdate.getPercentComplete();
            for ( FirmwareProcessListener listener : ImmutableSet.copyOf(firmwareListeners.keySet()) )
            {
                // Reported through onRadioUpdateProgress, the same listener call the legacy update
                // uses.
                listener.onRadioUpdateProgress(progress);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState )
        {
            LOG.info("Secure GATT onConnectionStateChange: Status {}. NewState {}.", status, newState);
            if ( newState == BluetoothProfile.STATE_CONNECTED )
            {
                establishingConnection = false;
                LOG.info("Connected to Secure GATT server.");
                if (connectedDevice.isDFUDevice())
                {
                    resetConnectionTimer();
                }
                gatt.discoverServices();
            }
            else if ( newState == BluetoothProfile.STATE_DISCONNECTED )
            {
                LOG.info("Disconnected from Secure GATT server.");
                for ( FirmwareProcessListener listener : ImmutableSet.copyOf( firmwareListeners.keySet() ) )
                {
                    listener.onDFUDisconnect( radioCancel, radioFirmwareUpdateSuccess, connectedDevice, status, establishingConnection );
                }

                gatt.close();

                // As in the legacy callback, a cancel or success leads to a reconnect through
                // HoboGattCallback after 5 seconds.
                if ( radioCancel || radioFirmwareUpdateSuccess )
                {
                    try
                    {
                        Thread.sleep(5000) ;
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hoboReconnectionFromFirmwareReboot = true;
                                reconnectToHoboAfterFirmwareReboot();

                            }
                        } ) ;
                    }
                    catch ( InterruptedException e )
                    {
                        LOG.warn("DFU Disconnect Sleep INTERRUPTED");
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            LOG.info("Secure Services Discovered. Service Count: " + gatt.getServices().size());
            for ( BluetoothGattService service : gatt.getServices() )
            {
                LOG.info("Secure Service UUID: " + service.getUuid());
            }
            if ( status == BluetoothGatt.GATT_SUCCESS )
            {
                BluetoothGattService nordicCommandService = gatt.getService(NORDIC_SECURE_COMMAND_SERVICE_UUID_STR);

                if ( nordicCommandService == null )
                {

                    LOG.error("Logger didn't appear as a Nordic DFU device");
                    establishingConnection = true;
                    gatt.disconnect();
                    LOG.info("Attempting Android BT refresh: {}", refreshDeviceCache());
                }
                else
                {

                    LOG.info("Logger is a Nordic device");
                    BluetoothGattCharacteristic cmdChar = nordicCommandService.getCharacteristic(NORDIC_SECURE_CONTROL_POINT_UUID_STR);
                    gatt.setCharacteristicNotification(cmdChar, true);

                    BluetoothGattDescriptor desc = cmdChar.getDescriptor(ONSET_DESCRIPTOR);
                    desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(desc);

                    LOG.info("Nordic service detected, descriptor written");

                }
            }
        }

        @Override
        public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            LOG.trace("onCharacteristicWrite SECURE reached, current command: {}", currentCommand.getCommandType());

            dfuCommandWritten.onNext( null );

            if ( NORDIC_SECURE_PACKET_UUID_STR.equals(characteristic.getUuid() ) )
            {

                switch (currentCommand.getCommandType() )
                {

                    // SECURE_WRITE re-queues itself per chunk; after the last chunk, the next
                    // command is queued here unless writeCommand.hasNoResponse() is true.
                    case SECURE_WRITE:
                    {
                        CommandSecureWrite writeCommand = CommandSecureWrite.class.cast(currentCommand);

                        if (writeCommand.hasMoreDataChunks())
                        {
                            LOG.trace("{} isn't complete, sending next data chunk.", currentCommand.getCommandType() );

                            dfuPendingCommand.onNext( writeCommand );
                            return;
                        }
                        else
                        {
                            if ( !( writeCommand.hasNoResponse() ) )
                            {
                                OnsetCommandWithCharacteristic nextCommand = secureUpdate.getNextCommand();
                                dfuPendingCommand.onNext(nextCommand);
                            }

                            break;
                        }

                    }
                }
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            LOG.trace("onCharacteristicChanged reached, current command: {}", currentCommand.getCommandType());

            if ( NORDIC_SECURE_CONTROL_POINT_UUID_STR.equals( characteristic.getUuid() ) ||
                    NORDIC_SECURE_PACKET_UUID_STR.equals( characteristic.getUuid() ))
            {

                currentCommand.setCommandResponseBytes(characteristic.getValue());
                LOG.trace("onCharacteristicChanged response " + OnsetUtil.bytesToHex(characteristic.getValue()));
                // Byte 2 of the response is the result code; only 0x01 counts as success.
                byte responseCode = (byte) currentCommand.getCommandResponseBytes()[2];

                if ( responseCode == 0x01 )
                {
                    switch (currentCommand.getCommandType())
                    {
                        case SECURE_WRITE:
                            CommandSecureWrite writeCommand = CommandSecureWrite.class.cast( currentCommand );

                            // A write is judged only after its last chunk and when the response
                            // holds at least 8 bytes; processResponse gets false here and true for
                            // the checksum result.
                            if ( !writeCommand.hasMoreDataChunks( ) && currentCommand.getCommandResponseBytes().length >= 8 )
                            {
                                boolean success = secureUpdate.processResponse( currentCommand.getCommandResponseBytes(), false );
                                if ( success )
                                {
                                    OnsetCommandWithCharacteristic nextCommand = secureUpdate.getNextCommand( );
                                    dfuPendingCommand.onNext( nextCommand );
                                    updateSecureProgress();
                                }
                                else
                                {
                                    gatt.disconnect();
                                }
                            }
                            break;

                        case SECURE_CALC_CHECK_SUM:

                            boolean success = secureUpdate.processResponse( currentCommand.getCommandResponseBytes(), true );
                            if ( success )
                            {
                                OnsetCommandWithCharacteristic nextCommand = secureUpdate.getNextCommand();
                                dfuPendingCommand.onNext(nextCommand);
                                updateSecureProgress();
                            }
                            else
                            {
                                gatt.disconnect();
                            }

                            break;

                        case SECURE_CREATE:
                        case SECURE_EXECUTE:
                        case SECURE_SELECT:
                        case SECURE_SET_PRN:

                            // These commands keep advancing until secureUpdate reports the image
                            // complete; then the success flag lets the disconnect handler
                            // reconnect.
                            if (!secureUpdate.isFWComplete() )
                            {
                                OnsetCommandWithCharacteristic nextCommand = secureUpdate.getNextCommand();
                                dfuPendingCommand.onNext(nextCommand);
                                updateSecureProgress();
                            }
                            else
                            {
                                radioFirmwareUpdateSuccess = true;
                            }

                            break;
                    }
                }
                else
                {
                    LOG.error("Recieved non-success back from command {}, cancelling update", currentCommand.getCommandType() );
                    gatt.disconnect();
                }
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // A known DFU device only reports onConnect and waits for startDFURecovery; any other
            // device starts the secure update at once.
            if ( status == BluetoothGatt.GATT_SUCCESS )
            {
                if ( connectedDevice.isDFUDevice() )
                {
                    updateCurrentGattState( GattManagerState.CONNECTED );
                    for ( FirmwareProcessListener listener : ImmutableSet.copyOf( firmwareListeners.keySet() ) )
                    {
                        listener.onConnect( connectedDevice );
                    }
                }
                else
                {
                    launchSecureFirmwareUpdate();
                }
            }
            else
            {
                LOG.info("Secure Descriptor Write NON-SUCCESS. Status: " + status);
            }
        }

        /**
         * Same start-up as launchRadioFirmwareUpdate, but with a LoggerSecureFirmwareUpdate: if
         * initialize succeeds, a write completion is emitted before the first command so the zip
         * releases it immediately.
         */
        private void launchSecureFirmwareUpdate( )
        {
            if ( connectedDevice.isDFUDevice() )
            {
                stopConnectionTimer();
            }
            setupDFUUpdateSubscriptions();
            secureUpdate = new LoggerSecureFirmwareUpdate(fwUtility);
            radioFirmwareUpdateSuccess = false;

            boolean initStatus = secureUpdate.initialize();
            if ( initStatus )
            {
                OnsetCommandWithCharacteristic nextCommand = secureUpdate.getNextCommand();
                dfuCommandWritten.onNext(null);
                dfuPendingCommand.onNext(nextCommand);
                updateSecureProgress();
            }
        }
    }
}
