/*
 * Provides a text search over the data files handed over by the parent activity, with a
 * swipe-to-delete list of the matches. The fragment keeps the full file set and, on each search,
 * filters it by readout metadata from the store and swaps the matches into the nested adapter. The
 * swipe listener is built once the view exists and handed to the adapter on resume, and the
 * adapter puts it on every row it renders. The adapter's delete removes a file's mini graph
 * images, the readout file and its store rows.
 */
package com.dalmetor.hobo.datafiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.dalmetor.hobo.EditableAdapter;
import com.dalmetor.hobo.Field;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.SearchFragment;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment for looking up data files from the calling activity with text.
 * 
 */
public final class DatafilesSearchFragment extends SearchFragment {
    // Member constants

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DatafilesSearchFragment.class);

    // Members

    protected DatafileSearchAdapter adapter;

    /**
     * Full set of files built once in onCreate; every search filters this set, not the current
     * results, so a query can widen the matches as well as narrow them.
     */
    private List<DataFile> datafileSuperSet;

    @Inject
    protected FileLocator locator;

    @Inject
    private ReadoutStore store;

    private ItemSwipeOnTouchListener swipeTouchListener;

    @Inject
    protected UserPreferences userPreferences;

    // Implementation

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The arguments must hold the "searchable_datafiles" list; each name becomes a DataFile in
        // the full set.
        super.onCreate(savedInstanceState);
        // The parent activity will send us the known datafiles
        final ArrayList<String> fileNames = getArguments().getStringArrayList(
                "searchable_datafiles");
        datafileSuperSet = new ArrayList<>();
        for (final String filename : fileNames) {
            datafileSuperSet.add(new DataFile(filename));
        }
        // With no saved state the adapter starts with no results, so the list stays empty until
        // the first search.
        final Collection<DataFile> initialDataFiles = new ArrayList<>();
        if (savedInstanceState != null) {
            // Restore the list, for example, on screen rotation.
            final ArrayList<String> datafiles = savedInstanceState.getStringArrayList("datafiles");
            // Names come from the "datafiles" list that onSaveInstanceState writes, so the results
            // shown before recreation come back.
            for (final String filename : datafiles) {
                initialDataFiles.add(new DataFile(filename));
            }
        }
        adapter = new DatafileSearchAdapter(initialDataFiles, getActivity(), store, locator,
                userPreferences);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set the correct text for datafiles.
        empty.setText(R.string.no_files_downloaded);
        // Built here rather than in onCreate because it needs the results list view, which exists
        // only once the view is created.
        swipeTouchListener = new DatafilesItemSwipeOnTouchListener(getActivity(), results);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onViewCreated runs before onResume, so the listener is already built when the adapter
        // gets it; rows drawn before this get a null touch listener from getView.
        adapter.setOnTouchListener(swipeTouchListener);
    }

    /*
     * Stops swiping and resets the swiped item when pausing.
     */
    @Override
    public void onPause() {
        // The hosting activity must be a DatafilesActivity, since the cast fails otherwise.
        super.onPause();
        ((DatafilesActivity) getActivity()).stopSwipping();
        swipeTouchListener.resetSwippedItem();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the names are saved, which matches how onCreate rebuilds each DataFile from its
        // name.
        List<DataFile> datafiles = adapter.getResults();
        ArrayList<String> datafileNames = new ArrayList<>(datafiles.size());
        for (DataFile datafile : datafiles) {
            datafileNames.add(datafile.getName());
        }
        // Save the results.
        outState.putStringArrayList("datafiles", datafileNames);
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public AdapterView.OnItemClickListener getItemClickListener() {
        // The hosting activity must implement DatafilesViewer; the listener it returns works
        // against this adapter's positions.
        return ((DatafilesViewer) getActivity()).getOnItemClickListener(adapter);
    }

    @Override
    public void search() {
        final Predicate<DataFile> predicate = new Predicate<DataFile>() {
            @Override
            @SuppressLint("DefaultLocale")
            public boolean apply(final DataFile file) {
                // A file whose metadata the store can't find never matches, whatever the query.
                boolean passes = false;
                final Optional<ReadoutMetaData> potentialMetaData = store.findReadoutMetaData(file
                        .getName());
                if (potentialMetaData.isPresent()) {
                    final ReadoutMetaData metaData = potentialMetaData.get();
                    // Matching lowercases both sides and tests for a substring, so the query "ab"
                    // matches the serial "XAB12". An empty query is contained in every string, so
                    // then every file with metadata passes.
                    final Field searchType = (Field) field.get();
                    switch (searchType) {
                    case ALL:
                        // ALL passes if any one of serial, title, group or model contains the
                        // query.
                        if (metaData.deviceSerialNumber().toLowerCase()
                                .contains(query.toLowerCase())
                                || metaData.readoutTitle().toLowerCase()
                                        .contains(query.toLowerCase())
                                || metaData.readoutGroup().toLowerCase()
                                        .contains(query.toLowerCase())
                                || metaData.modelNumber().toLowerCase().contains(query.toLowerCase())
                                ) {
                            passes = true;
                        } else {
                            passes = false;
                        }
                        break;
                    case SERIAL:
                        passes = metaData.deviceSerialNumber().toLowerCase().contains(query.toLowerCase());
                        break;
                    case LABEL:
                        passes = metaData.readoutTitle().toLowerCase().contains(query.toLowerCase());
                        break;
                    case GROUP:
                        passes = metaData.readoutGroup().toLowerCase().contains(query.toLowerCase());
                        break;
                    case MODEL:
                        passes = metaData.modelNumber().toLowerCase().contains(query.toLowerCase());
                        break;
                    // Any other field value leaves passes false, so it matches nothing.
                    default:
                        break;
                    }
                }
                return passes;
            }
        };
        // Filtering starts from the full set each time, so the order of the results follows the
        // order of the arguments list.
        final List<DataFile> filteredList = Lists.newArrayList(Iterables.filter(datafileSuperSet,
                predicate));
        // updates the result set.
        adapter.updateResults(filteredList);
        // Creates new list view items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean hideKeyBoard() {
        // Datafile searches do not hide the keyboard.
        return false;
    }

    /**
     * An adapter for searching files.
     * 
     */
    protected static final class DatafileSearchAdapter extends BaseDataFileAdapter implements
            EditableAdapter {
        // Member Constants
        private static final Logger LOG = LoggerFactory.getLogger(DatafileSearchAdapter.class);

        /**
         * Not read anywhere in the code shown here.
         */
        protected boolean editEnabled;

        /**
         * Set from the fragment on resume and put on each row in getView, so a newly set listener
         * reaches rows as they are redrawn.
         */
        protected ItemSwipeOnTouchListener swipeListener;

        /**
         * Used only by deleteItem to find the readout file on disk.
         */
        private final FileLocator locator;

        // Constructors
        /**
         * Constructs an adapter to contain the provided files.
         * 
         * @param files
         *            The files to adapt
         * @param context
         *            The activity providing calling context.
         * @param readoutStore
         *            The attached readout data for display with each item.
         * @param locator
         *            A locator for locating files.
         * @param userPreferences
         *            The preferences.
         */
        public DatafileSearchAdapter(Collection<DataFile> files, Activity context,
                ReadoutStore readoutStore, FileLocator locator, UserPreferences userPreferences) {
            super(files, context, readoutStore, userPreferences);
            this.locator = locator;
        }

        /**
         * Updates the results of this adapter.
         * 
         * @param newResults
         *            The results.
         */
        protected void updateResults(final List<DataFile> newResults) {
            // Replaces the list reference without redrawing, so the caller must then call
            // notifyDataSetChanged, as search does.
            LOG.debug("Updating search results from {} to {}.", files, newResults);
            files = newResults;
        }

        /**
         * Gets the results.
         * 
         * @return The results.
         */
        public List<DataFile> getResults() {
            // Returns the list the adapter holds, so changes to it change what the adapter shows.
            return files;
        }

        @Override
        protected Logger getLogger() {
            return LOG;
        }

        /**
         * This adapter keeps no selection; swipe-to-delete goes through deleteItem and
         * deleteItemAtPosition instead.
         */
        @Override
        public void setSelected(Set<Integer> selection) {
            // Ignore

        }

        public void setOnTouchListener(ItemSwipeOnTouchListener swipeListener) {
            this.swipeListener = swipeListener;
        }

        /**
         * Always false, so no row is ever drawn as selected.
         */
        @Override
        public boolean isSelected(Integer position) {
            // Don't show selection
            return false;
        }

        @Override
        public void toggleSelected(Integer selectedPosition) {
            // Ignore

        }

        @Override
        public Set<Integer> getSelected() {
            return null;
        }

        @Override
        public void clearSelected() {
            // Ignore
        }

        @Override
        public void enableEdit() {
            // Ignore
        }

        @Override
        public void disableEdit() {
            // Ignore
        }

        @Override
        public void deleteSelected() {
            // Ignore
        }

        @Override
        public void dataChanged() {
            // Redraws rows after a deletion, since deleteItem only changes the list.
            this.notifyDataSetChanged();
        }
        
        @Override
        public void deleteItem(Object item) {
            // Non-DataFile items are only logged, so nothing is deleted.
            if (!(item instanceof DataFile)) {
                getLogger().error("Can't delete item as it is not a DataFile item! {}", item);
            } else {
                DataFile dataFile = (DataFile) item;
                // The image name is the file name up to its first dot plus ".png", so "log1.hobo"
                // gives "log1.png"; the same name keys the mini graph row in the store.
                String imagefileName = dataFile.getName().substring(0,
                        dataFile.getName().indexOf(".")) + ".png";
                // Landscape and portrait mini graphs sit in separate folders under the app files
                // directory; each is deleted only if it exists, and a failed delete is only
                // logged.
                File landscapedir = new File(context.getFilesDir(),
                        context.getString(R.string.png_landscape_directory));
                File landscapeFile = new File(landscapedir, imagefileName);
                if (landscapeFile.exists()) {
                    boolean success = landscapeFile.delete();
                    if (!success) {
                        getLogger()
                                .warn("The mini graph landscape file named {} could not be deleted!",
                                        landscapeFile.getAbsolutePath());
                    }
                }
                File portraitdir = new File(context.getFilesDir(),
                        context.getString(R.string.png_portrait_directory));
                File portraitFile = new File(portraitdir, imagefileName);
                if (portraitFile.exists()) {
                    boolean success = portraitFile.delete();
                    if (!success) {
                        getLogger()
                                .warn("The mini graph portrait file named {} could not be deleted!",
                                        portraitFile.getAbsolutePath());
                    }
                }
                // The readout file is found through the locator in the HOBO format.
                File file = locator.getIOFile(dataFile, Format.HOBO);
                // Delete the readout file.
                file.delete();
                if (file.exists()) {
                    boolean success = file.delete();
                    if (!success) {
                        getLogger().warn("The readout file named {} could not be deleted!",
                                file.getAbsolutePath());
                    }
                }
                // One row per readout is expected; any other count is logged and the delete
                // carries on.
                int numberReadoutRowsDeleted = readoutStore.deleteReadout(dataFile.getName());
                if (numberReadoutRowsDeleted != 1) {
                    getLogger().warn("Deleted {} rows, which is unexpected!",
                            numberReadoutRowsDeleted);
                }
                int numberMiniGraphRowsDeleted = readoutStore.deleteMiniGraph(imagefileName);
                if (numberMiniGraphRowsDeleted != 1) {
                    getLogger().warn("Deleted {} rows, which is unexpected!",
                            numberMiniGraphRowsDeleted);
                }
                // Removed from the result list last, after the disk and store work; the full set
                // in the fragment still holds the file, so a later search can list it again.
                files.remove(dataFile);
            }
        }

        @Override
        public void deleteItemAtPosition(int position) {
            // Looks up the item by its position in the current results, then deletes it as above.
            deleteItem(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // Set on every row, recycled ones too, so each row answers swipes with the current
            // listener.
            itemView.setOnTouchListener(swipeListener);
            return itemView;
        }
    }
}
