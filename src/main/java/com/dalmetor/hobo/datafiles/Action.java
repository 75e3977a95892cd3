/*
 * Two actions, SHARE and VIEW, each carrying the string resource ID that supplies its display
 * name.
 */
package com.dalmetor.hobo.datafiles;

import com.dalmetor.hobo.R;

public enum Action {
    SHARE(R.string.share_file),
    VIEW(R.string.view_file),
    ;

    private final int displayNameResource;

    Action(final int displayNameResource) {
        this.displayNameResource = displayNameResource;
    }

    public int displayNameResource() {
        return displayNameResource;
    }
}
