/*
 * Shows the data-file list limited to one group, built from the "group_datafiles" and "group_name"
 * extras. It reuses DatafilesActivity but supplies a GroupDataFileAdapter and the group's items as
 * the superset. Home and the bottom-bar data-file button go back with a slide-left transition,
 * while the back button calls onBackPressed alone.
 */
package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.dalmetor.hobo.R;
import com.dalmetor.hobo.connect.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupDatafilesActivity extends DatafilesActivity {
	private Group<DataFile> group;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras are required; a missing file-name list fails at size().
		Bundle extras = getIntent().getExtras();
        List<String> dataFileNames = extras.getStringArrayList("group_datafiles");
        String groupName = extras.getString("group_name");
        
        List<DataFile> dataFiles = new ArrayList<DataFile>(dataFileNames.size());
        
        for (String name : dataFileNames) {
        	dataFiles.add(new DataFile(name));
        }
        
        // The group is built before super.onCreate, so the overrides that read it already have it
        // if the base class calls them there.
        group = new Group<DataFile>(groupName, dataFiles);
        setTitle(groupName);
        
		super.onCreate(savedInstanceState);
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setText(R.string.datafiles);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		title.setText(groupName);
		
		bottomBar.registerListeners(R.id.data_file_button, this, false, false);
		// The data-file list button is rebound after registerListeners so that tapping it returns
		// from the group view.
		bottomBar.setDataFileListButtonListener(new BottomBarReturnOnClickListener());
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public EditableDataFileAdapter getAdapter() {
		// Each call builds a new adapter over the same group object.
		return new GroupDataFileAdapter(group, this, readoutStore, locator, prefManager);
	}
	
	@Override
	protected List<DataFile> getDataFileSuperSet() {
		return group.getGroupItems();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}
	
	public class BottomBarReturnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
            onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		
	}
}
