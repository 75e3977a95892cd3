package com.dalmetor.hobo;

import java.util.Set;

/**
 * A list adapter whose rows can be selected and deleted, in edit mode or by swiping a row away.
 * Positions are adapter positions.
 */
public interface EditableAdapter {

    public void enableEdit();

    public void disableEdit();

    /**
     * The given set may be kept by reference.
     */
    public void setSelected(Set<Integer> selection);

    public void toggleSelected(Integer position);

    public Set<Integer> getSelected();

    public void clearSelected();

    public boolean isSelected(Integer position);

    public void deleteItemAtPosition(int position);

    /**
     * Deletes the given item (an item of this adapter); other objects are ignored.
     */
    public void deleteItem(Object item);

    public void deleteSelected();

    /**
     * Tells the adapter its data changed, so the list is drawn again.
     */
    public void dataChanged();
}
