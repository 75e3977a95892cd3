/*
 * Defines the contract for one request/response exchange with a device: a command supplies its
 * request bytes, holds its response bytes and names its CommandType. OnsetCommandProcessor reads
 * getCommandResponseBytes once per received packet. After the last packet it replaces the response
 * with the reassembled payload through setCommandResponseBytes. So the response holds a single raw
 * packet during reception and the whole payload afterwards.
 */
package com.dalmetor.hobo.commands;

public interface OnsetCommand {
    /**
     * All command types.
     */
    enum CommandType {
        NONE,
        AUTHENTICATE,
        READHEADER,
        STATUS64,
        LAUNCH,
        STOPLGR,
        LCDLAUNCH,
        EVENTST,
        WRITE,
        SETCHAN,
        SETSENS,
        SETTEMPUNITS,
        WRAP,
        SETBITS,
        STOPBTN,
        RESTARTBTN,
        SETSTLH,
        STARTSTOPBTN,
        SETLCKO,
        ALARMCHIRP,
        SETSTOP,
        WRITE12,
        NEWREAD64,
        GETALARMSTATE,
        DATAREAD,
        CLRREAD,
        CHIRP,
        PASSKEY,
        SETREALLIMIT,
        SETRAWLIMIT,
        SETTRIGGER,
        ALARMBTN,
        SETLOGGINGOPTIONS,
        SETSAMP,
        BOOTLOAD,

        /**
         * The constants carry no fields or byte codes; the groups below are separated only by name
         * prefix.
         */
        DFU_START,
        DFU_START_ARGUMENTS,
        DFU_START_VALUE,
        DFU_CRCINIT,
        RESETDEVICE,
        DFU_CRC_VALUE,
        DFU_RECEIPT,
        DFU_IMGRCV,
        DFU_WRITE,
        DFU_VALID8,
        DFU_ACTIVE8,

        DFU_INITPKT,
        DFU_INITPKT_ARGUMENTS,
        DFU_INITPKT_COMPLETE,

        PIC_DFURESETDEVICE,
        PIC_DFUQUERYDEVICE,
        PIC_DFUPROGDEV,
        PIC_DFUPROGCOMPLETE,
        PIC_DFUVERIFYPROGRAM,

        SECURE_CREATE,
        SECURE_SET_PRN,
        SECURE_WRITE,
        SECURE_CALC_CHECK_SUM,
        SECURE_EXECUTE,
        SECURE_SELECT,

        ENABLEAUTOCAL,
        ENABLEMANUALCAL,
        SETALTITUDE,
        GETREMSENS,
        GETWATERPARAMS,
        SETWATERPARAMS,
        GETREFREADING,
        ERASEHEADER,
        NEWINTVL,
        KEYCOMMAND,
        POWERSAVING,
        WATER_DETECT,
        GETPHCALIBRATION,
        CONTROLPHCALIBRATION,
        SETPHCALIBRATION,
        SETPHBUFFER,

        GATEWAYNAME,
        GATEWAYSTATUS,
        GATEWAYNETWORK,
        SETDATA,
        SETLOCATION,
        SETTIMEZONE,
        SETGATEWAYNAME,
        SETGATEWAYCONFIGID,
        STARTGATEWAY,
        SETGATEWAYUSERNAME,
        SETGATEWAYPASSWORD,
        AUTHCREDENTIALS,
        CONFIGUREGATEWAY,
        SETWIFISSID,
        SETWIFIPASSWORD,
        APPLYWIFINETWORKCONFIG,
        GETWIFINETWORKCONFIG,
        CHECKWIFICONNECTION,
        CHECKWIFIIPADDRESS,
        TESTNETWORK,
        CHECKNETWORKTEST,
        SETDHCP,
        SETIPADDRESS,
        SETSUBNETMASK,
        SETROUTER,
        APPLYNETWORKCONFIG,
        GETETHERNETCONFIG,
        ADDDNSADDRESS,

    }

    byte[] getCommandRequestBytes();

    /**
     * During reception this must return the current raw packet, with its packet-number header
     * starting at index 0.
     */
    byte[] getCommandResponseBytes();

    /**
     * Called once the last packet is parsed, with the payload bytes of all packets joined in order
     * and their headers, command and status bytes removed.
     */
    void setCommandResponseBytes(byte[] commandResponseBytes);

    CommandType getCommandType();
}
