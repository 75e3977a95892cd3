package com.dalmetor.hobo.connected;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.DeviceStore;
import com.dalmetor.hobo.GroupStore;
import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.ParcelableHoboDevice;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.api.APIManager;
import com.dalmetor.hobo.api.FirmwareFetchType;
import com.dalmetor.hobo.api.FirmwareVersionRequestType;
import com.dalmetor.hobo.api.FirmwareVersionResponse;
import com.dalmetor.hobo.commands.FirmwareModel;
import com.dalmetor.hobo.commands.FirmwareUtil;
import com.dalmetor.hobo.commands.FirmwareVersion;
import com.dalmetor.hobo.commands.LoggerReadoutAction;
import com.dalmetor.hobo.commands.Model;
import com.dalmetor.hobo.commands.ReadoutParser;
import com.dalmetor.hobo.connect.Gatt;
import com.dalmetor.hobo.connect.GattManager;
import com.dalmetor.hobo.datafiles.FileLocator;
import com.dalmetor.hobo.device.config.LoggerLaunchProperties;
import com.dalmetor.hobo.settings.UserPreferences;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class ConnectedActivity extends IdleMonitoringActivity {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedActivity.class);
    @Inject
    private APIManager apiManager;
    private int batteryPercentage;
    @Inject
    private DeviceStore deviceStore;
    @Inject
    private FileLocator fileLocator;
    @InjectView(R.id.firmware_update_label)
    private TextView firmwareLabel;
    @InjectView(R.id.firmware_update_sublabel)
    private TextView firmwareSublabel;
    @InjectView(R.id.firmware_update_row)
    private View firmwareUpdateRow;
    @Inject
    private FirmwareUtil firmwareUtility;
    @Inject
    private Gatt gattManager;
    @Inject
    private GroupStore groupStore;
    @InjectExtra("device")
    private ParcelableHoboDevice hobo;
    private boolean isDFUDevice;
    @Inject
    private KeepConnectionAlive keepAlive;
    private LoggerStatus latestStatus;
    @InjectView(R.id.device_memory)
    private TextView memoryUsed;
    @InjectView(R.id.device_model)
    private TextView model;
    @Inject
    private UserPreferences prefManager;
    @Inject
    private DeviceLaunchPropertyManager propManager;
    private boolean readingOut;
    private LoggerReadoutAction readoutAction;
    private boolean readoutRequested;
    private boolean restoreConfigRequested;
    private int scaledRSSI;
    @InjectView(R.id.start_stop_sublabel)
    private TextView startStopDetailsLabel;
    @InjectView(R.id.start_stop_icon)
    private ImageView startStopIcon;
    @InjectView(R.id.start_stop_label)
    private TextView startStopLabel;
    private String startStopPauseMessage;
    @InjectView(R.id.start_stop_row)
    private View startStopRow;
    private boolean storedConnectTime;
    private CompositeSubscription subscriptions;
    private ReadoutParser theParser;
    private boolean updateWaterParamRequested;
    private boolean updatingFirmware;
    private boolean readoutDueToFirmwareUpdate = false;
    private final UpdateValues statusListener = new UpdateValues(this);
    private final UpdateStatus64 status64listener = new UpdateStatus64();
    private final ReadoutProgressUpdated progressListener = new ReadoutProgressUpdated();
    private final FirmwareProgress firmwareListener = new FirmwareProgress();
    private final StartStopResult ssResult = new StartStopResult();
    private final FixHeaderStatus fixHeaderStatus = new FixHeaderStatus();
    private boolean batteryWarningShown = false;
    private boolean firmwareUpdateShown = false;
    private boolean recoveryModeShown = false;
    private boolean updatingRadioFW = false;
    private boolean lowSignalStrength = false;
    private boolean alarmDetected = false;
    private boolean keepAliveCompleted = false;
    private boolean calibrationWarningShown = false;
    private boolean calibrationStarted = false;
    private final ReconnectToDFUDevice fwConnectionListener = new ReconnectToDFUDevice();

    /**
     * The firmware row only becomes clickable and active-coloured at 40 % battery or more; below
     * that it keeps whatever state and listener it already had.
     */
    private void allowFirmwareUpdate() {
        if (this.batteryPercentage >= 40) {
            int activeText = getResources().getColor(R.color.active_device);
            LoggerLaunchProperties properties = this.propManager.getLaunchProperties(this.hobo.getSerialNumber());
            // The sublabel shows the logger's current firmware string, then the version held
            // locally for its model.
            String updateSublabelText = String.format(getString(R.string.firmware_update_from), properties.getFirmwareVersionString(), this.firmwareUtility.getFirmwareVersionString(Model.valueOf(this.hobo.getModelNumber())));
            this.firmwareUpdateRow.setOnClickListener(getFWUpdateClickListener());
            this.firmwareLabel.setTextColor(activeText);
            this.firmwareSublabel.setTextColor(activeText);
            this.firmwareSublabel.setText(updateSublabelText);
        }
    }

    private View.OnClickListener getFWUpdateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectedActivity.this.handleFirmwareUpdateClick();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every listener registered here is removed again in onPause, so add and remove them in
        // pairs.
        this.gattManager.subscribeToStatus(this.statusListener);
        this.gattManager.subscribe(this.status64listener);
        this.gattManager.subscribeToReadoutProgress(this.progressListener);
        this.gattManager.subscribeToFirmware(this.firmwareListener);
        if (this.theParser != null) {
            this.theParser.subscribeToParsingProgress(this.progressListener);
        }
        if (this.gattManager.isUpdating()) {
            this.gattManager.subscribeToUpdate(this.fixHeaderStatus);
        }
        // While radio firmware is being written, the DFU reconnect listener takes the place of the
        // normal connection listener.
        if (this.updatingRadioFW) {
            this.gattManager.unsubscribe(this.connListener);
            this.gattManager.subscribe(this.fwConnectionListener);
        }
        // For an MX2001 that is not mid-update, a stored backup header is written back to the
        // logger. If a status update is still running, the restore is only flagged to run later.
        if (Model.valueOf(this.hobo.getModelNumber()) == Model.MX2001 && !this.gattManager.isUpdating()) {
            if (((GattManager) this.gattManager).isUpdatingStatus()) {
                this.restoreConfigRequested = true;
            } else {
                String backupHeader = this.deviceStore.getBackupHeader(this.hobo.getSerialNumber());
                // A null or empty backup means there is nothing to restore.
                if (!(backupHeader == null || backupHeader.isEmpty())) {
                    startRestoreHeaderFromBackup(backupHeader);
                }
            }
        }
        // A fresh CompositeSubscription is needed on every resume because onPause unsubscribes the
        // old one, and an unsubscribed CompositeSubscription unsubscribes anything added to it at
        // once.
        this.subscriptions = new CompositeSubscription();
        // The firmware server is asked at most once a day. The timestamp is only stored when the
        // fetch chain completes, so an error or a pause before completion means the check runs
        // again on the next resume.
        if (this.prefManager.lastFirmwareApiCheck().isBefore(DateTime.now().minusDays(1))) {
            List<FirmwareVersionRequestType> versions = Lists.newArrayList();
            final Map<FirmwareModel, FirmwareVersion> currentVersions = this.firmwareUtility.currentLocalVersions();
            // Each local model is sent twice, once for its radio version and once for its PIC
            // version.
            for (Map.Entry<FirmwareModel, FirmwareVersion> version : currentVersions.entrySet()) {
                versions.add(new FirmwareVersionRequestType(version.getKey().name(), version.getValue().radio(), "RADIO"));
                versions.add(new FirmwareVersionRequestType(version.getKey().name(), version.getValue().pic(), "PIC"));
            }
            this.subscriptions.add(this.apiManager.firmwareVersions(versions).flatMap(new Func1<FirmwareVersionResponse, Observable<Pair<FirmwareFetchType, Integer>>>() {
                @Override
                public Observable<Pair<FirmwareFetchType, Integer>> call(FirmwareVersionResponse versions) {
                    ConnectedActivity.this.flurry.logBasicEvent(ConnectedActivity.this.getString(R.string.Event_Query_FW_Files));
                    List<Pair<FirmwareFetchType, Integer>> fwFilesToFetch = Lists.newArrayList();
                    for (Map.Entry<FirmwareModel, FirmwareVersion> version : versions.getVersions().entrySet()) {
                        FirmwareModel model = version.getKey();
                        FirmwareVersion newVersion = version.getValue();
                        FirmwareVersion localVersion = (FirmwareVersion) currentVersions.get(model);
                        // A file is fetched only when the server version is strictly newer or the
                        // model has no local version. For example, a local radio 5 against server
                        // radio 5 fetches nothing, while server radio 6 fetches.
                        if (localVersion == null || newVersion.radio() > localVersion.radio()) {
                            fwFilesToFetch.add(new Pair(new FirmwareFetchType(model, "RADIO"), Integer.valueOf(newVersion.radio())));
                        }
                        if (localVersion == null || newVersion.pic() > localVersion.pic()) {
                            fwFilesToFetch.add(new Pair(new FirmwareFetchType(model, "PIC"), Integer.valueOf(newVersion.pic())));
                        }
                    }
                    return Observable.from(fwFilesToFetch);
                }
            }).flatMap(new Func1<Pair<FirmwareFetchType, Integer>, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(Pair<FirmwareFetchType, Integer> firmwareFileToFetch) {
                    final FirmwareFetchType firmwareType = firmwareFileToFetch.first;
                    final Integer firmwareVersion = firmwareFileToFetch.second;
                    // Fetches that finish without data are dropped, so get() only runs on values
                    // that are present.
                    return ConnectedActivity.this.apiManager.fetchFirmware(firmwareType).filter(new Func1<java8.util.Optional<byte[]>, Boolean>() {
                        @Override
                        public Boolean call(java8.util.Optional<byte[]> completedFirmware) {
                            return completedFirmware.isPresent();
                        }
                    }).map(new Func1<java8.util.Optional<byte[]>, byte[]>() {
                        @Override
                        public byte[] call(java8.util.Optional<byte[]> theData) {
                            return theData.get();
                        }
                    }).doOnNext(new Action1<byte[]>() {
                        @Override
                        public void call(byte[] firmwareData) {
                            // The file is saved under the version number the server reported, not
                            // one read from the file.
                            ConnectedActivity.this.firmwareUtility.saveUpdatedFirmwareFile(ConnectedActivity.this.fileLocator, firmwareData, firmwareType.type, firmwareVersion, firmwareType.loggerModel);
                            Map<String, String> params = new HashMap<>();
                            params.put(ConnectedActivity.this.getString(R.string.Param_FW_File_Type), firmwareType.type);
                            params.put(ConnectedActivity.this.getString(R.string.Param_FW_File_Version), firmwareVersion.toString());
                            ConnectedActivity.this.flurry.logEventWithParams(ConnectedActivity.this.getString(R.string.Event_Download_FW_File), params);
                        }
                    });
                }
            }).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] fwFile) {
                    ConnectedActivity.LOG.debug("FW file saved.");
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    ConnectedActivity.LOG.error("Error fetching latest FW files:", throwable);
                }
            }, new Action0() {
                @Override
                public void call() {
                    ConnectedActivity.LOG.debug("FW file fetching complete.");
                    ConnectedActivity.this.prefManager.setLastFirmwareApiCheck(DateTime.now());
                }
            }));
        }
        // DFU devices skip the sensor and status display refresh.
        if (!this.hobo.isDFUDevice()) {
            reloadDisplayData();
            updateSensorReadingsDisplay();
        }
        // Keep-alive traffic is stopped while a readout, firmware update or header update owns the
        // connection.
        if (this.readingOut || this.updatingFirmware || this.gattManager.isUpdating()) {
            this.keepAlive.stopKeepAlive();
        } else {
            resumeConnectedBehaviors();
        }
        this.calibrationStarted = false;
    }

    /**
     * The wrapping text wins over any status. With no status and no wrap, the label is cleared to
     * the empty string.
     */
    private void updateMemoryText(LoggerStatus theStatus, boolean isWrapped) {
        String memoryText = getString(R.string.empty);
        if (isWrapped) {
            memoryText = getString(R.string.mem_used_wrapping);
        } else if (theStatus != null) {
            // A just-powered logger has no trustworthy memory figure, so "unknown" is shown
            // instead of a percentage.
            if (theStatus.isJustPowered()) {
                memoryText = getString(R.string.mem_used_unknown);
            } else {
                memoryText = String.format(getString(R.string.mem_used_format), Integer.valueOf(theStatus.getMemoryUsedAsPercentage(this.hobo.getModelNumber())));
            }
        }
        this.memoryUsed.setText(memoryText);
    }

    /**
     * Visibility 0 is View.VISIBLE and 8 is View.GONE. If the status matches none of the first
     * branches, the row keeps its previous look until the second block below.
     */
    private void configureStartStopRow(LoggerStatus theStatus) {
        int disabledText = getResources().getColor(R.color.inactive_device);
        int activeText = getResources().getColor(R.color.active_device);
        if (theStatus == null) {
            this.startStopLabel.setText(R.string.startstop_dual);
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.startstop_awaiting_status);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (!theStatus.isConfigured()) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.not_configured);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isFull()) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(0);
            this.startStopDetailsLabel.setText(R.string.startstop_full);
            this.startStopLabel.setTextColor(disabledText);
            this.startStopDetailsLabel.setTextColor(disabledText);
            this.startStopRow.setClickable(false);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isWaitingButtonStart(4096, Model.valueOf(this.hobo.getModelNumber()))) {
            this.startStopLabel.setText(R.string.start_label);
            this.startStopDetailsLabel.setVisibility(8);
            this.startStopLabel.setTextColor(activeText);
            this.startStopDetailsLabel.setTextColor(activeText);
            this.startStopRow.setClickable(true);
            this.startStopIcon.setImageResource(R.drawable.start);
        } else if (theStatus.isWaitingButtonRestart(4096, Model.valueOf(this.hobo.getModelNumber()))) {
            this.startStopLabel.setText(R.string.startstop_restart);
            this.startStopDetailsLabel.setVisibility(8);
            this.startStopLabel.setTextColor(activeText);
            this.startStopDetailsLabel.setTextColor(activeText);
            this.startStopRow.setClickable(true);
            this.startStopIcon.setImageResource(R.drawable.start);
        }
        // This second block runs after the first chain and overrides it. Delaying,
        // stopped-with-no-restart and logging states take priority over the start/restart states
        // set above.
        if (theStatus != null) {
            if (theStatus.isDelaying()) {
                this.startStopLabel.setText(R.string.start_label);
                this.startStopDetailsLabel.setVisibility(0);
                this.startStopDetailsLabel.setText(R.string.startstop_awaiting_delayed);
                this.startStopLabel.setTextColor(disabledText);
                this.startStopDetailsLabel.setTextColor(disabledText);
                this.startStopRow.setClickable(false);
                this.startStopIcon.setImageResource(R.drawable.start);
            } else if (theStatus.isStoppedWithNoRestart()) {
                this.startStopLabel.setText(R.string.start_label);
                this.startStopDetailsLabel.setVisibility(0);
                this.startStopDetailsLabel.setText(R.string.startstop_reconfigure);
                this.startStopLabel.setTextColor(disabledText);
                this.startStopDetailsLabel.setTextColor(disabledText);
                this.startStopRow.setClickable(false);
                this.startStopIcon.setImageResource(R.drawable.start);
            } else if (theStatus.isLogging()) {
                this.startStopLabel.setText(R.string.stop_label);
                this.startStopDetailsLabel.setVisibility(8);
                this.startStopLabel.setTextColor(activeText);
                this.startStopDetailsLabel.setTextColor(activeText);
                this.startStopRow.setClickable(true);
                this.startStopIcon.setImageResource(R.drawable.stop_logging);
            }
        }
    }

    /**
     * Stopping when button restart is off asks for confirmation first. Starting goes straight to
     * the command. Stopping when button restart is on offers a choice between stop and pause.
     */
    private void handleStartStopRowClick() {
        if (this.latestStatus != null) {
            boolean startLogging;
            if (this.latestStatus.isLogging()) {
                startLogging = false;
            } else {
                startLogging = true;
            }
            // The device is read again from the intent extras, which shadows the injected field of
            // the same name.
            ParcelableHoboDevice hobo = (ParcelableHoboDevice) getIntent().getExtras().getParcelable("device");
            boolean allowButtonRestart = this.propManager.getLaunchProperties(hobo.getSerialNumber()).isRestartWithButton();
            if (!startLogging && !allowButtonRestart) {
                showStopWarningDialog();
            } else if (startLogging || !allowButtonRestart) {
                performStartStopLoggingAction(1);
            } else {
                showStopPauseDialog();
            }
        } else {
            // A click before the first status arrives does nothing.
            getLogger().warn("latestStatus is null; no action.");
        }
    }

    /**
     * Option 1 is start and 0 is stop. Any other value is treated as pause and gets the pause
     * message.
     */
    private void performStartStopLoggingAction(int startLoggerOption) {
        if (startLoggerOption == 1) {
            this.startStopPauseMessage = getString(R.string.startstop_start_success);
        } else if (startLoggerOption == 0) {
            this.startStopPauseMessage = getString(R.string.startstop_stop_success);
        } else {
            this.startStopPauseMessage = getString(R.string.startstop_pause_success);
        }
        // Keep-alive is stopped before the command so that its traffic does not overlap the
        // start/stop exchange.
        this.keepAlive.stopKeepAlive();
        // Only option 0 uses the dedicated stop command; start and pause both go through
        // issueStartStopCommand.
        if (startLoggerOption == 0) {
            this.gattManager.issueStopCommand(this.ssResult);
        } else {
            this.gattManager.issueStartStopCommand(this.ssResult);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation behaves like back, but with a slide-right transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.gattManager.unsubscribeFromStatus(this.statusListener);
        this.gattManager.unsubscribe(this.status64listener);
        this.gattManager.unsubscribeFromReadoutProgress(this.progressListener);
        this.gattManager.unsubscribeFromFirmware(this.firmwareListener);
        if (this.theParser != null) {
            this.theParser.unsubscribeFromParsingProgress(this.progressListener);
        }
        // Removed unconditionally because onResume only adds it when radio firmware is updating.
        // Removing it when it was never added is expected here.
        this.gattManager.unsubscribe(this.fwConnectionListener);
        if (this.gattManager.isUpdating()) {
            this.gattManager.unsubscribeFromUpdate(this.fixHeaderStatus);
        }
        // This also cancels any firmware check still in flight, so the daily timestamp is not
        // advanced.
        this.subscriptions.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            this.deviceStore.close();
            this.groupStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Some bundle keys differ from the field names ("storedConnection", "updateFirmwareShown",
        // "alarming", "updateWaterRequested"), so search by key when renaming.
        outState.putBoolean("storedConnection", this.storedConnectTime);
        outState.putBoolean("readingOut", this.readingOut);
        outState.putBoolean("batteryWarningShown", this.batteryWarningShown);
        outState.putBoolean("updateFirmwareShown", this.firmwareUpdateShown);
        outState.putBoolean("recoveryModeShown", this.recoveryModeShown);
        outState.putBoolean("lowSignalStrength", this.lowSignalStrength);
        outState.putBoolean("updatingFirmware", this.updatingFirmware);
        outState.putBoolean("updatingRadioFW", this.updatingRadioFW);
        outState.putInt("scaledRSSI", this.scaledRSSI);
        outState.putBoolean("alarming", this.alarmDetected);
        outState.putBoolean("readoutRequested", this.readoutRequested);
        outState.putBoolean("updateWaterRequested", this.updateWaterParamRequested);
        outState.putBoolean("restoreConfigRequested", this.restoreConfigRequested);
        ((GattManager) this.gattManager).saveReadoutAction(this.readoutAction);
        ((GattManager) this.gattManager).saveReadoutParser(this.theParser);
        outState.putBoolean("keepAliveCompleted", this.keepAliveCompleted);
        outState.putBoolean("isDFUDevice", this.isDFUDevice);
        outState.putBoolean("calibrationWarningShown", this.calibrationWarningShown);
    }

    private void handleReadoutClick() {
        LoggerLaunchProperties properties = this.propManager.getLaunchProperties(this.hobo.getSerialNumber());
        // Chirping is silenced and progress listening starts before any branch, even branches that
        // end in a dialog.
        stopChirping();
        this.gattManager.subscribeToReadoutProgress(this.progressListener);
        // Corruption is checked before anything else. When the readout was triggered by a firmware
        // update, the update goes ahead without offloading; otherwise the user is asked whether to
        // force an offload.
        if (properties.isHeaderIsCorrupt() || properties.isDataCorrupt()) {
            if (this.readoutDueToFirmwareUpdate) {
                performFirmwareUpdate();
            } else {
                showForceOffloadDialog();
            }
        } else if (this.latestStatus.isDelaying() || this.latestStatus.isWaitingButtonStart(4096, Model.valueOf(this.hobo.getModelNumber()))) {
            if (this.readoutDueToFirmwareUpdate) {
                performFirmwareUpdate();
            } else {
                showEmptyLoggerDialog();
            }
        } else if (((GattManager) this.gattManager).isUpdatingStatus()) {
            this.readoutRequested = true;
        } else if (Model.valueOf(this.hobo.getModelNumber()) != Model.MX2001) {
            startReadout();
        } else if (this.keepAliveCompleted) {
            checkWaterLoggerHeader();
        }
    }

}
