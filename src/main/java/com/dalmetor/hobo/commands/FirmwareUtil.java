package com.dalmetor.hobo.commands;

import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.datafiles.FileLocator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds state between calls. isFirmwareUpdateAvailable sets the version and filenames that the
 * load methods and getFirmwareVersionString read afterwards.
 */
public class FirmwareUtil {
	private static final Logger LOG = LoggerFactory.getLogger(FirmwareUtil.class);

	/**
	 * DAT selects the secure .dat file. Any other value selects the .bin file.
	 */
	public enum SecureFileType {
		DAT, BIN
	}

	private boolean radioUpdateAvailable;
	private boolean picUpdateAvailable;
	private FirmwareVersion newVersion;
	private final File firmwareDirectory;
	private String fwRadioFilename;
	private String fwPICFilename;
	private String fwSecureBinFilename;
	private String fwSecureDatFilename;

	@Inject
	public FirmwareUtil(@Named("firmwareDirectory") File firmwareDirectory) {

		this.firmwareDirectory = firmwareDirectory;
	}

	/***
	 * Checks the local firmware files of the logger's model for versions newer
	 * than the ones currently on the logger.
	 *
	 * @param currentRadioVersion radio version on the logger
	 * @param currentPICVersion PIC version on the logger
     * @param modelNumber logger model name
	 * @return true if a radio or PIC update is available
	 */
	public boolean isFirmwareUpdateAvailable(short currentRadioVersion, short currentPICVersion, String modelNumber){

		boolean isUpdateAvailable = false;

		//this method will check for existing updates - if one is found a new filename will be loaded
		// so initialize the variables
		picUpdateAvailable = false;
		radioUpdateAvailable = false;
		fwSecureBinFilename = null;
		fwSecureDatFilename = null;
		fwRadioFilename = null;
		fwPICFilename = null;
		// Starts from the logger's own versions, so version() reports those when no file is found.
		newVersion = new FirmwareVersion();
		newVersion.setRadio(currentRadioVersion);
		newVersion.setPic(currentPICVersion);

        //get list of firmware files for the model from the firmware directory,
        //then check if they have a more recent version than what is on the logger

		FirmwareModel firmwareModel = FirmwareModel.firmwareModelFromLoggerModel(Model.valueOf(modelNumber));

		// File names must contain the group name followed by an underscore. Model.valueOf just
		// above throws IllegalArgumentException for an unknown modelNumber.
		List<String> fileList = locateFirmwareFiles(firmwareModel.name());

		// Each matching file overwrites the stored filename and version. With several RADIO or PIC
		// files, the last one in listFiles order is kept, and that order is unspecified.
		for (String fileName : fileList)
		{
			// Determine the file's version numbers
			int index = fileName.indexOf("_", 3);

			// The version runs from index 3 up to the first underscore at or after it, so
			// "ABC105_MX2300_RADIO.bin" gives 105. A non-numeric part throws
			// NumberFormatException.
			if (fileName.contains("RADIO"))
			{
				// Now update newVersion with the radio version number
				fwRadioFilename = fileName;
				if (OnsetUtil.usesSecureFWUpdate(modelNumber) == true)
				{
					// With secure update, the RADIO file is a .bin or .dat file and is also
					// remembered under its kind.
					if (fileName.contains(".bin"))
					{
						fwSecureBinFilename = fileName;
					} else if (fileName.contains(".dat"))
					{
						fwSecureDatFilename = fileName;
					}
				}
				newVersion.setRadio(Short.parseShort(fwRadioFilename.substring(3, index)));
				if (newVersion.radio() > currentRadioVersion)
				{
					radioUpdateAvailable = true;
					isUpdateAvailable = true;
				}
			}
			//extract/check the pic number
			else if (fileName.contains("PIC"))
			{
				// Now update newVersion with the pic version number
				fwPICFilename = fileName;
				newVersion.setPic(Short.parseShort(fwPICFilename.substring(3, index)));
				if (newVersion.pic() > currentPICVersion)
				{
					picUpdateAvailable = true;
					isUpdateAvailable = true;
				}
			}
		}

		return isUpdateAvailable;
	}

	public boolean isRadioUpdateAvailable(){
		return radioUpdateAvailable;
	}

	public boolean isPICUpdateAvailable(){
		return picUpdateAvailable;
	}

	public byte[] loadRadioFirmwareFile() {
		return loadFirmwareFile(fwRadioFilename);
	}

	public byte[] loadSecureFirmwareFile(SecureFileType fileType) {

		String filename = (fileType == SecureFileType.DAT) ? fwSecureDatFilename : fwSecureBinFilename;
		return loadFirmwareFile(filename);
	}

	public byte[] loadPICFirmwareFile() {
		return loadFirmwareFile(fwPICFilename);
	}

	/**
	 * A name that isFirmwareUpdateAvailable did not store (null) or a read failure returns an
	 * empty array, not an exception.
	 */
	private byte[] loadFirmwareFile(String fwFilename){
		if (fwFilename == null) {
			return new byte[0];
		}
		byte[] data;
		try (FileInputStream in = new FileInputStream(new File(this.firmwareDirectory, fwFilename))) {
			data = ByteStreams.toByteArray(in);
		} catch (IOException e) {
			e.printStackTrace();
			data = new byte[0];
		}
		return data;
	}

	private List<String> locateAllFirmwareFiles() {

		List<String> arrayList = new ArrayList<>();

		for (FirmwareModel firmwareModel: FirmwareModel.values())
		{
			arrayList.addAll(locateFirmwareFiles(firmwareModel.name()));
		}

		return arrayList;
	}

	/**
	 * The trailing underscore keeps MX2300 from matching MX2300A files. A missing or unreadable
	 * directory gives an empty list.
	 */
	private List<String> locateFirmwareFiles(String modelNumberName) {
		List<String> arrayList = new ArrayList<>();
		File[] listFiles = this.firmwareDirectory.listFiles();

		if(listFiles != null) {
			for (File file : listFiles) {
				    if(file.getName().contains(modelNumberName + "_")) {
                        arrayList.add(file.getName());
                    }
			}
		}

		return arrayList;
	}
	/**
	 * Computes CRC16 from a byte array
	 * @param theBytes the bytes to compute the CRC over
	 * @return 16-bit CRC result
	 */
	public short crc16Compute(byte[] theBytes) {
		// Starts from 0xFFFF, so an empty array returns (short) 0xFFFF, that is -1.
		int crc = 0xFFFF;
		int carry;
		int d;

		for(byte theByte : theBytes) {
			// Each step masks to 16 bits because int shifts would otherwise carry bits above bit
			// 15 into later steps.
			crc = ((crc >>> 8) | (crc << 8)) & 0xffff;
			d = theByte & 0xff;
			crc = crc ^ d;
			crc = crc ^ ((crc & 0xff) >> 4);
			carry = (crc << 12) & 0xffff;
			crc = crc ^ carry;
			carry = ((crc & 0xff) << 5) & 0xffff;
			crc = crc ^ carry;
		}

		// Results above 0x7FFF come back negative in the signed short.
		return (short) (crc & 0xffff);
	}

	/**
	 * Reads newVersion, so isFirmwareUpdateAvailable must run first. With radio 12 and PIC 3,
	 * MX1101, MX1102 and MX2001 give "R12-P3", and every other model gives "3.12".
	 */
	public String getFirmwareVersionString(Model model) {
		final String version;
		switch (model) {
			case MX1101:
			case MX1102:
			case MX2001:
				version = String.format(Locale.getDefault(),"R%d-P%d", newVersion.radio(), newVersion.pic());
				break;
			default:
				version = String.format(Locale.getDefault(),"%d.%d", newVersion.pic(), newVersion.radio());
				break;
		}

		return version;
	}


	public FirmwareVersion version() {
		return newVersion;
	}

	public Map<FirmwareModel, FirmwareVersion> currentLocalVersions(){

        List<String> arrayList = this.locateAllFirmwareFiles();

        Map<FirmwareModel, FirmwareVersion> localVersions = Maps.newHashMap();
        FirmwareVersion fVersion;

        //init all firmware models with a default version
        for (FirmwareModel firmwareModel: FirmwareModel.values())
        {
			// Every group starts with a default version, so groups without files still appear in
			// the result and the get below never returns null.
			fVersion = new FirmwareVersion();
			localVersions.put(firmwareModel, fVersion);
        }

        for (String fileName : arrayList)
        {
            // Determine the file's version numbers
			int index2 = fileName.indexOf("_", 3) + 1; //start of model name
			int index3 = fileName.indexOf("_", index2); //end of model name

			// valueOf throws IllegalArgumentException if the text between the first two
			// underscores after index 3 is not a group name. For example, "ABC105_MX2300_PIC.bin"
			// yields MX2300 and version 105.
			FirmwareModel fileFWModel = FirmwareModel.valueOf(fileName.substring(index2, index3));
			fVersion = localVersions.get(fileFWModel);

			if (fVersion!= null)
			{
				if(fileName.contains("RADIO")) {

					short radioVer = Short.parseShort(fileName.substring(3, index2-1));
						fVersion.setRadio(radioVer);
				} else if(fileName.contains("PIC")) {
				    short picVer = Short.parseShort(fileName.substring(3, index2-1));
						fVersion.setPic(picVer);
				}

				localVersions.put(fileFWModel, fVersion);
			}
        }

        return localVersions;
    }

	/**
	 * Saves the firmware file bytes into the firmware directory,
	 * creating the directory if needed.
	 *
	 * @param updatedFileBytes the firmware file bytes
	 */
	public void saveUpdatedFirmwareFile(FileLocator fileProvider, byte[] updatedFileBytes, String fileType, int modelVarientNumber, FirmwareModel firmwareModel) {

		boolean directoryExists = firmwareDirectory.exists();

		// abort is true when the directory already existed or mkdir created it, and only then is
		// anything written. mkdir creates one level, so a missing parent leaves it false.
		boolean abort = (directoryExists == false) ? directoryExists = firmwareDirectory.mkdir() : true;

		if (abort == true) {
			loggerSpecificFileProcessing(fileProvider, firmwareDirectory, fileType, modelVarientNumber, firmwareModel, updatedFileBytes);
		}
	}

	/**
	 *<p>
	 *Writes the firmware file into the directory, extracting zipped firmware
	 *for the models that use it. Logs errors, if any occur when saving.
	 *</p>
	 * @param updatedFileBytes the bytes to save to file
	 */
	private void loggerSpecificFileProcessing(FileLocator fileProvider, File directory, String type, int revision, FirmwareModel firmwareModel, byte[] updatedFileBytes) {


		switch(firmwareModel) {
			//these models use zip files with multiple files in them that must be extracted
			case MX2500:
			case MX2201:
			case MX2203:
			case MX2205:
				try {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(updatedFileBytes);
					ZipInputStream zipInputStream = new ZipInputStream(inputStream);
					ZipEntry zipEntry;
					while ((zipEntry = zipInputStream.getNextEntry()) != null) {
						//stop at the manifest json file
						if(zipEntry.getName().contains(".json")) {
							break;
						}
						String zipFileName = "";
						// Output names come from fileProvider, not from the entry. .bin entries
						// get the firmware name and all others get the secure name, so two entries
						// of one kind write to the same path and the later one wins.
						if (zipEntry.getName().contains(".bin")) {
							zipFileName = fileProvider.getFirmwareFileName(type, revision, firmwareModel);
						} else {
							zipFileName = fileProvider.getSecureFirmwareFileName(type, revision, firmwareModel);
						}
						String filePath = directory + File.separator + zipFileName;
						if (!zipEntry.isDirectory()) {
							extractFile(zipInputStream, filePath);
						}

						zipInputStream.closeEntry();
					}
					zipInputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			//all other models do not
			default:
				File newFile = new File(directory, fileProvider.getFirmwareFileName(type, revision, firmwareModel));
				// Overwrites an existing file of the same name.
				try (FileOutputStream fos = new FileOutputStream(newFile)) {
					fos.write(updatedFileBytes);
					LOG.info("Firmware File saved to {}", newFile.getAbsolutePath());
				} catch (IOException ioExcception) {
					LOG.error("Firmware File could not be saved", ioExcception);
				}
				break;
		}
	}

	/**
	 * @param zipIn - The ZipInputStream taken from the zip file
	 * @param filePath - Path of the extracted file
	 */
	private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
			byte[] bytesIn = new byte[4096];
			int read;
			// ZipInputStream returns -1 at the end of the current entry, so this copies one entry
			// only.
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);
			}
		}
	}
}
