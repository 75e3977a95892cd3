/*
 * Adapts a list of data files into rows of an Android list view, giving each row one of three
 * layouts: a corrupted-file row, a row whose thumbnail image is missing, or a row showing the
 * mini-graph image. The row kind comes from the file name and from whether a PNG thumbnail exists
 * in the orientation-specific folder under the app's files directory. Every row looks up readout
 * metadata in the ReadoutStore, drops the seconds from the stored time, and reformats it from the
 * database pattern into a locale pattern. Mini-graph rows also show an upload-state icon; tapping
 * it opens a dialog fragment whose Observable reports whether the user asked to resubmit, which
 * then resets the state, saves it and queues a new upload. Subclasses supply only the logger.
 */
package com.dalmetor.hobo.datafiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.api.UploadState;
import com.dalmetor.hobo.settings.UserPreferences;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import java8.util.Optional;

import org.slf4j.Logger;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class BaseDataFileAdapter extends BaseAdapter {

    /**
     * Enumeration of the different types of rows in the list.
     */
    public enum DataFileListType {
        /**
         * Chosen when the data file name contains "corrupted"; getView gives it its own layout
         * with a red error label.
         */
        CORRUPTED,
        MISSING,    //Mini graph file for the data file was not found.
        GENERATED,  //Normal data file row.
        HEADER,
        EMPTY,      //No data file rows
        /**
         * getView sends every type other than CORRUPTED and MISSING, including HEADER, EMPTY and
         * GROUP, to the mini-graph layout.
         */
        GROUP
    }

    //Holder for all views of a list item to prevent findViewById() overhead.
    protected static final class CachedView {
        protected final ImageView datafileImage;
        protected final ImageView uploadStateImage;
        protected final TextView miniGraphStartTime;
        protected final TextView miniGraphEndTime;
        protected final TextView readoutTimeLabelText;
        protected final TextView readoutTimeText;

        protected CachedView(ImageView datafileImage, ImageView  uploadImage,
                             TextView miniGraphStartTime, TextView miniGraphEndTime,
                             TextView readoutTimeLabelText, TextView readoutTimeText) {
            this.datafileImage = datafileImage;
            this.uploadStateImage = uploadImage;
            this.miniGraphStartTime = miniGraphStartTime;
            this.miniGraphEndTime = miniGraphEndTime;
            this.readoutTimeLabelText = readoutTimeLabelText;
            this.readoutTimeText = readoutTimeText;
        }
    }

    /**
     * Fragment manager tag used to find an upload-status dialog that is already showing, so a
     * second tap reuses it instead of opening another.
     */
    private static final String UPLOAD_STATUS_TAG = "upload_status_tag";


    protected final Activity context;
    protected final ReadoutStore readoutStore;
    protected final UserPreferences userPreferences;
    /**
     * Private copy of the collection passed in, so later changes to the caller's collection do not
     * change the rows.
     */
    protected List<DataFile> files;
    /**
     * Maps each data file to its position in files. If two entries are equal as keys, the later
     * position replaces the earlier one.
     */
    protected HashMap<DataFile, Integer> fileIds;

    public BaseDataFileAdapter(Collection<DataFile> files,
                               Activity context,
                               ReadoutStore readoutStore,
                               UserPreferences userPreferences) {
        this.files = new ArrayList<>(files);
        this.context = context;
        this.readoutStore = readoutStore;
        this.userPreferences = userPreferences;
        //populate hashmap with indexes of the appropriate keys (datafiles)
        fileIds = new HashMap<DataFile, Integer>();
        // The bound comes from the parameter collection, but the index reads the copy; both have
        // the same size, so every position is covered.
        for (int i = 0; i < files.size(); i++) {
            fileIds.put(this.files.get(i), i);
        }
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public int getViewTypeCount() {
        // One recycling pool per enum constant, so ListView only hands getView a convertView built
        // for the same row type. The casts and tag reads in the per-type builders depend on that.
        return DataFileListType.values().length;
    }

    @Override
    public DataFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is always between zero and the enum count minus one, which is the range
        // getViewTypeCount declares.
        return getItemType(position).ordinal();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once the list changes.
        return position;
    }

    /**
     * Classifies a row by checking its name first and then whether the thumbnail exists on disk.
     * Because getFile picks a folder by orientation, the same row can be GENERATED in one
     * orientation and MISSING in the other.
     */
    public DataFileListType getItemType(int position) {
        boolean emptyList = files.size() == 0;
        if(emptyList && position == 0) {
            return DataFileListType.EMPTY;
        }
        else {
            // getCount returns the size of files, so the list view only asks for positions in
            // range and this get does not run on an empty list.
            DataFile dataFile = files.get(position);
            if(dataFile.getName().contains("corrupted")) {
                return DataFileListType.CORRUPTED;
            }
            else {
                File file = getFile(dataFile);
                if(file.exists()) {
                    return DataFileListType.GENERATED;
                }
                else {
                    return DataFileListType.MISSING;
                }
            }
        }
    }
    /**
     * Returns the view for a list item representing a datafile.
     *
     * View Holder Pattern.  Caches list-item layout widgets.  Not doing so results in bad performance, including lag and
     * even OOM errors.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DataFile dataFile = getItem(position);
        DataFileListType listType = getItemType(position);
        View itemView;

        // The type is worked out again here instead of read from getItemViewType; both use
        // getItemType, so they agree unless the thumbnail file appears or disappears between the
        // two calls.
        if (listType == DataFileListType.CORRUPTED) {
            itemView = getViewForCorruptedItem(position, dataFile, convertView, parent);
        } else if(listType == DataFileListType.MISSING) {
            itemView = getViewForMissingMiniGraph(position, dataFile, convertView, parent);
        }
        else {
            itemView = getViewForMiniGraph(position, dataFile, convertView, parent);
        }

        return itemView;
    }

    /**
     * Lets each subclass log under its own logger; only the mini-graph path logs through it.
     */
    protected abstract Logger getLogger();

    protected View getViewForMissingMiniGraph(int position, DataFile dataFile, View convertView, ViewGroup parent) {

        View itemView;

        // Reuses convertView as it is, because its view type guarantees it came from the
        // missing-item layout.
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.data_file_list_missing_item, parent, false);
        }
        else {
            itemView = convertView;
        }

        TextView missingGraphText = (TextView) itemView.findViewById(R.id.missing_data_file_graph);
        missingGraphText.setText(context.getString(R.string.missing_data_file_graph));

        TextView readoutTimeLabelText = (TextView) itemView.findViewById(R.id.missing_data_file_readout_time_label);
        readoutTimeLabelText.setText(context.getString(R.string.readout_time_label));

        // Shown as the readout time when the store has no metadata for this file.
        String labelReadoutTime = context.getString(R.string.empty);

        String dbPattern =
                context.getString(R.string.readout_range_time_pattern);

        // db parses the stored string and out formats the same fields for the user's locale; both
        // are built from one pattern resource, so the fields line up.
        SimpleDateFormat db = OnsetUtil.getDateFormatForDB(dbPattern);
        SimpleDateFormat out = OnsetUtil.getDateFormatForLocale(dbPattern);

        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(dataFile.getName());

        if(metaData.isPresent()) {
            // The seconds are removed before parsing, so the stored value has to match the pattern
            // without seconds.
            String dbLabelReadoutTime = removeSecondsFromTimeString(metaData.get().readoutTime());

            try {
                labelReadoutTime = out.format(db.parse(dbLabelReadoutTime));
            }
            catch(ParseException pe) {
                pe.printStackTrace();
                // If parsing fails, the trimmed database text is shown as it is rather than
                // leaving the field blank.
                labelReadoutTime = dbLabelReadoutTime;
            }
        }
        TextView readoutTimeText = (TextView) itemView.findViewById(R.id.missing_data_file_readout_time);
        readoutTimeText.setText(labelReadoutTime);
        readoutTimeText.setTypeface(null, Typeface.ITALIC);

        return itemView;

    }

    protected View getViewForCorruptedItem(int position, DataFile dataFile, View convertView, ViewGroup parent) {

        View itemView;

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.data_file_list_corrupted_item, parent, false);
        }
        else {
            itemView = convertView;
        }

        TextView corruptedItemText = (TextView) itemView.findViewById(R.id.corrupted_data_file);
        corruptedItemText.setText(context.getString(R.string.data_error));
        corruptedItemText.setTextColor(Color.RED);

        // Corrupted rows fall back to "unknown" for both the serial and the time, unlike missing
        // rows, which show the empty string.
        String labelReadoutTime = context.getString(R.string.unknown);

        String dbPattern =
                context.getString(R.string.readout_range_time_pattern);

        SimpleDateFormat db = OnsetUtil.getDateFormatForDB(dbPattern);
        SimpleDateFormat out = OnsetUtil.getDateFormatForLocale(dbPattern);

        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(dataFile.getName());
        String deviceSerial = context.getString(R.string.unknown);

        if(metaData.isPresent()) {
            // The serial comes from the stored metadata and not from the file, since the file's
            // contents could not be read.
            deviceSerial = metaData.get().deviceSerialNumber();
            String dbLabelReadoutTime = removeSecondsFromTimeString(metaData.get().readoutTime());

            try {
                labelReadoutTime = out.format(db.parse(dbLabelReadoutTime));
            }
            catch(ParseException pe) {
                pe.printStackTrace();
                labelReadoutTime = dbLabelReadoutTime;
            }
        }

        TextView serial = (TextView) itemView.findViewById(R.id.corrupted_data_file_serial);
        // datafile_serial_format must take one string argument, and the serial fills it.
        serial.setText(String.format(context.getString(R.string.datafile_serial_format), deviceSerial));

        TextView readoutTimeLabelText = (TextView) itemView.findViewById(R.id.corrupted_data_file_readout_time_label);
        readoutTimeLabelText.setText(context.getString(R.string.readout_time_label));

        TextView readoutTimeText = (TextView) itemView.findViewById(R.id.corrupted_data_file_readout_time);
        readoutTimeText.setText(labelReadoutTime);
        readoutTimeText.setTypeface(null, Typeface.ITALIC);

        ImageView corruptInfoIcon = (ImageView) itemView.findViewById(R.id.corrupted_data_file_info_link);

        // A new listener replaces the old one each time a recycled row is bound, so there is at
        // most one listener per icon.
        corruptInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, CorruptedDataFileActivity.class));
                // Called straight after startActivity so the slide animation applies to this
                // transition.
                context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        return itemView;
    }

    protected View getViewForMiniGraph(final int position, final DataFile dataFile,
                                       View convertView,
                                       ViewGroup parent) {

        View view;
        CachedView tag;

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.data_file_list_item, parent, false);
            ImageView datafileImage = (ImageView) view.findViewById(R.id.data_file_image);
            ImageView uploadStateImage = (ImageView) view.findViewById(R.id.upload_state);
            TextView miniGraphStartTime = (TextView) view.findViewById(R.id.mini_graph_start_date);
            TextView miniGraphEndTime = (TextView) view.findViewById(R.id.mini_graph_end_date);
            TextView readoutTimeLabelText = (TextView) view.findViewById(R.id.data_file_readout_time_label);
            TextView readoutTimeText = (TextView) view.findViewById(R.id.data_file_readout_time);

            tag =  new CachedView(
                    datafileImage, uploadStateImage,
                    miniGraphStartTime, miniGraphEndTime,
                    readoutTimeLabelText, readoutTimeText);
            // Stores the holder so the else branch can get it back when the row is recycled.
            view.setTag(tag);
        }
        else {
            //View already exists, no need to inflate or reconstruct the object.
            view = convertView;
            // The cast is safe because the view-type pools only return views inflated from
            // data_file_list_item to this method.
            tag = (CachedView) convertView.getTag();
        }

        assert view != null : "itemView was not inflated or recycled";
        assert tag != null: "Tag was not created or retrieved";

        //Calculate the appropriate size of the data file image placeholder
        TextView preImage = (TextView) view.findViewById(R.id.data_file_pre_image);
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        //Set the height of the pre-image as half of the screen width in portrait
        //or half of the screen height in landscape.
        int height;
        // On a 1080×1920 portrait screen the height is 1080/2 = 540; on 1920×1080 in landscape it
        // is also 1080/2 = 540. The width is always the full screen width.
        if(OnsetUtil.isPortrait(context)) {
            height = (size.x / 2);
        }
        else {
            height = (size.y / 2);
        }
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(size.x, height);
        preImage.setLayoutParams(params);

        // Uses the same orientation folder that getItemType checked, so the file exists for a row
        // that reached this method as GENERATED.
        File file = getFile(dataFile);

        // Picasso loads the image in the background and binds it to the recycled ImageView,
        // replacing any earlier request for that view.
        Picasso.with(context).load(file).into(tag.datafileImage);

        String labelReadoutTime = context.getString(R.string.unknown);
        String startTime = context.getString(R.string.unknown);
        String endTime = context.getString(R.string.unknown);

        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(dataFile.getName());

        // All four lookups key on the thumbnail name, not the data file name. isEmpty is called on
        // two of these results later, so the store must return non-null strings.
        String readoutTimeZone = readoutStore.getMiniGraphReadoutTimeZone(getMiniGraphFileName(dataFile));
        String dbStart = readoutStore.getMiniGraphReadoutStartRange(getMiniGraphFileName(dataFile));
        String dbEnd = readoutStore.getMiniGraphReadoutEndRange(getMiniGraphFileName(dataFile));
        String rangeTimeZone = readoutStore.getMiniGraphRangeTimeZone(getMiniGraphFileName(dataFile));

        if(metaData.isPresent()) {
            String dbLabelReadoutTime = removeSecondsFromTimeString(metaData.get().readoutTime());
            String dbPattern =
                    context.getString(R.string.readout_range_time_pattern);

            // parse datetimes coming in from db
            SimpleDateFormat db = OnsetUtil.getDateFormatForDB(dbPattern);
            // format datetimes for display in the user's locale
            SimpleDateFormat out = OnsetUtil.getDateFormatForLocale(dbPattern);
            getLogger().info("bestPattern: {}", out.toPattern());


            //use generating device's timezone, but default to the device default if not found
            out.setTimeZone(readoutTimeZone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(readoutTimeZone));

            try {
                labelReadoutTime = out.format(db.parse(dbLabelReadoutTime));

            }
            catch(ParseException pe) {
                getLogger().warn("Wasn't able to parse label readout time, using what's in the db.");
                labelReadoutTime = dbLabelReadoutTime;
            }

            //use generating device's timezone, but default to the device default if not found
            out.setTimeZone(rangeTimeZone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(rangeTimeZone));

            try {
                startTime = out.format(db.parse(dbStart));
                endTime = out.format(db.parse(dbEnd));
            }
            catch(ParseException pe) {
                // A failure on either value puts both raw database strings back, even if the start
                // had already parsed.
                getLogger().warn("Wasn't able to parse range times, using what's in the db.");
                startTime = dbStart;
                endTime = dbEnd;
            }

        }

        // The icon is hidden with GONE when uploading is turned off in the user preferences, so it
        // takes no space.
        tag.uploadStateImage.setVisibility(userPreferences.isUploadEnabled() ? View.VISIBLE : View.GONE);

        // A file with no metadata shows the pending-upload icon.
        tag.uploadStateImage.setImageResource(metaData.map(ReadoutMetaData::uploadState)
                .orElse(UploadState.UploadPending)
                .imageResource());

        tag.uploadStateImage.setOnClickListener(view1 -> {

            // The dialog needs the metadata's state and result code, so taps on rows without
            // metadata do nothing.
            if(!metaData.isPresent()) {
                return;
            }

            String uploadStatusMessage = getUploadStatusMessage(metaData.get());

            UploadStatusDialogFragment uploadStatusDialogFragment =
                    (UploadStatusDialogFragment) context.getFragmentManager().findFragmentByTag(UPLOAD_STATUS_TAG);
            // Creates and shows a dialog only if none is already registered under the tag.
            // Resubmit is offered for every state except GatewayLogger.
            if(uploadStatusDialogFragment == null) {
                uploadStatusDialogFragment = UploadStatusDialogFragment.create(context.getString(R.string.upload_status_title),
                        uploadStatusMessage,
                        metaData.get().uploadState() != UploadState.GatewayLogger);
                uploadStatusDialogFragment.show(context.getFragmentManager(), UPLOAD_STATUS_TAG);
            }

            // Only a true value from the dialog passes the filter. The state is saved as pending
            // before the upload task is submitted, so the stored state matches the queued task.
            uploadStatusDialogFragment.resubmit()
                    .filter(resubmit -> resubmit)
                    .subscribe(resubmit -> {
                        metaData.get().updateUploadState(UploadState.UploadPending);
                        readoutStore.saveReadoutMetaData(metaData.get());
                        OnsetUtil.submitUploadTask(context, metaData.get(), userPreferences);
                    });
        });

        tag.miniGraphStartTime.setText(startTime);
        tag.miniGraphEndTime.setText(endTime);

        tag.readoutTimeLabelText.setText(context.getString(R.string.readout_time_label));

        tag.readoutTimeText.setText(labelReadoutTime);
        tag.readoutTimeText.setTypeface(null, Typeface.ITALIC);


        return view;
    }

    /**
     * Builds the dialog text from the state's string resource. For the Error state, that resource
     * is used as a format string with a detail message.
     */
    private String getUploadStatusMessage(ReadoutMetaData readoutMetaData) {
        String uploadStateMessage = context.getString(readoutMetaData.uploadState().stringResource());

        if(readoutMetaData.uploadState() == UploadState.Error) {

            String errorStatusMessage;
            // 0 is treated as a data-parsing error, 400 as invalid data and 500 as a web-service
            // error. Any other code, such as 503, is put into the generic unknown-error text.
            switch (readoutMetaData.uploadResultCode()) {
                case 0:
                    errorStatusMessage = context.getString(R.string.upload_error_data_parsing);
                    break;
                case 400:
                    errorStatusMessage = context.getString(R.string.upload_error_invalid_data);
                    break;
                case 500:
                    errorStatusMessage = context.getString(R.string.upload_error_web_service);
                    break;
                default:
                    errorStatusMessage = context.getString(R.string.upload_error_unknown, readoutMetaData.uploadResultCode());

            }
            uploadStateMessage =  context.getString(readoutMetaData.uploadState()
                    .stringResource(), errorStatusMessage);
        }

        return uploadStateMessage;
    }

    /**
     * Returns the file object that represents the mini data graph.
     */
    protected File getFile(DataFile dataFile) {

        // Assumes the data file name contains a dot; see getMiniGraphFileName.
        String miniGraphFileName = getMiniGraphFileName(dataFile);

        // Portrait and landscape thumbnails are kept in separate folders, so a rotation switches
        // which file the row uses.
        String directoryName = OnsetUtil.isPortrait(context) ?
                context.getString(R.string.png_portrait_directory) :
                context.getString(R.string.png_landscape_directory);
        File dir = new File(context.getFilesDir(), directoryName);
        File file = new File(dir, miniGraphFileName);

        return file;
    }

    /**
     * Convert DataFile name to the correct format for the thumbnail name.
     */
    protected String getMiniGraphFileName(DataFile dataFile) {
        // Cuts the name at its first dot, so "log.hobo" becomes "log.png" and "a.b.hobo" becomes
        // "a.png".
        String nameWOExtension = dataFile.getName().substring(0, dataFile.getName().indexOf("."));
        String newName = nameWOExtension + ".png";
        return newName;
    }

    /**
     * Remove the seconds portion of a time string.
     */
    protected String removeSecondsFromTimeString(String timeString) {
        // Finds the second colon, where the seconds field begins. For "10:25:37 AM" the first
        // colon is at 2 and the second at 5.
        int endFirstPartIndex = timeString.indexOf(":", timeString.indexOf(":") + 1);
        // Finds the first space after the seconds; in the example this is index 8, so the result
        // is "10:25" + " AM" = "10:25 AM".
        int startSecondPartIndex = timeString.indexOf(" ", endFirstPartIndex + 1);
        String adjustedTimeString = timeString;
        // With fewer than two colons, indexOf returns -1, this check fails, and the string is
        // returned unchanged.
        if (endFirstPartIndex > 0) {
            adjustedTimeString = timeString.substring(0, endFirstPartIndex)
                    +
                    timeString.substring(startSecondPartIndex);
        }

        return adjustedTimeString;
    }

    public static class UploadStatusDialogFragment extends DialogFragment {

        /**
         * Emits the user's button choice to whoever is subscribed at that moment. It is a field
         * rather than an argument, so a recreated fragment starts with a new subject that has no
         * subscribers.
         */
        private final PublishSubject<Boolean> resubmitUpload = PublishSubject.create();

        /**
         * Passes the values through the arguments bundle so the dialog can be rebuilt from them
         * when the fragment is recreated.
         */
        public static UploadStatusDialogFragment create(String title, String message, boolean resubmittable) {

            UploadStatusDialogFragment dialog = new UploadStatusDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putBoolean("resubmittable", resubmittable);
            dialog.setArguments(args);

            return dialog;
        }

        public Observable<Boolean> resubmit() {
            return resubmitUpload;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder dialogBuilder =
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getArguments().getString("title"))
                            .setMessage(getArguments().getString("message"))
                            .setNegativeButton(R.string.ok, (dialog, which) -> {
                                // Pressing OK emits false, which the adapter's filter drops, and
                                // then closes the dialog.
                                resubmitUpload.onNext(false);
                                dialog.dismiss();
                            })
                            .setCancelable(false);

            // The resubmit button is added only when the caller allowed it; otherwise OK is the
            // only way out.
            if(getArguments().getBoolean("resubmittable")) {
                dialogBuilder.setPositiveButton(R.string.reset_upload_button_text,
                        (dialog, which) -> {
                            resubmitUpload.onNext(true);
                        });
            }

            return dialogBuilder.create();
        }
    }

    /**
     * Shows a fixed information layout about corrupted files with a single OK button that closes
     * it.
     */
    public static final class CorruptDataFileInfoDialog extends DialogFragment {

        /**
         * The layout is inflated with a null parent, which lint warns about for dialog views; the
         * annotation silences that warning.
         */
        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            //noinspection ConstantConditions
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.corrupt_data_file_header_title)
                    .setView(getActivity().getLayoutInflater().inflate(R.layout.info_corrupt_data_file, null))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

        }
    }

}
