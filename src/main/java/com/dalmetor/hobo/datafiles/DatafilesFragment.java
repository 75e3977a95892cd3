/*
 * Lists downloaded data files using an adapter, a click handler and a saved scroll state that all
 * come from the host activity, which is cast to DatafilesViewer, Searchable and DatafilesActivity.
 * Each onResume rebuilds the swipe listener and adapter, subscribes to readout changes and
 * restores the scroll position. onPause ends swiping and drops the subscription. Tapping or
 * focusing the search box starts the activity's search.
 */
package com.dalmetor.hobo.datafiles;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.dalmetor.hobo.ItemSwipeOnTouchListener;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.Searchable;

import java8.util.Optional;
import java8.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

import rx.Subscription;
import rx.functions.Action1;

public class DatafilesFragment extends RoboFragment {

    private static final Logger LOG = LoggerFactory.getLogger(DatafilesFragment.class);

    @InjectView(R.id.datafiles_search_files) protected SearchView search;
    @Inject protected FileLocator locator;
    @InjectView(R.id.downloaded_files) private ListView downloadedFiles;

    @Inject private ReadoutStore readoutStore;
    private EditableDataFileAdapter datafileAdapter;
    private Subscription readoutsUpdatedSubscription;

    private ItemSwipeOnTouchListener swipeTouchListener;
    /**
     * Set by resetListScrollPosition and cleared by the next onResume, which then applies topIndex
     * and topPadding instead of the activity's saved state.
     */
    private boolean resetFromIndex = false;
    private int topIndex;
    private int topPadding;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.datafiles_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // change the text view size to 16sp (this section could be removed...just for aesthetics)
        // first find the id for the query text view and then get the text view
        int searchSrcTextId = this.getResources().getIdentifier("android:id/search_src_text", null, null);
        // The query text view sits inside the SearchView, so it is looked up at runtime by its
        // framework id name.
        TextView searchText = (TextView) search.findViewById(searchSrcTextId);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // search dialog only starts manually
        // 1. when user clicks on the search box, implemented here by setting a view's click listener
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Searchable) getActivity()).startSearch(R.id.datafile_view);
            }
        });

        // 2. when users clicks on search text box with hardware key
        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Searchable) getActivity()).startSearch(R.id.datafile_view);
                }
            }
        });

    }

    protected void updateAdapter() {
        // A fresh listener is made on every call, so onPause resets the one attached by the latest
        // call.
        swipeTouchListener = new DatafilesItemSwipeOnTouchListener(getActivity(), downloadedFiles);

        datafileAdapter = ((DatafilesViewer) getActivity()).getAdapter();

        datafileAdapter.setOnTouchListener(swipeTouchListener);

        downloadedFiles.setAdapter(datafileAdapter);
        // The click listener is built for this adapter instance, so it is replaced whenever the
        // adapter is.
        downloadedFiles.setOnItemClickListener(((DatafilesViewer) getActivity()).getOnItemClickListener(datafileAdapter));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateAdapter();

        // Fires on every readout modification while the fragment is resumed; onPause releases the
        // subscription, so a paused fragment gets no refreshes.
        readoutsUpdatedSubscription = readoutStore.readoutModified().subscribe(new Action1<Void>() {
            @Override
            public void call(final Void aVoid) {
                LOG.trace("Updating datafile adapter");
                // Skips the refresh when the activity supplied no adapter.
                Optional.ofNullable(datafileAdapter).ifPresent(new Consumer<EditableDataFileAdapter>() {
                    @Override
                    public void accept(EditableDataFileAdapter editableDataFileAdapter) {
                        editableDataFileAdapter.dataChanged();
                    }
                });
            }
        });

        // We have to restore own state and reset to position
        Parcelable downloadedFilesState = ((DatafilesViewer) getActivity()).getDataFilesListState();
        // An explicit position from resetListScrollPosition wins. Otherwise the activity's saved
        // list state is restored, and with neither the list keeps its current position.
        if (resetFromIndex) {
            resetFromIndex = false;
            downloadedFiles.setSelectionFromTop(topIndex, topPadding);
        } else if (downloadedFilesState != null) {
            downloadedFiles.onRestoreInstanceState(downloadedFilesState);
        }

        // Leaves the search box unfocused after resuming, so a later focus gain can start the
        // search through the focus listener.
        search.clearFocus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // reset the swipe mechanism
        ((DatafilesActivity) getActivity()).stopSwipping();
        // Relies on onResume having run first, since swipeTouchListener is only created in
        // updateAdapter.
        swipeTouchListener.resetSwippedItem();

        Optional.ofNullable(readoutsUpdatedSubscription).ifPresent(new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) {
                subscription.unsubscribe();
            }
        });
    }

    public Parcelable getListState() {
        Parcelable parcel = null;
        if (downloadedFiles != null) {
            // Null when the list view is not injected yet, for example before the view exists.
            parcel = downloadedFiles.onSaveInstanceState();
        }
        return parcel;
    }

    public ListView getListView() {
        return downloadedFiles;
    }

    public void resetListScrollPosition(final int topIndex, final int topPadding) {
        if (downloadedFiles != null) {
            // Applied at once if the list exists, and also recorded so the next onResume applies
            // it again over any saved state. For example, (3, 12) places item 3 twelve pixels
            // below the top edge.
            downloadedFiles.setSelectionFromTop(topIndex, topPadding);
        }
        resetFromIndex = true;
        this.topIndex = topIndex;
        this.topPadding = topPadding;
    }

    /**
     * Tell the datafileAdapter to update the events list
     */
    public void notifyDataChanged() {
        // Requires that onResume has already set the adapter through updateAdapter.
        datafileAdapter.notifyDataSetChanged();
    }
}
