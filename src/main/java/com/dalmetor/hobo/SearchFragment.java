/*
 * Base fragment for a full-screen search screen. On view creation it hides the action bar, opens
 * the keyboard, wires the result list to the subclass adapter and click listener, and subscribes
 * to the filter picker. Two fields are shared between the listeners and the subclass search():
 * query, which tracks the text typed, and field, which holds the current filter. A filter change
 * runs the search again when the query is not empty. Cancel or a tap on the faded background calls
 * closeSearch, which ends the activity's search and pops this fragment off the back stack.
 */
package com.dalmetor.hobo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalmetor.hobo.connect.FilterPicker;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.provided.RoboFragment;
import roboguice.inject.InjectView;

public abstract class SearchFragment extends RoboFragment {

    private static final Logger LOG = LoggerFactory.getLogger(SearchFragment.class);

    /**
     * Null until onViewCreated stores the value returned by subscribe; the filter listener then
     * replaces it on each change.
     */
    protected final AtomicReference<Field> field = new AtomicReference<Field>();

    @InjectView(R.id.search_results_container) private View searchResultsContainer;
    @InjectView(R.id.search_devices)           private SearchView search;
    @InjectView(R.id.filter_picker)            private FilterPicker filter;
    @InjectView(R.id.no_results_found)         protected TextView empty;
    @InjectView(R.id.faded_view)               private ImageView fadedBackground;
    @InjectView(R.id.search_results)           protected ListView results;
    @InjectView(R.id.cancel_search_button)     private Button cancelSearch;

    /**
     * Set from a string resource in onViewCreated, then overwritten on every text change and
     * submit.
     */
    protected volatile String query;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.search_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar stays hidden while searching; closeSearch shows it again.
        getActivity().getActionBar().hide();

        query = getActivity().getString(R.string.empty);

        final InputMethodManager inputMgr =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type at once.
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

        results.setAdapter(getAdapter());
        // subscribe hands back the current filter, which is stored right away so a search has a
        // field before the user changes it.
        field.set(filter.subscribe(new FilterPicker.FilterListener() {
            @Override
            public void onFilterChanged(Field filter) {
                field.set(filter);
                // Skipped when the query is empty, so changing the filter before typing runs no
                // search.
                if (!SearchFragment.this.query.isEmpty()) {
                    search();
                }
            }
        }));
        results.setOnItemClickListener(getItemClickListener());
        results.setEmptyView(empty);

        // Looks up the platform's internal text view inside SearchView by resource name so its
        // text can be set to 16sp.
        final int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        final TextView searchEditText = (TextView) search.findViewById(searchSrcTextId);
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // false sets the text without submitting it, so no search is fired here.
        search.setQuery(query, false);

        search.requestFocus();
        search.setOnQueryTextListener(new QueryChangeListener());
        // getArguments must not be null; with searchNow true, the search runs at once using the
        // query just set from the string resource.
        if(getArguments().getBoolean("searchNow")) {
            search();
        }
        results.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a fling, hides the keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        cancelSearch.setTextColor(Color.BLUE);

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        fadedBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each subclass decides whether returning to the screen should close the keyboard.
        if(hideKeyBoard()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    /**
     * The hosting activity must implement Searchable or the cast throws ClassCastException;
     * stopSearch runs before the back stack is popped.
     */
    public void closeSearch() {
        LOG.debug("Closing search and popping fragment off backstact.");
        ((Searchable) getActivity()).stopSearch();
        getActivity().getFragmentManager().popBackStack();
        getActivity().getActionBar().show();
        search.clearFocus();
    }

    public void updateQuery(final String query) {
        this.query = query;
    }

    /**
     * Returning true from both callbacks marks the event as handled by this listener.
     */
    protected final class QueryChangeListener implements SearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(final String query) {
            // An empty submit does nothing, so the current results and focus stay as they are.
            if (!query.isEmpty()) {
                updateQuery(query);
                search();
                search.clearFocus();
            }
            return true;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {
            updateQuery(newText);
            // With no text the faded overlay covers the full height and results are hidden.
            // Otherwise the overlay is hidden and its height set to 0, because INVISIBLE alone
            // would still take up layout space.
            if(newText.isEmpty()) {
                fadedBackground.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = fadedBackground.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                fadedBackground.setLayoutParams(params);
                searchResultsContainer.setVisibility(View.INVISIBLE);
            } else {
                fadedBackground.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams params = fadedBackground.getLayoutParams();
                params.height = 0;
                fadedBackground.setLayoutParams(params);
                searchResultsContainer.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }


    /**
     * Subclasses run the search here, typically reading query and field.
     */
    public abstract void search();
    public abstract BaseAdapter getAdapter();
    public abstract AdapterView.OnItemClickListener getItemClickListener();
    /**
     * Read in onResume to decide whether to hide the keyboard.
     */
    public abstract boolean hideKeyBoard();
}
