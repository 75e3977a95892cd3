/*
 * Declares a closeable store of named groups that is opened, then checked, listed, added to and
 * removed from.
 */
package com.dalmetor.hobo;

import java.io.Closeable;
import java.util.Set;

public interface GroupStore extends Closeable {
    
    public boolean doesGroupExist(String groupName);

    public void createNewGroup(String groupName);

    public Set<String> getAllGroups();

    public void removeGroup(String groupName);

    public void open();
}
