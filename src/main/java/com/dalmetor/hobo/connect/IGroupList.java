/*
 * A contract for a collection of named groups, reachable by index or by name, with per-name item
 * insertion and a check for preset names.
 */
package com.dalmetor.hobo.connect;

import javax.annotation.Nonnull;

public interface IGroupList<T> {
    void clearAllGroups();
    void addGroup(@Nonnull Group<T> group);
    void removeGroup(@Nonnull Group<T> group);
    void removeGroupByName(@Nonnull String name);
    int getCount();
    @Nonnull Group<T> getGroup(int index);
    void addItemToGroup(T item, String groupName);
    Group<T> getGroupByName(String groupName);
    boolean isPresetGroup(String name);
}
