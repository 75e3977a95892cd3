/*
 * Reads recorded data out of a logger. initiateReadoutProcedure asks for a Status64 and subscribes
 * the inner ReadoutStatus listener. The first Status64 received sizes the readout from the logger
 * status and the model's memory, builds a queue of 2048-byte data reads ending in a clear-read,
 * and hands it to the Gatt manager. Each completed block is appended to theReadoutData, and the
 * listener unsubscribes when the download finishes or is canceled; later Status64 replies only
 * adjust or resume the running queue.
 */
package com.dalmetor.hobo.commands;

import com.dalmetor.hobo.LoggerStatus;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.connect.Gatt;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for completing the readout action on the Loggers.
 *
 */
public class LoggerReadoutAction {

    private static final Logger LOG = LoggerFactory.getLogger(LoggerReadoutAction.class);
    private Queue<OnsetCommand> readoutCommands;
    private int numOfReadsCompleted;
    private int numOfReads;
    private int volumeToReadout;
    private int dtfpAtStart;
    private final ReadoutStatus readoutListener = new ReadoutStatus();
    private byte[] theReadoutData = new byte[0];
    private boolean isFirstStatus64 = true;
    private final Gatt gattManager;

    /**
     * The LoggerReadoutAction Constructor
     */
    public LoggerReadoutAction(Gatt gattManager) {
        this.gattManager = gattManager;
    }

    /**
     * Kicks off data readout procedure from the DataLoggers by requesting a
     * Status64 update and listening for the readout events.
     */
    public void initiateReadoutProcedure() {
        gattManager.sendStatus64Command(true);
        gattManager.subscribeToReadout(readoutListener);
    }

    /**
     * Returns the recorded data points from the Loggers.
     *
     * @return The byte array of the data points from the Logger.
     */
    public byte[] getReadoutDataBytes() {
        return theReadoutData;
    }

    /**
     * Reads full memory when the logger was just powered, reports a wrap, or has a DTFP of 0 or
     * less, and at least 4608 bytes otherwise. dtfpAtStart is set only on the not-just-powered
     * path, so it keeps its earlier value (0 on a new instance) there.
     */
    private Queue<OnsetCommand> constructReadoutOperationCommands(LoggerStatus newStatus, String modelNumber) {
        Queue<OnsetCommand> theCommands = new LinkedBlockingQueue<>();
        int dtfp;
        if (newStatus.isJustPowered()) {
            LOG.info("ReadoutAction | Logger Just Powered -- Reading Full Memory");
            dtfp = OnsetUtil.getMemorySize(modelNumber);

        } else {
            dtfp = newStatus.getDtfp();
            dtfpAtStart = dtfp;
            if (newStatus.isWrapped() || dtfp <= 0) {
                LOG.info("ReadoutAction | Logger {} -- Reading Full Memory", newStatus.isWrapped() ? "Status Indicates Wrap Occurred" : "Has Negative DTFP Value");
                dtfp = OnsetUtil.getMemorySize(modelNumber);
            } else if (dtfp < 4608) {
                LOG.info("ReadoutAction | DTFP < OnsetUtil.MINIMUM_READOUT_SIZE -- Reading MINIMUM SIZE");
                dtfp = 4608;
            }
        }
        int memoryReadBlocks = OnsetUtil.getMemorySize(modelNumber) / 2048;

        // Covers the blocks up to dtfp plus one, plus one more when memory allows, capped at the
        // memory's block count. E.g. dtfp 4608 with 65536 bytes of memory: 32 blocks, 4608/2048+1
        // = 3, raised to 4, so four reads at 0, 2048, 4096 and 6144. With dtfp at full memory, 33
        // is capped to 32.
        numOfReads = Math.min((dtfp / 2048) + 1, memoryReadBlocks);
        if (numOfReads < memoryReadBlocks) {
            numOfReads = numOfReads + 1;
        }

        numOfReadsCompleted = 0;
        volumeToReadout = numOfReads * 2048;
        LOG.debug("ReadoutAction | constructReadoutOperationCommands | numOfReads: {}, dtfp: {}, volume: {}",
                numOfReads, dtfp, volumeToReadout);
        int dataPosition = 0;
        for (int i = 0; i < numOfReads; i++) {
            CommandDataRead readCommand = new CommandDataRead(dataPosition, 2048);
            theCommands.add(readCommand);
            dataPosition += 2048;
        }
        // A wrapped logger gets an extra Status64 after the reads, whose reply reaches the
        // listener's second branch.
        if (newStatus.isWrapped()) {
            CommandStatus64 status64Command = new CommandStatus64();
            theCommands.add(status64Command);
        }

        CommandClrRead clearReadCommand = new CommandClrRead();
        theCommands.add(clearReadCommand);
        LOG.debug("ReadoutAction | constructReadoutOperationCommands | theCommands.size: {}", theCommands.size());
        return theCommands;
    }

    public int calculateProgress(String modelNumber) {
        // Uses the count before incrementing, so the first call returns 0; with 8192 bytes to
        // read, the third call gives 2*2048/8192 = 50. The result never exceeds 98.
        double theValue = (double) (numOfReadsCompleted * 2048) / volumeToReadout;

        numOfReadsCompleted = numOfReadsCompleted + 1;
        LOG.debug("ReadoutAction | calculateProgress | numOfReadsCompleted: {}", numOfReadsCompleted);
        int percentage = (int) Math.round(100 * theValue);
        // Readout progress is capped below 100
        if (percentage > 98) {
            percentage = 98;
        }
        return percentage;

    }

    public void removeListeners() {
        gattManager.unsubscribeFromReadout(readoutListener);
    }

    public class ReadoutStatus implements ReadoutListener {

        @Override
        public void onStatus64Updated(LoggerStatus newStatus, String modelNumber) {
            // isFirstStatus64 is never set back, so only the first Status64 for this instance
            // builds and starts the queue.
            if (isFirstStatus64) {
                isFirstStatus64 = false;
                readoutCommands = constructReadoutOperationCommands(newStatus, modelNumber);
                LOG.debug("ReadoutAction | onStatus64Updated | Commands Contructed, Kicking Off");
                gattManager.kickoffCommands(readoutCommands);
            } else {
                int dtfp = newStatus.getDtfp();
                LOG.debug("ReadoutAction -- dtfp: {}, dtpfAtStart: {}", dtfp, dtfpAtStart);
                // If DTFP has fallen below the value seen at the start, the remaining commands
                // become one 2048-byte read at 4096 and a clear-read before resuming.
                if (dtfp < dtfpAtStart) {
                    LOG.debug("ReadoutAction | onStatus64Updated | Revisiing Command Queue to add another DATAREAD");
                    readoutCommands.clear();
                    CommandDataRead readCommand = new CommandDataRead(4096, 2048);
                    readoutCommands.add(readCommand);
                    CommandClrRead clearReadCommand = new CommandClrRead();
                    readoutCommands.add(clearReadCommand);
                    gattManager.resumeCommandAction();
                } else {
                    gattManager.resumeCommandAction();
                }
            }
        }

        @Override
        public void onReadoutProgressUpdated() {

        }

        @Override
        public void onVerifyProgressUpdated() {

        }

        @Override
        public void onByteDownloadComplete() {
            removeListeners();
        }

        @Override
        public void onReadoutCanceled() {
            removeListeners();
        }

        @Override
        public void onBlockComplete(byte[] fullResponse) {
            // Blocks are joined in arrival order, so getReadoutDataBytes returns the readout
            // received so far.
            theReadoutData = OnsetUtil.appendBytes(theReadoutData, fullResponse);
            LOG.debug("ReadoutAction | onBlockComplete | theReadoutData.length: {}, fullResponse.length: {}",
                    theReadoutData.length, fullResponse.length);
        }
    }
}
