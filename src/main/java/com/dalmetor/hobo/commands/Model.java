/*
 * Enumerates the supported logger models. Each constant fixes four capability flags, a display
 * name, a button-restart flag, a 16-bit product id and the ordered sensor list of its analog
 * channels. The accessors only return these constructor values, which never change after class
 * loading. findByPid maps a numeric id read from a device to a constant by scanning values() in
 * declaration order. validModelName and isGateway work on constant names such as "MXGTW1", not on
 * the display strings.
 */
package com.dalmetor.hobo.commands;

import com.google.common.collect.Lists;
import com.dalmetor.hobo.device.sensors.SensorModel;

import java.util.List;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Model {
    /**
     * Arguments are positional: showEventsBeforeStart, supportsExtendedBurstEvents,
     * usesSecureFWUpdate, uberDevice, modelName, allowsButtonRestart, pid, adChannels. Swapping
     * two booleans still compiles, so check the constructor order when editing a row. MX1101 is
     * the only constant with allowsButtonRestart true.
     */
    MX1101(false, false, false, false, "HOBO MX1101 Temp RH", true, (short) 0x2402,
            Lists.newArrayList(SensorModel.THERMISTOR, SensorModel.RH_GE_CAP_CHIP_2H, SensorModel.BATTERY_11)),
    MX1102(false, false, false, false, "HOBO MX1102 Temp RH CO2", false, (short) 0x2403,
            Lists.newArrayList(SensorModel.THERMISTOR, SensorModel.RH_GE_CAP_CHIP_2H, SensorModel.CARBON_DIOXIDE, SensorModel.BATTERY_13)),
    MX2001(false, false, false, false, "HOBO MX2001 Water Level/Temp", false, (short) 0x2406,
            Lists.newArrayList(SensorModel.WATER_THERMISTOR, SensorModel.BATTERY_11, SensorModel.WATER_DEPTH)),
    MX100(false, false, false, true, "HOBO MX100", false, (short) 0x2504,
            Lists.newArrayList(SensorModel.TRANSPORT_THERMISTOR, SensorModel.BATTERY_00)),
    MX2201(false, false, true, true, "HOBO MX2201 Underwater Temp", false, (short) 0x2201,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.BATTERY_2200)),
    MX2202(false, false, true, true, "HOBO MX2202 Underwater Temp/Light", false, (short) 0x2202,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.LIGHT, SensorModel.BATTERY_2200)),
    MX2203(false, false, true, true, "HOBO MX2203 Underwater Temp", false, (short) 0x2203,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_14_BIT, SensorModel.BATTERY_2200)),
    MX2204(false, false, true, true, "HOBO MX2204 Underwater Temp", false, (short) 0x2204,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_14_BIT, SensorModel.BATTERY_2200)),
    MX2205(false, false, true, true, "HOBO MX2205 Tadpole", false, (short) 0x2205,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.BATTERY_2200)),
    MX2301(false, false, false, true, "HOBO MX2301 Interal Temp RH", false, (short) 0x2301,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.RH_SHT_75, SensorModel.BATTERY_2300)),
    MX2301A(false, true, false, true, "HOBO MX2301A Internal Temp RH", false, (short) 0x2306,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_16_BIT, SensorModel.RH_SHT_31, SensorModel.BATTERY_2300)),
    MX2302(false, false, false, true, "HOBO MX2302 Exteral Temp RH", false, (short) 0x2302,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.RH_SHT_75, SensorModel.BATTERY_2300)),
    MX2302A(false, true, false, true, "HOBO MX2302A External Temp RH", false, (short) 0x2307,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_16_BIT, SensorModel.RH_SHT_31, SensorModel.BATTERY_2300)),
    /**
     * The list holds one entry per channel in order, so the same sensor model listed twice gives
     * two separate channels.
     */
    MX2303(false, false, false, true, "HOBO MX2303 Exteral Temp Temp", false, (short) 0x2303,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.BATTERY_2300)),
    MX2304(false, false, false, true, "HOBO MX2304 Exteral Temp", false, (short) 0x2304,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.BATTERY_2300)),
    MX2305(false, false, false, true, "HOBO MX2305 Interal Temp", false, (short) 0x2305,
            Lists.newArrayList(SensorModel.SI7051_THERMISTOR_12_BIT, SensorModel.BATTERY_2300)),
    /**
     * The only constant with all four leading capability flags true.
     */
    MX2501(true, true, true, true, "HOBO MX2501 Temp pH", false, (short) 0x2500,
            Lists.newArrayList(SensorModel.THERMISTOR, SensorModel.MV, SensorModel.PH, SensorModel.BATTERY_2500)),
    /**
     * The gateway has an empty channel list, so code looping over adChannels does nothing for it.
     */
    MXGTW1(false, false, false, false, "HOBO MXGTW1 Gateway", false, (short) 0x5001,
            Lists.<SensorModel>newArrayList()),
    ;
    private static final Logger LOG = LoggerFactory.getLogger(Model.class);
    private final boolean showEventsBeforeStart;
    private final boolean supportsExtendedBurstEvents;
    private final boolean usesSecureFWUpdate;
    private final boolean uberDevice;
    private final String modelName;
    private final boolean allowsButtonRestart;
    /**
     * Kept as a signed short, so an id above 0x7FFF would read as negative; every id declared here
     * is below that.
     */
    private final short pid;
    /**
     * Package-private, unlike the other fields, so classes in this package can read the list
     * without the accessor.
     */
    final List<SensorModel> adChannels;

    Model(final boolean showEventsBeforeStart, final boolean supportsExtendedBurstEvents, final boolean usesSecureFWUpdate,
          final boolean uberDevice, final String modelName, final boolean allowsButtonRestart,
          final short pid, final List<SensorModel> adChannels) {
        this.showEventsBeforeStart = showEventsBeforeStart;
        this.supportsExtendedBurstEvents = supportsExtendedBurstEvents;
        this.usesSecureFWUpdate = usesSecureFWUpdate;
        this.uberDevice = uberDevice;
        this.modelName = modelName;
        this.allowsButtonRestart = allowsButtonRestart;
        this.pid = pid;
        this.adChannels = adChannels;
    }

    public boolean showEventsBeforeStart() {
        return showEventsBeforeStart;
    }

    public boolean supportsExtendedBurstEvents() {
        return supportsExtendedBurstEvents;
    }

    public boolean usesSecureFWUpdate() {
        return usesSecureFWUpdate;
    }

    public boolean uberDevice() {
        return uberDevice;
    }

    public String modelName() {
        return modelName;
    }

    public boolean allowsButtonRestart() {
        return allowsButtonRestart;
    }

    public short pid() {
        return pid;
    }

    /**
     * Returns the list held by the constant, not a copy, so every caller sees the same ArrayList.
     */
    public List<SensorModel> adChannels() {
        return adChannels;
    }

    /**
     * Returns the first constant whose pid equals the argument; the declared ids are all distinct,
     * so at most one matches. Example: findByPid((short) 0x2306) yields MX2301A, while an unknown
     * id logs at debug level and yields an empty Optional.
     */
    public static Optional<Model> findByPid(final short pid) {
        for (Model model : Model.values()) {
            if (model.pid() == pid) {
                return Optional.of(model);
            }
        }
        LOG.debug("Unable to find model for pid: {}", pid);
        return Optional.empty();
    }

    /**
     * Checks whether the given string is the name of one of the models.
     *
     * @param modelName The name of the model as a string
     * @return True if the model is valid.
     */
    public static boolean validModelName(final String modelName) {
        boolean isValid = false;
        try {
            // Enum.valueOf matches constant names exactly and case-sensitively, so "MX2301A"
            // passes but "mx2301a" or a display name fails. The returned constant is discarded
            // because only whether the call throws matters. A null name throws
            // NullPointerException, which is not caught here.
            Model.valueOf(modelName);
            isValid = true;
        } catch (IllegalArgumentException iae) {
            //the valueOf method will throw an exception so we don't need to do anything with it
        }
        return isValid;
    }

    /**
     * Compares with the constant name "MXGTW1" using equals, so the display name does not match,
     * and a null argument throws NullPointerException.
     */
    public static boolean isGateway(final String model) {
        return model.equals(Model.MXGTW1.name());
    }
}
