/*
 * Shows the data-file list in an edit mode where rows are selected, then deleted or shared in a
 * chosen format. The selected list positions live in a set that is handed to the adapter, and that
 * set is restored from the saved bundle when the fragment is recreated. Row clicks toggle the
 * selection and refresh the readout button. The delete button opens a confirmation dialog that
 * finds this fragment again by its tag and calls handleDelete. The readout button gathers file
 * names into a format dialog that either shares the files or starts a conversion. Both the delete
 * and the format paths end by calling closeEdit with the current scroll offset, so the host
 * activity must be a DatafilesViewer, and a DatafilesActivity for pausing and for sharing HOBO
 * files.
 */
package com.dalmetor.hobo.datafiles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.Group;
import com.dalmetor.hobo.datafiles.BaseDataFileAdapter.DataFileListType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

public class EditDatafilesFragment extends RoboFragment {

    private static final Logger LOG = LoggerFactory.getLogger(EditDatafilesFragment.class);

    /**
     * These keys are used both in dialog argument bundles and as extras of the intent that starts
     * GenerateFilesActivity.
     */
    private static final String FORMAT = "format";
    private static final String SELECTED_FILES = "selected_files";
    private static final String SELECTED_FILE_COUNT = "selected_file_count";

    /**
     * Keys for the saved instance state: the selection and the list view's own scroll state.
     */
    private static final String STATE_SELECTION = "selection";
    private static final String STATE_LIST_STATE = "list_state";

    /**
     * Argument keys for the scroll offset; they are read only when there is no saved state and are
     * reused in FileTypeSelectionDialog's arguments.
     */
    private static final String TOP_INDEX = "top_index";
    private static final String TOP_PADDING = "top_padding";

    private EditableDataFileAdapter datafileAdapter;
    /**
     * Saved list state; when present it wins over topIndex and topPadding in onResume.
     */
    private Parcelable editFilesState;
    /**
     * Selected list positions, handed to the adapter in onCreate and used to set the readout
     * button's starting state in onViewCreated.
     */
    private Set<Integer> currentSelection;
    /**
     * Position of the first visible row and that row's pixel offset from the list's top padding,
     * passed to setSelectionFromTop.
     */
    private int topIndex;
    private int topPadding;
    @InjectView(R.id.edit_list)
    private ListView editFilesList;

    @InjectView(R.id.readout_button)
    protected Button readoutButton;
    @InjectView(R.id.delete_button)
    protected Button deleteButton;
    @InjectView(R.id.delete_bar)
    protected View deleteFilesBar;

    private ItemSwipeOnTouchListener swipeTouchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start with an empty selection or restore the saved one
        if (savedInstanceState == null) {
            currentSelection = new HashSet<Integer>();
        } else {
            currentSelection = new HashSet<Integer>(
                    savedInstanceState.getIntegerArrayList(STATE_SELECTION));
        }

        // The adapter belongs to the host activity; this cast fails unless the activity implements
        // DatafilesViewer.
        datafileAdapter = ((DatafilesViewer) getActivity()).getAdapter();
        datafileAdapter.setSelected(currentSelection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a fresh start the scroll offset must come from the arguments, so the fragment needs
        // arguments holding TOP_INDEX and TOP_PADDING.
        if (savedInstanceState != null) {
            editFilesState = savedInstanceState.getParcelable(STATE_LIST_STATE);
        } else {
            topIndex = getArguments().getInt(TOP_INDEX);
            topPadding = getArguments().getInt(TOP_PADDING);
        }

        // The readout button is enabled and blue only while at least one row is selected; the row
        // click listener repeats this same check.
        if (currentSelection.size() > 0) {
            readoutButton.setEnabled(true);
            readoutButton.setTextColor(getResources().getColor(R.color.onset_blue));
        } else {
            readoutButton.setEnabled(false);
            readoutButton.setTextColor(getResources().getColor(R.color.text_grey));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new swipe listener is built on each resume, and onPause resets it, so onPause relies
        // on onResume having run first.
        swipeTouchListener = new DatafilesItemSwipeOnTouchListener(getActivity(), editFilesList);
        editFilesList.setAdapter(datafileAdapter);
        editFilesList.setOnItemClickListener(new DataFileEditListOnItemClickListener(
                datafileAdapter));

        datafileAdapter.setOnTouchListener(swipeTouchListener);

        // Make sure to enable editing mode for the adapter and refresh the list
        datafileAdapter.enableEdit();
        datafileAdapter.notifyDataSetChanged();

        deleteButton.setOnClickListener(new DeleteButtonOnClickListener());
        readoutButton.setOnClickListener(new ReadoutOnClickListener());

        // With no saved state, the list scrolls to the passed row; for example topIndex 5 and
        // topPadding -20 place row 5 twenty pixels above the list's top edge.
        if (editFilesState != null) {
            editFilesList.onRestoreInstanceState(editFilesState);
        } else {
            editFilesList.setSelectionFromTop(topIndex, topPadding);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the fragment pauses, ensure that any tray which may have been swiped out is
        // collapsed again.
        ((DatafilesActivity) getActivity()).stopSwipping();
        swipeTouchListener.resetSwippedItem();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A Bundle holds integer lists but not sets, so the selection is copied into an ArrayList;
        // onCreate turns it back into a HashSet.
        outState.putIntegerArrayList(STATE_SELECTION, new ArrayList<Integer>(datafileAdapter
                .getSelected()));

        // The list state is written only when the list view exists, and it is also kept in
        // editFilesState.
        if (editFilesList != null) {
            editFilesState = editFilesList.onSaveInstanceState();
            outState.putParcelable(STATE_LIST_STATE, editFilesState);
        }
    }

    /**
     * Deletes the selected rows through the adapter, refreshes the list, then measures the scroll
     * offset and asks the viewer to leave edit mode at that spot.
     */
    private void handleDelete() {
        datafileAdapter.deleteSelected();
        datafileAdapter.notifyDataSetChanged();

        int topIndex = editFilesList.getFirstVisiblePosition();
        // Offset is the first child's top minus the top padding; for example a top of 12 with
        // padding 16 gives -4, meaning the first row is scrolled 4 pixels up. With no child it is
        // 0.
        int topPadding = editFilesList.getChildAt(0) != null ? editFilesList.getChildAt(0).getTop()
                - editFilesList.getPaddingTop() : 0;
        ((DatafilesViewer) getActivity()).closeEdit(topIndex, topPadding);
    }

    /**
     * Counts files rather than rows for the confirmation message: single-file rows of the three
     * listed types add 1 and group rows add their item count, so one GENERATED row plus a group of
     * 3 gives 4. Other types add nothing.
     */
    private class DeleteButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int numberOfSelectedItems = 0;
            for (Integer item : datafileAdapter.getSelected()) {
                DataFileListType type = datafileAdapter.getItemType(item);

                if (type == DataFileListType.GENERATED || type == DataFileListType.CORRUPTED
                        || type == DataFileListType.MISSING) {
                    numberOfSelectedItems++;
                } else if (type == DataFileListType.GROUP) {
                    numberOfSelectedItems += ((DefaultDataFileAdapter) datafileAdapter).getGroup(
                            item).getItemCount();
                }
            }

            // The dialog keeps only this fragment's tag and looks the fragment up when OK is
            // pressed.
            String fragmentTag = getTag();
            GroupDeleteButtonDialog deleteDialog = GroupDeleteButtonDialog.create(
                    numberOfSelectedItems, fragmentTag);
            deleteDialog.show(getFragmentManager(), "delete_items_dialog");
        }
    }

    /**
     * Builds a delete confirmation from the item count and the tag of the fragment to call back,
     * both carried in the arguments.
     */
    public static final class GroupDeleteButtonDialog extends DialogFragment {
        public static GroupDeleteButtonDialog create(int itemCount, String fragmentTag) {
            GroupDeleteButtonDialog dialog = new GroupDeleteButtonDialog();
            Bundle args = new Bundle();
            args.putInt("itemCount", itemCount);
            args.putString("fragmentTag", fragmentTag);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            final int itemCount = getArguments().getInt("itemCount");
            final String fragmentTag = getArguments().getString("fragmentTag");

            // A positive count gives a titled confirm dialog with Cancel and OK; a count of zero
            // gives a plain notice whose OK does nothing.
            if (itemCount > 0) {
                builder.setTitle(R.string.delete_items);
                builder.setMessage(getString(R.string.delete_datafiles_confirm, itemCount));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel so do nothing
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Finds the editing fragment by its saved tag and runs the delete on it.
                        EditDatafilesFragment fragment = (EditDatafilesFragment) getFragmentManager()
                                .findFragmentByTag(fragmentTag);
                        fragment.handleDelete();
                    }
                });
            } else {
                builder.setMessage(R.string.delete_items_no_selection);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
            }
            return builder.create();
        }
    }

    /**
     * Shown when the selection contains corrupted rows and no shareable files; its single neutral
     * button just closes it.
     */
    public static final class CorruptedShareDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.conversion_corrupted_share);
            builder.setNeutralButton(R.string.conversion_corrupted_share_close,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    });
            return builder.create();
        }
    }

    private class ReadoutOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // GENERATED and MISSING rows add their own file name and groups add every member's
            // name. CORRUPTED rows add nothing and only set the flag.
            boolean foundCorrupted = false;
            ArrayList<String> filesToDelete = new ArrayList<String>();
            for (Integer item : datafileAdapter.getSelected()) {

                DataFileListType type = datafileAdapter.getItemType(item);
                if (type == DataFileListType.GENERATED || type == DataFileListType.MISSING) {
                    String fileName = datafileAdapter.getItem(item).getName();
                    filesToDelete.add(fileName);
                } else if (type == DataFileListType.GROUP) {

                    Group<DataFile> group = ((DefaultDataFileAdapter) datafileAdapter).getGroup(item);
                    for (DataFile dataFile : group.getGroupItems()) {
                        filesToDelete.add(dataFile.getName());
                    }
                } else if (type == DataFileListType.CORRUPTED) {
                    foundCorrupted = true;
                }
            }

            // Only corrupted rows selected leads to the corrupted notice. Any other mix, including
            // corrupted rows alongside shareable ones, opens the format dialog with the collected
            // names, and the corrupted rows are left out.
            if (filesToDelete.isEmpty() && foundCorrupted) {

                DialogFragment dialog = new CorruptedShareDialog();
                dialog.show(getFragmentManager(), "share_corrupted");
            } else {
                // The scroll offset is measured the same way as in handleDelete and carried
                // through the dialog's arguments, so closeEdit can restore it after a format is
                // picked.
                int topIndex = editFilesList.getFirstVisiblePosition();
                DialogFragment dialog = FileTypeSelectionDialog.create(
                        filesToDelete,
                        topIndex,
                        editFilesList.getChildAt(0) != null ? editFilesList.getChildAt(0).getTop()
                                - editFilesList.getPaddingTop() : 0);
                dialog.show(getFragmentManager(), "share-selection-dialog");
            }
        }
    }

    public static final class FileTypeSelectionDialog extends DialogFragment {

        /**
         * The file count is stored separately from the names so the dialog title can show it.
         */
        public static FileTypeSelectionDialog create(ArrayList<String> selectedFiles, int topIndex,
                int topPadding) {
            FileTypeSelectionDialog dialog = new FileTypeSelectionDialog();
            Bundle args = new Bundle();
            args.putStringArrayList(SELECTED_FILES, selectedFiles);
            args.putInt(SELECTED_FILE_COUNT, selectedFiles.size());
            args.putInt(TOP_INDEX, topIndex);
            args.putInt(TOP_PADDING, topPadding);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Show the number of selected files in the title
            getDialog().setTitle(
                    String.format(getResources().getString(R.string.share_format_title),
                            getArguments().getInt(SELECTED_FILE_COUNT)));
            return inflater.inflate(R.layout.data_file_formats, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            final int topIndex = getArguments().getInt(TOP_INDEX);
            final int topPadding = getArguments().getInt(TOP_PADDING);
            // Extract and transform the argument string array
            final List<String> selectedFiles = getArguments().getStringArrayList(SELECTED_FILES);
            // Copied into an array because the intent extra is put as a String array and the HOBO
            // path wraps it with Arrays.asList.
            final String[] selectedFileArray = new String[selectedFiles.size()];
            for (int i = 0; i < selectedFiles.size(); i++) {
                selectedFileArray[i] = selectedFiles.get(i);
            }

            ListView options = (ListView) view.findViewById(R.id.file_format_options);
            List<Format> supportedTypes = new ArrayList<Format>();
            // Offers every shareable format except Image and ImagePrint.
            for (Format format : Format.shareableValues()) {

                // Do not allow the user to share images
                if (format != Format.Image && format != Format.ImagePrint) {
                    supportedTypes.add(format);
                }
            }
            options.setAdapter(new DataFileFormatAdapter(getActivity(), supportedTypes));

            options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // HOBO shares the files as they are through the activity. Any other format
                    // starts GenerateFilesActivity with the format's toString value and the file
                    // array.
                    Format selectedOption = (Format) parent.getItemAtPosition(position);

                    if (selectedOption == Format.HOBO) {
                        // Share the original files, no conversion necessary
                        ((DatafilesActivity) getActivity()).shareHOBOFiles(
                                Arrays.asList(selectedFileArray), selectedOption);
                    } else {
                        LOG.debug("Sharing files with option {}", selectedOption);

                        // Convert the files to the desired format
                        Intent shareFiles = new Intent(getActivity(), GenerateFilesActivity.class);
                        shareFiles.putExtra(FORMAT, selectedOption.toString());
                        shareFiles.putExtra(SELECTED_FILES, selectedFileArray);
                        startActivity(shareFiles);
                        // Swaps the default activity transition for a slide from the bottom.
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom,
                                R.anim.slide_out_top);
                    }

                    // Both branches close the dialog and leave edit mode at the scroll offset
                    // captured when the readout button was pressed.
                    dismiss();
                    ((DatafilesViewer) getActivity()).closeEdit(topIndex, topPadding);
                }
            });

        }
    }

    /**
     * Toggles selection on tapped rows and keeps the readout button in step with whether anything
     * is selected.
     */
    private class DataFileEditListOnItemClickListener implements AdapterView.OnItemClickListener {

        private final EditableDataFileAdapter adapter;

        public DataFileEditListOnItemClickListener(EditableDataFileAdapter adpater) {
            this.adapter = adpater;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DataFileListType listType = adapter.getItemType(position);

            // File rows of the three listed types always toggle. Group rows toggle only if the
            // adapter is a DefaultDataFileAdapter and the group is not empty. Any other type is
            // ignored.
            switch (listType) {
            case CORRUPTED:
            case MISSING:
            case GENERATED:
                adapter.toggleSelected(position);

                // Enable the readout button if something is selected
                if (adapter.getSelected().size() > 0) {
                    readoutButton.setEnabled(true);
                    readoutButton.setTextColor(getResources().getColor(R.color.onset_blue));
                } else {
                    readoutButton.setEnabled(false);
                    readoutButton.setTextColor(getResources().getColor(R.color.text_grey));
                }

                adapter.notifyDataSetChanged();
                break;
            case GROUP:
                // Check if the group has items to select
                if (datafileAdapter instanceof DefaultDataFileAdapter) {
                    Group<DataFile> group = ((DefaultDataFileAdapter) datafileAdapter)
                            .getGroup(position);

                    // Breaking here leaves the switch, so tapping an empty group leaves both the
                    // selection and the button unchanged.
                    if (group.getItemCount() == 0) {
                        // Don't do anything for the group
                        break;
                    }
                } else {
                    // Group rows are only supported by DefaultDataFileAdapter, so any other
                    // adapter type fails here.
                    throw new UnsupportedOperationException("Adapter doesn't support groups!");
                }

                adapter.toggleSelected(position);

                // Enable the readout button if something is selected
                if (adapter.getSelected().size() > 0) {
                    readoutButton.setEnabled(true);
                    readoutButton.setTextColor(getResources().getColor(R.color.onset_blue));
                } else {
                    readoutButton.setEnabled(false);
                    readoutButton.setTextColor(getResources().getColor(R.color.text_grey));
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                // Do nothing
                break;
            }
        }
    }

    /**
     * Returns the edit list, which is filled by view injection once the fragment's view exists.
     */
    public ListView getListView() {
        return editFilesList;
    }
}
