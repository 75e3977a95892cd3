/*
 * Backs a list of group names. The constructor appends the localized new-group option as the last
 * row, and addNewGroup inserts new names before it to keep it last. getView marks that row with a
 * forward arrow and shows a checkmark on names held in a separate checked list. It also attaches
 * the shared swipe touch listener to each row.
 */
package com.dalmetor.hobo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class GroupAdapter extends BaseAdapter {

	private final List<String> groups;
	private final String newGroup;
	private final Context context;
    private List<String> checked;
    /**
     * May be null until setOnTouchListener is called; getView passes it as it is, so rows then
     * have no touch listener.
     */
    protected ItemSwipeOnTouchListener swipeListener;

	public GroupAdapter(Collection<String> initialGroups, Context con) {
        newGroup = con.getString(R.string.new_group_option);
        groups = new ArrayList<>(initialGroups);
        // The option is appended to a copy, so the caller's collection is left unchanged.
        groups.add(newGroup);
        checked = new ArrayList<>();
		context = con;
	}

    public void setOnTouchListener(ItemSwipeOnTouchListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return get(position);
    }

    @Override
	public long getItemId(int position) {
		return position;
	}

	private String get(int position){
		return position == getCount()
                ? newGroup
                : groups.get(position);
	}

    /**
     * Matches with equals, returning -1 for an unknown name and the first index when a name
     * appears twice.
     */
    public int getPosition(String group) {
        return groups.indexOf(group);
    }

	@Override
	@Nonnull
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
		}

        final TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        groupName.setText(get(position));

        ImageView rightArrow = (ImageView) convertView.findViewById(R.id.nav_deeper_icon_group);
        String currentItem = get(position);
        // Compares by text, so a real group with the same name as the option also shows the arrow.
        if(currentItem.equals(newGroup)) {
            rightArrow.setVisibility(View.VISIBLE);
        }
        else {
            rightArrow.setVisibility(View.GONE);
        }

        ImageView checkmark = (ImageView) convertView.findViewById(R.id.selected_checkmark);
        // Checked state is tracked by name, not position, so it follows a group when rows shift.
        if(checked.contains(get(position))) {
            checkmark.setVisibility(View.VISIBLE);
        }
        else {
            checkmark.setVisibility(View.GONE);
        }
        convertView.setOnTouchListener(swipeListener);
		return convertView;
	}

	public void addNewGroup(String group) {
        // Insert before the trailing "new group" option
        groups.add(groups.size()-1, group);
    }

    public void removeGroup(String group) {
        groups.remove(group);
        notifyDataSetChanged();
    }

    public void setGroupChecked(String group) {
        checked.add(group);
        notifyDataSetChanged();
    }

    public void setGroupUnchecked(String group) {
        checked.remove(group);
        notifyDataSetChanged();
    }
}
