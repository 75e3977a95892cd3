/*
 * Named, ordered list of items. addItem and addAll skip items already present according to the
 * items' equals, but the constructor and replaceGroupItems copy lists as given, duplicates
 * included. Equality and hash code depend only on the name, so two groups with the same name and
 * different items are equal and share a hash slot in sets and maps.
 */
package com.dalmetor.hobo.connect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Group<T> {
    private final List<T> itemGroup = new ArrayList<>();
    private final String groupName;

    // Ctor
    public Group(String groupName, List<? extends T> items) {
        this.groupName = groupName;
        this.itemGroup.addAll(items);
    }

    public Group(String groupName) {
        this(groupName, new ArrayList<>());
    }

    // Group Access Methods
    public String getName() {
        return groupName;
    }

    public List<T> getGroupItems() {
        // Returns the backing list itself, so changes made through it skip the duplicate check in
        // addItem.
        return itemGroup;
    }

    public void replaceGroupItems(List<T> newItems) {
        itemGroup.clear();
        itemGroup.addAll(newItems);
    }

    public int getItemCount() {
        return itemGroup.size();
    }

    public void addItem(T item) {
        // contains scans the whole list, so adding n items one by one costs on the order of n
        // squared comparisons.
        if (!itemGroup.contains(item)) {
            itemGroup.add(item);
        }
    }

    public void addAll(Group<T> group) {
        for (T item : group.getGroupItems()) {
            addItem(item);
        }
    }

    public void removeItem(T item) {
        itemGroup.remove(item);
    }

    // Base Object Overrides
    @Override
    public boolean equals(@Nullable Object object) {
        boolean areEqual;
        if (!(object instanceof Group)) {
            areEqual = false;
        } else {
            // The element type is never checked; only the names are compared, so a Group of
            // another type with the same name is equal.
            Group<T> other = (Group<T>) object;
            areEqual = new EqualsBuilder().append(other.getName(), getName()).isEquals();
        }
        return areEqual;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(groupName).toHashCode();
    }
}
