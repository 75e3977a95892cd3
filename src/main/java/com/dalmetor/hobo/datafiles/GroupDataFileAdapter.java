/*
 * Lists and edits the data files of one Group under a header carrying the group's name, on top of
 * EditableDataFileAdapter. Deleting a file goes through the base adapter and also removes it from
 * the group, keeping the group's item list in step with what is shown.
 */
package com.dalmetor.hobo.datafiles;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.connect.Group;
import com.dalmetor.hobo.settings.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDataFileAdapter extends EditableDataFileAdapter {
	private static final Logger LOG = LoggerFactory.getLogger(GroupDataFileAdapter.class);
	
	private final Group<DataFile> group;
	
	public GroupDataFileAdapter(Group<DataFile> group, Activity context, ReadoutStore store, 
			FileLocator locator, UserPreferences prefs) {
		super(group.getGroupItems(), context, store, locator, prefs);
		this.group = group;
	}
	
	@Override
	protected int getDataFileCount() {
		return files.size();
	}
	
	@Override
	public void deleteSelected() {
		// Files are gathered first and deleted afterwards, so removing items cannot shift the
		// selected positions still being read; only generated, corrupted or missing entries are
		// deleted.
		List<DataFile> dataFilesToDelete = new ArrayList<DataFile>();
		for (Integer item : getSelected()) {
			DataFileListType type = getItemType(item);
			if (type == DataFileListType.GENERATED
					|| type == DataFileListType.CORRUPTED
					|| type == DataFileListType.MISSING) {
				dataFilesToDelete.add(getItem(item));
			}
		}
		
		for (DataFile file : dataFilesToDelete) {
			deleteItem(file);
		}
		
		clearSelected();
	}
	
	@Override
	public void deleteItem(Object item) {
		// Anything that is not a DataFile is logged and left alone.
		if (!(item instanceof DataFile)) {
			getLogger().error("Can't delete item as it is not a DataFile item! {}", item);
		}
		else {
			DataFile dataFile = (DataFile) item;
			super.deleteItem(dataFile);
			group.removeItem(dataFile);
		}
	}
	
	@Override
	protected View getViewForHeader(int position, ViewGroup parent) {
		TextView emptyText = (TextView) LayoutInflater.from(context).
				inflate(R.layout.data_files_header_item, parent, false);
		emptyText.setText(group.getName());
		
		return emptyText;
	}
	
	@Override
	protected Logger getLogger() {
		return LOG;
	}
}
