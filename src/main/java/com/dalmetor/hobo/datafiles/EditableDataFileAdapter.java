package com.dalmetor.hobo.datafiles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetor.hobo.EditableAdapter;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.settings.UserPreferences;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * EditableDataFileAdapter displays the user's downloaded data files (if any)
 * and provides edit support for selecting and deleting them
 */
public abstract class EditableDataFileAdapter extends
		BaseDataFileAdapter implements EditableAdapter {

	/**
	 * This is the listener to be used
	 * during edit mode to chose which 
	 * items to select
	 */
	protected ItemSwipeOnTouchListener swipeListener;
	
	/**
	 * A set of all of the indexes of the
	 * items that have been selected
	 */
	protected Set<Integer> selectedItems;
	
	/**
	 * A flag signifying if we are
	 * in edit mode or not
	 */
	protected boolean editEnabled;
	
	/**
	 * The object responsible for locating files based on the given
	 * file format
	 */
	private final FileLocator locator;	
	
	/**
	 * Creates a DataFileAdapter using the given list of files,
	 * context, readout store, file locator and user preferences,
	 * with no items selected and not in edit mode
	 * @param files A list of DataFile items to create views from
	 * @param context the parent
	 * @param readoutStore A store of readouts for the application
	 * @param locator an object that locates files given their DataFile.Format.
	 * @param userPreferences The collected preferences of the application's user
	 */
	public EditableDataFileAdapter(Collection<DataFile> files, Activity context, ReadoutStore readoutStore, FileLocator locator, UserPreferences userPreferences) {
		super(files, context, readoutStore, userPreferences);
		this.locator = locator;
		selectedItems = new HashSet<Integer>();
		editEnabled = false;
	}
	
	/**
	 * Sets the listener to be used when touching items
	 * @param listener the listener to use
	 */
	public void setOnTouchListener(ItemSwipeOnTouchListener listener) {
		this.swipeListener = listener;
	}
	
	@Override
	public void enableEdit() {
		editEnabled = true;		
		// Swiping is turned off while editing. setOnTouchListener must be called before this
		// method or disableEdit, or swipeListener is null.
		swipeListener.disableSwipe();		
	}

	@Override
	public void disableEdit() {
		editEnabled = false;
		swipeListener.enableSwipe();
	}
	
	@Override
	public void setSelected(Set<Integer> selection) {
		// The given set is kept by reference, so later toggles change the caller's set.
		selectedItems = selection;
	}

	@Override
	public void toggleSelected(Integer selectedItem) {
		if (isSelected(selectedItem)) {
			selectedItems.remove(selectedItem);
		} else {
			selectedItems.add(selectedItem);
		}
	}

	@Override
	public Set<Integer> getSelected() {
		// This is the live set, not a copy. Keys are adapter positions, with the header at 0.
		return selectedItems;
	}

	@Override
	public void clearSelected() {
		// A new set replaces the old one, so a set returned earlier by getSelected keeps its old
		// contents.
		selectedItems = new HashSet<Integer>();	
	}

	@Override
	public boolean isSelected(Integer position) {
		return selectedItems.contains(position);
	}

	@Override
	public void deleteItemAtPosition(int position) {
		// Header and empty rows give a null item, which deleteItem logs and ignores.
		DataFile selected = getItem(position);
		deleteItem(selected);
	}
	
	@Override
	public void deleteItem(Object obj) {
		if(!(obj instanceof DataFile)){
			getLogger().error("Can't delete item as it is not a DataFile item! {}",obj);
			return;
		}
		DataFile dataFileToDelete = (DataFile)obj;
	
    	//Get the name of the graph image we should also delete.
        String imagefileName = dataFileToDelete.getName().substring(0, dataFileToDelete.getName().indexOf(".")) + ".png";
        
    	//Delete the landscape graph image associated with this dataFile. 
       	File outputDirectory = new File(context.getFilesDir(), context.getString(R.string.png_landscape_directory));
	    File outputFile = new File(outputDirectory, imagefileName);
	    if(outputFile.exists()){
	    	boolean success = outputFile.delete();
	    	if(!success){
	    		getLogger().warn("The mini graph landscape file named {} could not be deleted!",new Object[]{outputFile.getAbsolutePath()});
	    	}
	    }        

    	//Delete the portrait graph image associated with this dataFile. 
       	outputDirectory = new File(context.getFilesDir(), context.getString(R.string.png_portrait_directory));
	    outputFile = new File(outputDirectory, imagefileName);
	    if(outputFile.exists()){
	    	boolean success = outputFile.delete();
	    	if(!success){
	    		getLogger().warn("The mini graph portrait file named {} could not be deleted!",new Object[]{outputFile.getAbsolutePath()});
	    	}
	    }        
        
    	//Delete the actual readout associated with this dataFile.
		File file = locator.getIOFile(dataFileToDelete, Format.HOBO);	
    	// If the first delete leaves the file in place, one more attempt is made, and only a
    	// failure of that attempt is logged.
    	file.delete();
		if (file.exists()) {
			boolean success = file.delete();
			if (!success) {
				getLogger().warn("The readout file named {} could not be deleted!",new Object[]{file.getAbsolutePath()});
			}
		}     

		//Delete the database entry for this readout.
		int numberReadoutRowsDeleted = readoutStore.deleteReadout(dataFileToDelete.getName());
		// Exactly one matching row is expected; any other count is only logged and the deletion
		// carries on.
		if(numberReadoutRowsDeleted!=1){
			getLogger().warn("Deleted {} rows, which is unexpected!",new Object[]{numberReadoutRowsDeleted});
		}

		//Delete the database entry for this mini graph.
        int numberMiniGraphRowsDeleted = readoutStore.deleteMiniGraph(imagefileName);
		if(numberMiniGraphRowsDeleted!=1){
			getLogger().warn("Deleted {} rows, which is unexpected!",new Object[]{numberMiniGraphRowsDeleted});
		}
        
		//Delete the DataFile from our memory.
		files.remove(dataFileToDelete);
	}
	
	@Override
	public int getCount() {
		// Position 0 is always the header. With no files, one extra row holds the empty
		// placeholder, so 0 files give 2 rows and 3 files give 4 rows.
		int dataFiles = getDataFileCount();
		if (dataFiles == 0) {
			++dataFiles;
		}
		++dataFiles;
		return dataFiles;
	}
	
    @Override
    public DataFile getItem(int position) {
        DataFile item;
        DataFileListType type = getItemType(position);
    	if (type == DataFileListType.HEADER ||
    			type == DataFileListType.EMPTY ||
    			type == DataFileListType.GROUP) {
    		item = null;
    	} else {
    		// Files start at position 1 because of the header, so position 1 maps to files.get(0).
    		item = files.get(position - 1);
    	}
    	return item;
    }

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public DataFileListType getItemType(int position) {	
		// Any position other than 0, or 1 on an empty list, must map to an existing file;
		// otherwise files.get throws.
		boolean emptyList = files.size() == 0;
		DataFileListType listType;
		if (position == 0) {
			listType = DataFileListType.HEADER;
		} else if (emptyList && position == 1) {
			listType = DataFileListType.EMPTY;
		} else {
			DataFile dataFile = files.get(position - 1);
			// Any name containing "corrupted" is classed as corrupted before the file's existence
			// is checked.
			if(dataFile.getName().contains("corrupted")){
				listType = DataFileListType.CORRUPTED;
			}
			else{
				File file = getFile(dataFile);
				if (file.exists() ) {
					listType = DataFileListType.GENERATED;
				} else {
					listType = DataFileListType.MISSING;
				}
			}
		}
		return listType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView;
		DataFile dataFile = getItem(position);
		DataFileListType listType = getItemType(position);
		if (listType == DataFileListType.HEADER) {
			itemView = getViewForHeader(position, parent);
		} else if (listType == DataFileListType.EMPTY) {
			itemView = (TextView) LayoutInflater.from(context).inflate(
					R.layout.data_file_empty, parent, false);
			((TextView) itemView).setText(R.string.no_files_downloaded);
		} else if(listType == DataFileListType.CORRUPTED) {
			itemView = getViewForCorruptedItem(position, dataFile, convertView, parent);
		} else if (listType == DataFileListType.MISSING) {
			itemView = getViewForMissingMiniGraph(position, dataFile, convertView, parent);
		} else {
			itemView = getViewForMiniGraph(position, dataFile, convertView, parent);
		}
		
		if (listType != DataFileListType.HEADER) {
			// The selection colour goes on the inner container when the layout has one, otherwise
			// on the whole row. The header is left uncoloured.
			View listItemContainer = itemView.findViewById(R.id.list_item_container);
			if (listItemContainer != null) {
				listItemContainer.setBackgroundColor(
						context.getResources().getColor(
								!isSelected(position) ? R.color.white
										: R.color.selected_item));
			} else {
				itemView.setBackgroundColor(
						context.getResources().getColor(
								!isSelected(position) ? R.color.white
										: R.color.selected_item));
			}
		}
		
		itemView.setOnTouchListener(swipeListener);
		return itemView;

	}
	
	protected View getViewForHeader(int position, ViewGroup parent) {
		TextView header = (TextView)LayoutInflater.from(context).inflate(R.layout.data_files_header_item, parent, false);
		// Position 0 shows the recent files title; any other header position shows the groups
		// title.
		header.setText(position == 0 ? R.string.recent_data_files : R.string.groups);		
		return header;
	}
	
	@Override
	protected View getViewForMissingMiniGraph(int position, DataFile dataFile, View convertView, ViewGroup parent) {
		View missingGraph = super.getViewForMissingMiniGraph(position, dataFile, convertView, parent);
		toggleCheckBox(missingGraph, position);
		return missingGraph;
	}
	
	@Override
	protected View getViewForCorruptedItem(int position, DataFile dataFile, View convertView, ViewGroup parent) {
		View corruptedItem = super.getViewForCorruptedItem(position, dataFile, convertView, parent);
		toggleCheckBox(corruptedItem, position);

		
		ImageView corruptedInfoLink = (ImageView)corruptedItem.findViewById(R.id.corrupted_data_file_info_link);
		ImageView corruptedInfoRArrow = (ImageView)corruptedItem.findViewById(R.id.corrupted_data_file_change_screen_link);
		
		if(editEnabled){
			// The info link and arrow stay in the layout but are hidden during edit mode.
			corruptedInfoLink.setVisibility(View.INVISIBLE);
			corruptedInfoRArrow.setVisibility(View.INVISIBLE);
		}
		else{
			corruptedInfoLink.setVisibility(View.VISIBLE);
			corruptedInfoRArrow.setVisibility(View.VISIBLE);
		}
		
		return corruptedItem;
	}
	
	@Override
	protected View getViewForMiniGraph(int position, DataFile dataFile, View convertView, ViewGroup parent) {
		View miniGraph = super.getViewForMiniGraph(position, dataFile, convertView, parent);
		toggleCheckBox(miniGraph, position);
		return miniGraph;
	}
	
	protected void toggleCheckBox(final View view, int position) {
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.edit_item_select);
		// The check mark only mirrors the adapter's selection. Selection changes come through
		// toggleSelected, not from the box.
		checkBox.setChecked(isSelected(position));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton c, boolean isChecked) {
				//this listener does nothing, clicking the check box does not change the selection
			}
		});
		
		if (editEnabled) {
			checkBox.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = checkBox.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			checkBox.setLayoutParams(params);
		} else {
			checkBox.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams params = checkBox.getLayoutParams();
			// INVISIBLE alone would still reserve room, so a zero width also removes the box from
			// the row's layout outside edit mode.
			params.width = 0;
			checkBox.setLayoutParams(params);
		}
	}
	
	@Override
	public void dataChanged() {
		notifyDataSetChanged();
	}
	
	@Override
	public abstract void deleteSelected();
	protected abstract int getDataFileCount();
	@Override
	protected abstract Logger getLogger();
}
