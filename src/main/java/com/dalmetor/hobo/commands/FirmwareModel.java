/*
 * Collapses the many logger models into a smaller set of firmware families, so one family name
 * stands for every model variant mapped to it.
 */
package com.dalmetor.hobo.commands;

public enum FirmwareModel {
    MX1101, MX1102,
    MX2001,
    MX100,
    MX2300, MX2300A,
    MX2201, MX2203, MX2205,
    MX2500, //default group for all other logger models
    ;

    /**
     * Several models fold into one family, for example MX2302A to MX2300A, MX2304 to MX2300 and
     * MX2204 to MX2203; any model without its own case falls into MX2500. A null argument throws
     * NullPointerException at the switch.
     */
    public static FirmwareModel firmwareModelFromLoggerModel(Model loggerModel) {
        FirmwareModel firmwareModel;

        switch (loggerModel)
        {
            case MX2301A:
            case MX2302A:
                firmwareModel = FirmwareModel.MX2300A;
                break;
            case MX2301:
            case MX2302:
            case MX2303:
            case MX2304:
            case MX2305:
                firmwareModel = FirmwareModel.MX2300;
                break;
            case MX1101:
                firmwareModel = FirmwareModel.MX1101;
                break;
            case MX1102:
                firmwareModel = FirmwareModel.MX1102;
                break;
            case MX2001:
                firmwareModel = FirmwareModel.MX2001;
                break;
            case MX2203:
            case MX2204:
                firmwareModel = FirmwareModel.MX2203;
                break;
            case MX2201:
            case MX2202:
                firmwareModel = FirmwareModel.MX2201;
                break;
            case MX2205:
                 firmwareModel = FirmwareModel.MX2205;
                 break;
            case MX100:
                firmwareModel = FirmwareModel.MX100;
                break;
            default:
                firmwareModel = FirmwareModel.MX2500;
                break;
        }

        return firmwareModel;
    }
}
