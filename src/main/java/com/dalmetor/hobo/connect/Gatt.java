/*
 * Declares, without implementing, how callers drive one device connection. Connect methods take an
 * Android Context and a HoboDevice, and commands go in as single OnsetCommand objects or as whole
 * Queues of them. Results come back in two ways: through RxJava Observables and PublishSubjects,
 * or through listener interfaces added and removed in subscribe/unsubscribe pairs. The launching,
 * configuring, updating and firmware-updating flags are each a setter paired with a getter.
 */
package com.dalmetor.hobo.connect;

import android.content.Context;

import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.commands.ReadoutListener;
import com.dalmetor.hobo.connected.AlarmChirpResponse;
import com.dalmetor.hobo.connected.FirmwareProcessListener;
import com.dalmetor.hobo.connected.GatewayStatusListener;
import com.dalmetor.hobo.connected.LaunchListener;
import com.dalmetor.hobo.connected.PasskeyResponse;
import com.dalmetor.hobo.connected.StartStopLoggerResponse;
import com.dalmetor.hobo.device.config.LoggerUpdateListener;
import com.dalmetor.hobo.device.config.PhCalibrationControl;

import java.util.ArrayList;
import java.util.Queue;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The Bluetooth connection to one logger or gateway: connecting, the command queue, listener
 * subscriptions and the firmware, launch and pH calibration operations. Bound to GattManager as a
 * singleton; members only GattManager has are reached by casting.
 */
public interface Gatt {

    /**
     * Unlike the listener methods, command results come as an RxJava stream, so each caller keeps
     * and unsubscribes its own Subscription instead of calling an unsubscribe method here.
     */
    public Observable<OnsetCommand> getCommandResults();

    public void sendBasicCommand(OnsetCommand command);

    public void sendStatus64Command(boolean fromReadout);

    public void sendNewRead64Command();

    public void sendGetAlarmState();

    public void sendGetPhCalibration(LoggerStatus status);

    public void sendEncryptedAuthCommand(byte[] keyResponse);

    public void sendGetRemoteSensorProperties();

    public void sendGetWaterParamProperties();

    public void abortReadout();

    public void clearCommandQueue();

    public void connectToBluetoothGatt(Context context, HoboDevice hobo, boolean isLocked);

    public void connectToDFUDevice(Context context, HoboDevice hobo);

    public void reconnectToHoboAfterFirmwareReboot();

    public boolean isReconnectFromFWReboot();

    public String getConnectedDeviceName();

    public void disconnectGatt();

    /**
     * Takes a whole Queue of commands in one call; sendBasicCommand is the form that takes one
     * command.
     */
    public void kickoffCommands(Queue<OnsetCommand> theCommandQueue);

    public void addCommands(Queue<OnsetCommand> newCommands);

    public void resumeCommandAction();

    public void setCurrentCommand(OnsetCommand theCommand);

    public boolean isActionComplete();

    /**
     * Each subscribe method here has an unsubscribe counterpart taking the same listener type, so
     * a caller that registers should remove that same instance when done.
     */
    public void subscribe(HoboConnectionListener listener);

    public void unsubscribe(HoboConnectionListener listener);

    public void subscribeToStatus(HoboStatusListener listener);

    public void unsubscribeFromStatus(HoboStatusListener listener);

    public void subscribeToGatewayStatus(GatewayStatusListener listener);

    public void unsubscribeFromGatewayStatus(GatewayStatusListener listener);

    public void subscribeToReadout(ReadoutListener listener);

    public void unsubscribeFromReadout(ReadoutListener listener);

    public void subscribeToReadoutProgress(ReadoutListener listener);

    public void unsubscribeFromReadoutProgress(ReadoutListener listener);

    public void subscribeToFirmware(FirmwareProcessListener listener);

    public void unsubscribeFromFirmware(FirmwareProcessListener listener);

    public void pageConnectedLogger();

    public void clearAudibleAlarm(AlarmChirpResponse callback);

    public void sendBootLoadCommand(boolean bootRadio, FirmwareUtil fwUtility);

    public void startDFURecovery(FirmwareUtil fwUtility);

    public boolean cancelFirmwareUpdate();

    public void setLoggerPasskey(PasskeyResponse callback, String passkey);

    public void issueStopCommand(StartStopLoggerResponse callback);

    public void issueStartStopCommand(StartStopLoggerResponse callback);

    /**
     * Every state flag comes as a setter with a matching getter; the interface itself keeps no
     * value, so what a getter returns depends on what was last set on the bound object.
     */
    public void setIsLaunching(boolean isLaunching);

    public boolean isLaunching();

    public void setIsConfiguring(boolean isConfiguring);

    public boolean isConfiguring();

    public void setIsUpdating(boolean isUpdating);

    public boolean isUpdating();

    public void setIsFWUpdating(boolean isUpdating);

    public boolean isFWUpdating();

    public void issueWriteCommand(byte[] theAddress, byte[] theData);

    /**
     * Signal strength is offered twice with different element types, Boolean here and Integer in
     * signalStrength.
     */
    public Observable<Boolean> getSignalStrength();

    public Observable<Integer> signalStrength();

    public void subscribeToLaunch(LaunchListener listener);

    public void unsubscribeFromLaunch(LaunchListener listener);

    public void subscribeToUpdate(LoggerUpdateListener listener);

    public void unsubscribeFromUpdate(LoggerUpdateListener listener);

    /**
     * Takes no listener, unlike unsubscribeFromUpdate, which removes one given
     * LoggerUpdateListener.
     */
    public void unsubscribeFromAllUpdate();

    public void sendControlPhCalCommand(PhCalibrationControl calibrationControl);

    /**
     * A PublishSubject can be both observed and pushed to by its holder, and in RxJava it gives a
     * subscriber only the items emitted after it subscribes, so a caller should subscribe before
     * starting the check.
     */
    public PublishSubject<ArrayList<Number>> pHCalibrationStatus();

    public void startpHCalibrationCheck();

    public void stoppHCalibrationCheck();

    public PublishSubject<PhCalibrationControl> phCalibrationControlCompleted();

    /**
     * Returned as a signed Java short, so the range is -32768 to 32767.
     */
    public short radioVersion();

    public short picVersion();
}
