/*
 * Converts the readout files named in the "selected_files" extra into the format named by the
 * "format" extra, one file at a time. It shows each file's status and progress in a list and lets
 * the user share the outputs once every file is processed. onCreate makes sure a
 * ConversionFragment exists under the tag "background-worker". convertNextFile starts each job on
 * that fragment and subscribes a ConvertFileObserver; completion, an error or a cancel click calls
 * convertNextFile again to advance currentIndex. The index, the per-file statuses and the share
 * list survive recreation through the saved-instance bundle, and onResume re-subscribes to a
 * conversion that was already running.
 */
package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.DeviceLaunchPropertyManager;
import com.dalmetor.hobo.HoboBaseActivity;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GenerateFilesActivity extends HoboBaseActivity {
	private static final Logger LOG = LoggerFactory.getLogger(GenerateFilesActivity.class);

	/**
	 * Must be the name of a Format constant, because onCreate parses it with Format.valueOf; the
	 * raw text also goes into the share subject.
	 */
	@InjectExtra("format") private String formatSelection;
	@InjectView(R.id.multiple_action_list) private ListView convertList;
	
	private Format conversionFormat;
	@Inject private DeviceLaunchPropertyManager propManager;
	@Inject private FileLocator locator;
	@Inject private ReadoutStore readoutStore;
	
	/**
	 * convertingDone turns true only when convertNextFile finds no file left; conversionStarted
	 * tells onResume whether to start the first file or re-subscribe to the one already running.
	 */
	private boolean convertingDone;
	private boolean conversionStarted;
	/**
	 * Index into filesToConvert of the file being converted; it is -1 before the first file, so
	 * hasMoreFiles and getNextFile step to 0 first.
	 */
	private int currentIndex;
	private ArrayList<String> filesToConvert;
	/**
	 * Status per file name; the same map is passed to the adapter and saved in the bundle with
	 * each file name as its key, so duplicate names in the selection share one entry.
	 */
	private HashMap<String, GenerateFilesAdapter.ConversionStatus> fileStatus;
	private GenerateFilesAdapter adapter;
	private TextView finishTextView;
	@InjectExtra("selected_files") private String[] selectedFiles;
	private ImageView shareImage;
	/**
	 * Names of converted output files, added in ConvertFileObserver.onCompleted; the list is used
	 * both for sharing and for deleting the outputs when the activity finishes.
	 */
	private ArrayList<String> filesToShare;
	
	private Subscription subscription;
	
	@Override
	protected Logger getLogger() {
		return LOG;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.generate_file_multiple_action_activity);
		
		// Prevent sleeping
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Every handler below finds the worker again by this same tag instead of keeping it in a
		// field.
		ConversionFragment background = (ConversionFragment) 
				getFragmentManager().findFragmentByTag("background-worker");
		// If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (background == null) {
            getFragmentManager().beginTransaction().add(new ConversionFragment(), "background-worker").commit();
        }
		
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.convert_files_action_bar, null);
		finishTextView = (TextView) actionBarLayout.findViewById(R.id.convert_files_finish);
		finishTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the running conversion only while work remains; once all files are done
				// there is nothing to cancel.
				if (!convertingDone) {
					ConversionFragment background = (ConversionFragment) getFragmentManager()
		                    .findFragmentByTag("background-worker");
					background.cancelConversions();
				}
				onBackPressed();
				overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			}
		});
		
		shareImage = (ImageView) actionBarLayout.findViewById(R.id.convert_files_share);
		shareImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored until all files are processed and at least one output name was
				// recorded, which is the state the grayscale icon shows.
				if (convertingDone && !filesToShare.isEmpty()) {
					shareFiles();
				}
			}
		});
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		
		// Enum.valueOf throws IllegalArgumentException if the extra names no Format constant.
		conversionFormat = Format.valueOf(formatSelection);
		filesToConvert = new ArrayList<String>();
		filesToConvert.addAll(Arrays.asList(selectedFiles));
		fileStatus = new HashMap<String, GenerateFilesAdapter.ConversionStatus>();
		
		// On a fresh start every selected file is WAITING and currentIndex is -1; otherwise the
		// state comes from the keys written by onSaveInstanceState.
		if (savedInstanceState == null) {
			convertingDone = false;
			conversionStarted = false;
			currentIndex = -1;
			filesToShare = new ArrayList<String>();
			for (String file : filesToConvert) {
				fileStatus.put(file, GenerateFilesAdapter.ConversionStatus.WAITING);
			}
		}
		else {
			convertingDone = savedInstanceState.getBoolean("converting_done");
			conversionStarted = savedInstanceState.getBoolean("conversion_started");
			currentIndex = savedInstanceState.getInt("current_index");
			filesToShare = savedInstanceState.getStringArrayList("files_to_share");
			for (String file : filesToConvert) {
				// Each status was saved as the enum's toString under the file name, so valueOf
				// turns it back into the constant.
				fileStatus.put(file, GenerateFilesAdapter.ConversionStatus.valueOf(savedInstanceState.getString(file)));
			}
		}
		
		setGrayScale(shareImage, !convertingDone);
		if (convertingDone) {
			setDoneAndClearScreenOnFlag();
		}
		
		// The adapter must exist before onResume, because its first convertNextFile call sets
		// statuses through it.
		adapter = new GenerateFilesAdapter(filesToConvert, this, readoutStore, conversionFormat, fileStatus);
		adapter.setCancelListener(new CancelConversionOnClickListener());
		convertList.setAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("converting_done", convertingDone);
		savedInstanceState.putBoolean("conversion_started", conversionStarted);
		savedInstanceState.putInt("current_index", currentIndex);
		savedInstanceState.putStringArrayList("files_to_share", filesToShare);
		
		// File names serve directly as bundle keys, next to the fixed keys above.
		for (String filename : fileStatus.keySet()) {
			savedInstanceState.putString(filename, fileStatus.get(filename).toString());
		}
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	private void setGrayScale(ImageView v, boolean isSet) {
		// Zero saturation renders the image in grayscale
		ColorMatrix matrix = new ColorMatrix();
		// When isSet is true the view is grayed; when false, saturation 1 restores the image's own
		// colours.
		matrix.setSaturation(isSet?0:1);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
		v.setColorFilter(cf);
	}
	
	private void setDoneAndClearScreenOnFlag() {
		// Change the text of the finish button to reflect done
		finishTextView.setText(R.string.done);
		finishTextView.setTypeface(null, Typeface.BOLD);
		// Conversion is over, so the screen may sleep again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!conversionStarted) {
			// This is the first time this has been launched
			convertNextFile();
		}
		else if (!convertingDone) {
			// This is the second time it's been launched
			String filename = getCurrentFile();
			// Get the fragment which actually converts the file
			ConversionFragment background = (ConversionFragment) getFragmentManager()
                    .findFragmentByTag("background-worker");
			// Subscribe to the conversion information again
	    	subscription = background.progress()
	    			.observeOn(AndroidSchedulers.mainThread())
	    			.subscribeOn(Schedulers.io())
	    			.subscribe(new ConvertFileObserver(filename));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unsubscribing stops the fragment's stream from calling back into a paused activity;
		// onResume subscribes again.
		if (subscription != null) {
			subscription.unsubscribe();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A recreated activity shares the files it restores, so they stay until it finishes.
		if (!isFinishing()) {
			return;
		}
		// Delete (attempt) any files which were converted.
		for (String filename : filesToShare) {
			// Each stored name is wrapped as a DataFile and resolved with the target format to the
			// output file's location.
			File file = locator.getIOFile(new DataFile(filename), conversionFormat);
			// TODO: not mega awesome for a failure
			file.delete();
		}
	}
	
	private void shareFiles() {
		ArrayList<Uri> uriForFiles = new ArrayList<Uri>();
		for (String filename : filesToShare) {
			uriForFiles.add(locator.getUriFor(new DataFile(filename), conversionFormat));
		}
		
		Intent shareFile = new Intent();
		shareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriForFiles);
		// The subject and the chooser title use the same string, filled with the file count and
		// the format name, for example 3 and "CSV".
		shareFile.putExtra(Intent.EXTRA_SUBJECT, 
				String.format(getString(R.string.fileshare_chooser_title), uriForFiles.size(), formatSelection));
		
		switch (conversionFormat) {
			case CSV:
				shareFile.setType("text/csv");
				break;
			case HOBO:
				shareFile.setType("application/octet-stream");
				break;
			case TEXT:
				shareFile.setType("text/plain");
				break;
			case XLSX:
				shareFile.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
				break;
			default:
				shareFile.setType("*/*");
				break;
		}
		
		LOG.debug("Showing activity chooser");
		startActivity(
				Intent.createChooser(
						shareFile, 
						String.format(getString(R.string.fileshare_chooser_title), uriForFiles.size(), formatSelection)));
	}
	
	private void convertNextFile() {
		// Set first so that a later onResume never starts the list over.
		conversionStarted = true;
		
		LOG.info("Checking to see if there are more files to convert.");
		if (hasMoreFiles()) {
			convertingDone = false;
			String filename = getNextFile();
			// Only WAITING files are started; a file in any other state, such as one restored as
			// CANCELLED, is skipped by recursing to the next index.
			if (fileStatus.get(filename) == GenerateFilesAdapter.ConversionStatus.WAITING) {
				LOG.info("Starting conversion of file {}.", filename);
				adapter.setStatus(filename, GenerateFilesAdapter.ConversionStatus.GENERATING);
				
				ConversionFragment background = (ConversionFragment) getFragmentManager()
	                    .findFragmentByTag("background-worker");
				// The source is always the HOBO-format file of this name; conversionFormat is only
				// the target.
				File fileToConvert = locator.getIOFile(new DataFile(filename), Format.HOBO);
				// Kick off the conversion
				LOG.debug("Starting conversion");
				// The conversion is started before progress() is subscribed, and the new
				// subscription replaces the one onPause releases.
				background.convert(conversionFormat, fileToConvert);
				// Get the observable and subscribe
				LOG.debug("Subcribing Observable");
				subscription = background.progress()
		    			.observeOn(AndroidSchedulers.mainThread())
		    			.subscribeOn(Schedulers.io())
		    			.subscribe(new ConvertFileObserver(filename));
				LOG.debug("Done kicking off conversion");
			}
			else {
				LOG.warn("Can not convert file {} as it is currently in state {}.", filename, fileStatus.get(filename));
				// TODO: Have some alerting or something?
				convertNextFile();
			}
		}
		else {
			LOG.info("No new files to convert.");
			setDoneAndClearScreenOnFlag();
			// For example, with three files, after index 2 hasMoreFiles checks 3 < 3, which is
			// false, so this branch marks the run done.
			convertingDone = true;
			if (!filesToShare.isEmpty()) {
				setGrayScale(shareImage, false);
			}
		}
	}
	
	private boolean hasMoreFiles() {
		return currentIndex + 1 < filesToConvert.size();
	}
	
	private String getNextFile() {
		// Advances before reading, so the first call from -1 returns element 0.
		currentIndex++;
		return filesToConvert.get(currentIndex);
	}
	
	private String getCurrentFile() {
		// Meaningful only after getNextFile has run at least once, since currentIndex starts at
		// -1.
		return filesToConvert.get(currentIndex);
	}
	
	/**
	 * Attached to the adapter's cancel control; it acts on the file at currentIndex rather than on
	 * a position taken from the clicked row.
	 */
	private final class CancelConversionOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			String filename = getCurrentFile();
			adapter.setStatus(filename, GenerateFilesAdapter.ConversionStatus.CANCELLING);
			LOG.info("Cancelling conversion of file {}.", filename);
			ConversionFragment background = (ConversionFragment) getFragmentManager()
                    .findFragmentByTag("background-worker");
			background.cancelConversions();
			// The file is marked CANCELLED before convertNextFile runs, so that file's onCompleted
			// sees the status and does not advance a second time.
			adapter.setStatus(filename, GenerateFilesAdapter.ConversionStatus.CANCELLED);
			convertNextFile();
		}
		
	}
	
	private final class ConvertFileObserver implements Observer<Integer> {
		/**
		 * Only progress values divisible by 5 are logged, for example 10 but not 12; every value
		 * still reaches the adapter.
		 */
		private final Integer FREQUENCY = 5;
		private final String filename;
		
		public ConvertFileObserver(String filename) {
			this.filename = filename;
		}
		
		@Override
		public void onCompleted() {
			// Completion of a cancelled file is ignored, because the cancel handler has already
			// moved on to the next file.
			if (fileStatus.get(filename) != GenerateFilesAdapter.ConversionStatus.CANCELLED &&
					fileStatus.get(filename) != GenerateFilesAdapter.ConversionStatus.CANCELLING) {
				LOG.info("Conversion completed.");
				adapter.setStatus(filename, GenerateFilesAdapter.ConversionStatus.DONE);
				
				Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(filename);
				if (metaData.isPresent()) {
					// The stored readout time is parsed with the database pattern and re-formatted
					// with the file time pattern, then combined with the device's label to rebuild
					// the output file name.
					String originalPattern = getString(R.string.readout_time_pattern);
					SimpleDateFormat readoutStoreFormat = OnsetUtil.getDateFormatForDB(originalPattern);
					SimpleDateFormat fileDateFormat = 
							new SimpleDateFormat(getString(R.string.readout_file_time_pattern), Locale.US);
					String label = OnsetUtil.getFilename(propManager.getLaunchProperties(metaData.get().deviceSerialNumber()));
					String fileReadoutTime = OnsetUtil.getFileReadoutTime(
							metaData.get().readoutTime(), readoutStoreFormat, fileDateFormat);
					// Without metadata the file is still DONE, but it is not added to this list,
					// so it is neither shared nor deleted.
					filesToShare.add(conversionFormat.getFileName(label, fileReadoutTime));
				}
				
				// Kick off the conversion for the next file
				convertNextFile();
			}
		}
		
		@Override
		public void onError(Throwable e) {
			// Mark the file as failed and move to the next file.
			LOG.error("Encountered error while converting file {}. {}", filename, e);
			adapter.setStatus(filename, GenerateFilesAdapter.ConversionStatus.ERROR);
			convertNextFile();
		}
		
		@Override
		public void onNext(Integer t) {
			if ((t % FREQUENCY) == 0) {
				LOG.info("Progress of conversion updated: {}", t);
			}
			adapter.updateProgress(filename, t);
		}
	}
}
