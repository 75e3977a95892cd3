/*
 * Turns edited gateway settings, stored credentials and the chosen time zone into an ordered queue
 * of commands for the connected gateway, and logs analytics events along the way.
 * constructConfigurationCommands is the entry point. Authentication commands come first, and when
 * no credentials are stored the queue is returned empty. Otherwise location, time zone, label,
 * configure and start commands follow in a fixed order. Each run of data commands from
 * OnsetUtil.generateSetDataCommands sits directly before the command that is sent after that data.
 */
package com.dalmetor.hobo.commands.gateway;

import android.content.Context;

import com.google.common.collect.Maps;
import com.dalmetor.hobo.FlurryWrapper;
import com.dalmetor.hobo.HoboDevice;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.commands.OnsetCommand;
import com.dalmetor.hobo.gateway.GatewayConfigurationProperties;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayConfigurationAction {
    private static final Logger LOG = LoggerFactory.getLogger(GatewayConfigurationAction.class);
    private final Context context;
    private final UserPreferences prefManager;
    private final FlurryWrapper flurry;
    private final HoboDevice connectedGateway;
    private final GatewayConfigurationProperties updatedProperties;
    private final GatewayConfigurationProperties originalProperties;

    public GatewayConfigurationAction(Context context, HoboDevice connectedGateway,
                                      GatewayConfigurationProperties updatedProperties, GatewayConfigurationProperties originalProperties,
                                      UserPreferences prefmanager, FlurryWrapper flurry) {
        this.context = context;
        this.prefManager = prefmanager;
        this.flurry = flurry;
        this.connectedGateway = connectedGateway;
        this.updatedProperties = updatedProperties;
        this.originalProperties = originalProperties;
    }

    public Queue<OnsetCommand> constructConfigurationCommands() {
        Queue<OnsetCommand> configureCommands = new LinkedBlockingQueue<>();
        configureCommands.addAll(generateGatewayAuthCommands());
        // Everything below depends on this check, so blank credentials give an empty queue and log
        // no analytics events.
        if (!configureCommands.isEmpty()) {


            // NaN or zero coordinates become the 1001.0 placeholder, so SendLocationCommand is
            // queued even when no location is set.
            double latitude = getLocationValue(updatedProperties.getLocationLatitude());
            double longitude = getLocationValue(updatedProperties.getLocationLongitude());

            // This check reads the raw values, not the substituted ones. The event is therefore
            // logged only when both coordinates are non-zero numbers, and a real coordinate of
            // exactly 0 counts as unset.
            if (!(Double.isNaN(updatedProperties.getLocationLongitude()) || updatedProperties.getLocationLongitude() == 0) &&
                    !(Double.isNaN(updatedProperties.getLocationLatitude()) || updatedProperties.getLocationLatitude() == 0)) {
                //passed basic validation; log set location to Flurry
                Map<String, String> locationParams
                        = Maps.newHashMap();
                locationParams.put(
                        context.getString(R.string.Param_Serial_Number),
                        String.format(context.getString(R.string.Param_Serial_Number_Format),
                                connectedGateway.getSerialNumber()));

                flurry.logEventWithParams(context.getString(R.string.Event_Set_Location),
                        locationParams);
            }

            configureCommands.add(new SendLocationCommand((float) latitude, (float) longitude));



            String timeZoneId = prefManager.getTimeZoneSelection();
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            // getRawOffset is in milliseconds and excludes daylight saving. Integer division
            // truncates toward zero, so both parts share the sign: UTC+5:30 (19800000 ms) gives 5
            // and 30, while UTC-3:30 gives -3 and -30. An unknown ID falls back to GMT, which
            // gives 0 and 0.
            short hourOffset = (short) (timeZone.getRawOffset() / 1000 / 60 / 60);
            short minuteOffset = (short) ((timeZone.getRawOffset() / 1000 / 60) % 60);
            configureCommands.addAll(OnsetUtil.generateSetDataCommands(timeZoneId));
            configureCommands.add(new SendTimeZoneCommand(hourOffset, minuteOffset));

            // equals is called on the original label, so that label must not be null. The label
            // data is sent whether or not it changed.
            if (!originalProperties.getGatewayLabel()
                    .equals(updatedProperties.getGatewayLabel())) {
                Map<String, String> labelParam = Maps.newHashMap();
                labelParam.put(context.getString(R.string.Param_Serial_Number), String.format
                        (context.getString(R.string.Param_Serial_Number_Format),
                                connectedGateway.getSerialNumber()));
                flurry.logEventWithParams(context.getString(R.string.Event_Config_Label_Changed), labelParam);
            }

            configureCommands.addAll(OnsetUtil.generateSetDataCommands(updatedProperties.getGatewayLabel()));
            configureCommands.add(new SetGatewayNameCommand());

            configureCommands.add(new CnfgGatewayCommand());
            configureCommands.add(new StartGatewayCommand());
        }
        return configureCommands;
    }

    private double getLocationValue(double originalValue) {
        double processedValue;
        if (Double.isNaN(originalValue) || (originalValue == 0)) {
            // placeholder value sent when no location is set
            processedValue = 1001.0;
        } else {
            processedValue = originalValue;
        }
        return processedValue;
    }


    /**
     * Queues username data, its set command, password data, its set command, then the auth
     * command, in that order. Both preference strings must be non-null, and if either is empty the
     * queue comes back empty.
     */
    private Queue<OnsetCommand> generateGatewayAuthCommands() {
        Queue<OnsetCommand> gatewayAuthCommands = new LinkedBlockingQueue<>();
        String username = prefManager.getHoboLinkUser();
        String password = prefManager.getHoboLinkPassword();
        if (!username.isEmpty() && !password.isEmpty()) {
            gatewayAuthCommands.addAll(OnsetUtil.generateSetDataCommands(username));
            gatewayAuthCommands.add(new SetGatewayUserNameCommand());
            gatewayAuthCommands.addAll(OnsetUtil.generateSetDataCommands(password));
            gatewayAuthCommands.add(new SetGatewayPasswordCommand());
            gatewayAuthCommands.add(new AuthCredsCommand());
        }

        return gatewayAuthCommands;
    }
}
