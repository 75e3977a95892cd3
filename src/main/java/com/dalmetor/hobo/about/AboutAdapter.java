package com.dalmetor.hobo.about;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetor.hobo.R;

import java.util.List;

/**
 * Basic Adapter for use with List views and so forth.
 */
public class AboutAdapter extends BaseAdapter {

	/**
	 * Held as passed in, not copied, so the count and the rows follow whatever the caller's list
	 * holds.
	 */
	private final List<String> items;
	private final Context context;
	private final int layoutView, textView;
	
	/**
	 * 
	 * @param items List of items to be displayed
	 * @param context Context to use for viewing resources
	 * @param layoutView Used to find the resource for the view being loaded.
	 * @param textView Needed to be able to re-write the text tag while loading
	 */
	public AboutAdapter( List<String> items, Context context, int layoutView, int textView ) {
		this.items = items;
		this.context = context;
		this.layoutView = layoutView;
		this.textView = textView;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public String getItem( int position ) {
		return this.items.get( position );
	}

	@Override
	public long getItemId( int position ) {
		// The position doubles as the id, so ids only hold while the list order stays the same.
		return position;
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		// Rows are recycled, so a view is inflated only when none is offered. Passing the parent
		// with false gives the row layout params without attaching it.
		if ( convertView == null )
			convertView = LayoutInflater.from( this.context ).inflate( this.layoutView, parent, false );
		
		// Color specifics, for distinguishing between initial and non-initial release:
		final Resources resources = convertView.getResources();
		final int colorID = resources.getColor( R.color.version_history );
		final int altColorID = resources.getColor( R.color.version_history_alt );

		final TextView textView = (TextView)convertView.findViewById( this.textView );
		textView.setText( this.getItem( position ) );
		// The color is set on every bind so a recycled row never keeps the previous row's color.
		// Only text containing "First" (case-sensitive) gets the alt color.
		textView.setTextColor( ( this.getItem( position ).contains( "First" ) ) ? altColorID : colorID );
		
		return convertView;
	}

}
