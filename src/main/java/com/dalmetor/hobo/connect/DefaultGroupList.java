package com.dalmetor.hobo.connect;

import android.content.Context;

import com.dalmetor.hobo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A default implementation of {@link IGroupList}.
 * It requires that there are at-least 3 different special groups.
 *   The Favorites Group
 *   The Ungrouped Group
 *   And the All Group
 * It will always return these 3 groups first in this order.
 */
public class DefaultGroupList<T> implements IGroupList<T> {

    /**
     * Indexes 0 to 2 always hold Favorites, Ungrouped and All, in that order. Only the entries
     * from index 3 onward are kept sorted by name.
     */
    private ArrayList<Group<T>> groups = new ArrayList<>();
    private final Context context;

    public DefaultGroupList(Context context){
        this.context = context;
        initializeGroups();
    }

    public DefaultGroupList(Context context, List<Group<T>> groups){
        // Groups are merged by name. A passed group whose name matches a preset adds its items to
        // that preset instead of creating a duplicate.
        this(context);
        for(Group<T> group: groups){
            addGroup(group);
        }
    }

    private void initializeGroups(){
        // Replacing the list drops every added group and all items held by the presets.
        groups = new ArrayList<>();
        groups.add(new Group<>(context.getString(R.string.favorites_group)));
        groups.add(new Group<>(context.getString(R.string.ungrouped_group)));
        groups.add(new Group<>(context.getString(R.string.all)));
    }

    @Override
    public int getCount(){
        return groups.size();
    }

    /**
     * @param index: index of the group.
     * @return The group at that index
     */
    @Override
    public Group<T> getGroup(int index){
        Group<T> group = groups.get(index);
        // This check runs only when assertions are enabled.
        assert group != null : "Null groups should not be stored";
        return group;
    }

    /**
     * @return The group with that groupName or null
     */
    @Override
    public Group<T> getGroupByName(String groupName){
        for(Group<T> group:groups){
            // Names are matched exactly and case-sensitively. Both add paths merge by name, so the
            // first match is the only one.
            if(group.getName().equals(groupName)) return group;
        }
        return null;
    }

    /**
     * Adds the items of the given group to the group with the same name, creating it if needed.
     * It then sorts the groups in alphabetical order but preserving the default groups first.
     */
    @Override
    public void addGroup(Group<T> group){
        Group<T> currentGroup = getGroupByName(group.getName());
        if(currentGroup == null){
            //If the group didn't exist
            currentGroup = new Group<>(group.getName());
            groups.add(currentGroup);
        }

        //add the group and sort the remaining groups
        currentGroup.addAll(group);
        // Sorting a subList view reorders the backing list while leaving the three presets in
        // place. String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
        Collections.sort(groups.subList(3, groups.size()), new GroupComparator());
    }

    @Override
    public void addItemToGroup(T item, String groupName){
        Group<T> currentGroup = getGroupByName(groupName);
        if(currentGroup == null){
            currentGroup = new Group<>(groupName);
            groups.add(currentGroup);
            Collections.sort(groups.subList(3, groups.size()), new GroupComparator());
        }

        currentGroup.addItem(item);
    }

    @Override
    public void clearAllGroups(){
        initializeGroups();
    }

    /**
     * Removes the given group from the list. Does nothing if the group is one of the default groups:
     * Favorites, All, Ungrouped
     */
    @Override
    public void removeGroup(Group<T> group){
        // Removal relies on Group.equals, not on the name.
        if(!isPresetGroup(group.getName())) groups.remove(group);
    }

    @Override
    public void removeGroupByName(String groupName){
        int index = -1;
        if(!isPresetGroup(groupName)){
            for(int i=0; i<groups.size(); ++i){
                if(groups.get(i).getName().equals(groupName)){
                    index = i;
                    break;
                }
            }

            if(index >= 0) groups.remove(index);
        }
    }

    @Override
    public boolean isPresetGroup(String groupName){
        // The names come from the context's current string resources. A null groupName throws
        // NullPointerException.
        return groupName.equals(context.getString(R.string.all))
                || groupName.equals(context.getString(R.string.ungrouped_group))
                || groupName.equals(context.getString(R.string.favorites_group));
    }

    /**
     * Compares Group objects.
     */
    private class GroupComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            if(!(arg0 instanceof Group) || !(arg1 instanceof Group)){
                throw new ClassCastException("Arguments not of Group type!");
            }

            Group group0 = (Group)arg0;
            Group group1 = (Group)arg1;

            return group0.getName().compareTo(group1.getName());
        }
    }
}
