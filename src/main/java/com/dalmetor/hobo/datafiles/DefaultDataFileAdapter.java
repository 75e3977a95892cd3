package com.dalmetor.hobo.datafiles;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connect.Group;
import com.dalmetor.hobo.connect.IGroupList;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listAdapter for storing the files for the list.
 * 
 */
public final class DefaultDataFileAdapter extends EditableDataFileAdapter {
    // Members constants

    /**
     * The logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultDataFileAdapter.class);

    // Members

    /**
     * The groups of datafiles.
     */
    private final IGroupList<DataFile> dataFileGroups;

    // Constructors

    /**
     * Constructs the default adapter with no extra inflating layout
     * information.
     * 
     * @param files
     *            The files to contain.
     * @param locator
     *            A locator for files.
     * @param context
     *            The activity providing calling context
     * @param readoutStore
     *            The cache of data in the app storage.
     * @param dataFileGroups
     *            The groups of datafiles.
     * @param userPreferences
     *            The user preferences.
     */
    public DefaultDataFileAdapter(final Collection<DataFile> files, final Activity context,
            final ReadoutStore readoutStore, final IGroupList<DataFile> dataFileGroups,
            final FileLocator locator, final UserPreferences userPreferences) {
        super(files, context, readoutStore, locator, userPreferences);
        this.dataFileGroups = dataFileGroups;

    }

    @Override
    public int getCount() {
        // Must be able to hold groups as well as data files.
        final int groupCount = dataFileGroups.getCount();
        // Include a single row for group headers ("Group")
        return super.getCount() + groupCount + 1;
    }

    @Override
    public void deleteItem(Object item) {
        if (!(item instanceof DataFile)) {
            getLogger().error("Can't delete item as it is not a DataFile item! {}", item);
        } else {
            final DataFile dataFile = (DataFile) item;
            // Need to delete from the default group "All". 
            dataFileGroups.getGroupByName(context.getString(R.string.all)).removeItem(dataFile);
            // Need to update to groups if included.
            final Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(
                    dataFile.getName());
            if (metaData.isPresent()) {
                if (metaData.get().favorite()) {
                    // Delete from the favorite group.
                    dataFileGroups.getGroupByName(context.getString(R.string.favorites_group)).
                    removeItem(dataFile);
                }
                if (metaData.get().readoutGroup().isEmpty()) {
                    // Delete from the ungrouped group.
                    dataFileGroups.getGroupByName(context.getString(R.string.ungrouped_group)).
                    removeItem(dataFile);
                } else {
                    final Group<DataFile> group = dataFileGroups.getGroupByName(
                            metaData.get().readoutGroup());
                    if (group != null) {
                        // The datafile is already in a group, update the group.
                        group.removeItem(dataFile);
                    }
                    // Only the readout's own named group is dropped when it becomes empty. All,
                    // favorites and ungrouped stay even when empty.
                    if (group != null && group.getItemCount() == 0) {
                        dataFileGroups.removeGroup(group);
                    }
                }
            }
            // Group membership is resolved first, from the readout metadata, before the parent
            // deletes the item.
            super.deleteItem(dataFile);
        }
    }
    
    @Override
    public void deleteSelected() {
        final List<DataFile> dataFilesToDelete = new ArrayList<>();
        final List<Group<DataFile>> groupsToDelete = new ArrayList<>();
        // Items and groups are collected first and deleted afterwards. Each deletion changes the
        // file count that getItem and getGroup use to map positions, so resolving positions
        // mid-loop would hit the wrong rows.
        for (final Integer item : getSelected()) {
            final DataFileListType type = getItemType(item);
            if (type == DataFileListType.GENERATED ||
                    type == DataFileListType.CORRUPTED ||
                    type == DataFileListType.MISSING) {
                dataFilesToDelete.add(getItem(item));
            } else if (type == DataFileListType.GROUP) {
                groupsToDelete.add(getGroup(item));
            }
        }
        // Groups go first, and deleteGroup deletes each member file through deleteItem.
        for (final Group<DataFile> group : groupsToDelete) {
            deleteGroup(group);
        }
        for (final DataFile file : dataFilesToDelete) {
            this.deleteItem(file);
        }
        clearSelected();
    }

    public void deleteGroup(final Group<DataFile> group) {
        // The members are copied because deleteItem removes each file from its groups while this
        // loop runs.
        final List<DataFile> filesToDelete = new ArrayList<>(group.getGroupItems());
        for (final DataFile dataFile : filesToDelete) {
            deleteItem(dataFile);
        }
        dataFileGroups.removeGroup(group);    
    }
    
    @Override
    protected int getDataFileCount() {
        // Show at most 10 data files.
        return files.size() <= 10 ? files.size() : 10;
    }

    @Override
    public DataFileListType getItemType(final int position) {
        final boolean emptyList = files.size() == 0;
        final int dataFileCount = files.size() <= 10 ? files.size() : 10;
        // Position in the list advances by one with no files.
        final int groupHeaderPosition = emptyList ? 2 : dataFileCount + 1;
        // The header row.
        final DataFileListType listType;
        if (position == groupHeaderPosition) {
            listType = DataFileListType.HEADER;
        } else if (position > groupHeaderPosition) {
            listType = DataFileListType.GROUP;
        } else {
            listType = super.getItemType(position);            
        }
        return listType;
    }

    /**
     * Gets the group at the specified position.
     * 
     * @return The group.
     */
    public Group<DataFile> getGroup(final int position) {
        // At most 10 data files are shown before the groups.
        final int dataFileCount = files.size() <= 10 ? files.size() : 10;
        // This maps a row below the header to a group index. For example, with 3 files row 5 gives
        // 5-2-3 = 0; with no files row 3 gives 3-2-1 = 0; with 15 files row 12 gives 12-2-10 = 0.
        return dataFileGroups.getGroup(position - 2 -
                (dataFileCount == 0 ? 1 : dataFileCount));
    }

    @Override
    @Nonnull
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final DataFileListType listType = getItemType(position);
        View itemView;
        if (listType == DataFileListType.GROUP) {
            itemView = getViewForGroup(position, convertView, parent);
        } else {
            itemView = super.getView(position,  convertView,  parent);
        }
        return itemView;
    }

    /**
     * Provides the display of a group item.
     * @param position
     *            The position of the item to get the view.
     * @param convertView
     *            The item view that may be recycled.
     * @param parent
     *            The parent to inflate the view as well.
     * @return The view to display as a group for the list.
     */
    private View getViewForGroup(final int position, final View convertView,
            final ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Create the view to hold the information.
            view = LayoutInflater.from(context).inflate(R.layout.group_list_cell, parent, false);
        } else {
            // Recycle the current view for the text.
            view = convertView;
        }
        // Set the group name with the information.
        final TextView name = (TextView) view.findViewById(R.id.group_item_name);
        final Group<DataFile> group = getGroup(position);
        name.setText(group.getName());
        // Typeface, arrow visibility and background are set on both branches because a recycled
        // view keeps the state of the row it last showed.
        if (dataFileGroups.isPresetGroup(group.getName())) {
            name.setTypeface(null, Typeface.ITALIC);
        } else {
            name.setTypeface(null,  Typeface.NORMAL);            
        }
        // Add the ">" if appropriate for the number of members in group.
        if (group.getItemCount() == 0) {
            view.findViewById(R.id.group_list_arrow).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.group_list_arrow).setVisibility(View.VISIBLE);
        }
        // Set the group count with the information.
        final TextView quantity = (TextView) view.findViewById(R.id.group_item_quantity);
        quantity.setText(String.format(context.getString(R.string.datafile_display_format),
                group.getItemCount()));
        quantity.setTextColor(Color.BLUE);
        if (isSelected(position)) {
            view.setBackgroundColor(context.getResources().getColor(R.color.selected_item));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        toggleCheckBox(view, position);
        return view;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
