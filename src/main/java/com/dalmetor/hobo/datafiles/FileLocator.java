package com.dalmetor.hobo.datafiles;

import android.net.Uri;

import com.dalmetor.hobo.commands.FirmwareModel;

import java.io.File;
import java.util.List;

/**
 * Responsible for finding files.
 */
public interface FileLocator {
	
	/**
	 * For a given file type, get a list of files to load into the view.
	 * @param format The {@link DataFile.Format Format} of files to load.
	 * @return The list of files of the given format.
	 */
	public List<DataFile> getFiles(Format format);
	
	/**
	 * Given the firmware information, return the firmware file name.
	 * @param firmwareName The name of the firmware.
	 * @param productId The product id.
	 * @param model The {@link FirmwareModel}.
	 * @return The firmware file name.
	 */
	public String getFirmwareFileName(String firmwareName, int productId, FirmwareModel model);
	
	/**
	 * Given the firmware information, return the secure firmware file name.
	 * @param firmwareName The name of the firmware.
	 * @param productId The product id.
	 * @param model The {@link FirmwareModel}.
	 * @return The secure firmware file name.
	 */
	public String getSecureFirmwareFileName(String firmwareName, int productId, FirmwareModel model);
	
	/**
	 * For a given {@link DataFile DataFile} and {@link DataFile.Format Format}, get the corresponding File 
	 * object. This is for opening the {@link DataFile DataFile} for reading / writing.
	 * Where the file is actually located is implementation dependent.
	 * @param dataFile The {@link DataFile DataFile} to open.
	 * @param format The {@link DataFile.Format Format} to load.
	 * @return A File object.
	 */
	public File getIOFile(DataFile dataFile, Format format);
	
	/**
	 * For a given {@link DataFile DataFile} and {@link DataFile.Format Format}, get a URI object.
	 * @param dataFile The {@link DataFile DataFile} to open.
	 * @param format The {@link DataFile.Format Format} to use.
	 * @return A Uri.
	 */
	public Uri getUriFor(DataFile dataFile, Format format);
	
}
