package com.dalmetor.hobo.datafiles;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.dalmetor.hobo.DefaultHoboActivity;
import com.dalmetor.hobo.HoboBottomBar;
import com.dalmetor.hobo.OnsetUtil;
import com.dalmetor.hobo.R;
import com.dalmetor.hobo.ReadoutStore;
import com.dalmetor.hobo.SearchFragment;
import com.dalmetor.hobo.Searchable;
import com.dalmetor.hobo.connect.DefaultGroupList;
import com.dalmetor.hobo.connect.Group;
import com.dalmetor.hobo.connect.IGroupList;
import com.dalmetor.hobo.datafiles.BaseDataFileAdapter.DataFileListType;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.ShinobiChart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import java8.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

/**
 * The data files tab: the recent readouts with their mini graphs, then the groups (Favorites,
 * Ungrouped, All and one per group name). The list, the edit list and the search results take
 * turns in the datafile_view container. Opening this tab clears the unseen file count shown on
 * the bottom bar. Files whose mini graph is missing get it drawn again off screen.
 */
public class DatafilesActivity extends DefaultHoboActivity implements DatafilesViewer, Searchable {

    private static final Logger LOG = LoggerFactory.getLogger(DatafilesActivity.class);

    private static final String LIST_TAG = "datafiles_list";
    private static final String EDIT_TAG = "datafiles_edit";
    private static final String SEARCH_TAG = "datafiles_search";
    /** The tag both delete confirmations (swipe and edit mode) are shown under. */
    private static final String DELETE_DIALOG_TAG = "delete_items_dialog";

    private static final String STATE_EDITING = "editing";
    private static final String STATE_LIST = "list_state";

    /** DefaultDataFileAdapter shows at most this many recent files. */
    private static final int RECENT_FILE_COUNT = 10;

    protected TextView backButton;
    protected TextView title;
    private TextView editButton;

    @InjectView(R.id.datafiles_hobo_bottom_bar_layout) protected HoboBottomBar bottomBar;
    @InjectView(R.id.re_draw_data_file_portrait_mini_chart) private ChartView portraitMiniChartView;
    @InjectView(R.id.re_draw_data_file_landscape_mini_chart) private ChartView landscapeMiniChartView;

    @Inject protected ReadoutStore readoutStore;
    @Inject protected FileLocator locator;
    @Inject private ChartCreator chartCreator;

    private boolean editing;
    private boolean swipping;
    private Parcelable dataFilesListState;
    /** Files whose mini graph was already drawn again by this screen, so a failing file is tried once. */
    private final Set<String> redrawnMiniCharts = new HashSet<>();
    /**
     * Files waiting for their mini graphs. The chart delivers a snapshot later, so the two chart
     * views draw one file at a time: the next file waits until both snapshots of the last are in.
     */
    private final Deque<DataFile> miniChartQueue = new ArrayDeque<>();
    private boolean drawingMiniChart;

    @Override
    protected Logger getLogger() {
        return LOG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datafiles_activity);

        final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.default_hobo_action_bar, null);
        // The tab root has no back text; GroupDatafilesActivity shows it.
        backButton = (TextView) actionBarLayout.findViewById(R.id.back_button_text);
        backButton.setVisibility(View.GONE);
        title = (TextView) actionBarLayout.findViewById(R.id.activity_title);
        title.setText(R.string.datafiles);
        editButton = (TextView) actionBarLayout.findViewById(R.id.menu_action);
        editButton.setTypeface(null, Typeface.BOLD);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing) {
                    closeEditAtCurrentPosition();
                } else {
                    openEdit();
                }
            }
        });
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(actionBarLayout);

        bottomBar.registerListeners(R.id.data_file_button, this, true, false);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.datafile_view, new DatafilesFragment(), LIST_TAG)
                    .commit();
        } else {
            editing = savedInstanceState.getBoolean(STATE_EDITING);
            dataFilesListState = savedInstanceState.getParcelable(STATE_LIST);
        }
        editButton.setText(editing ? R.string.done : R.string.edit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        portraitMiniChartView.onResume();
        landscapeMiniChartView.onResume();

        // Everything read out so far is now seen; the bottom bar badge reads this count.
        SharedPreferences settings = getSharedPreferences(getString(R.string.unseen_file_storage), Context.MODE_PRIVATE);
        settings.edit().putInt(getString(R.string.unseen_file_count), 0).apply();
        bottomBar.invalidate();

        redrawMissingMiniCharts();
    }

    @Override
    protected void onPause() {
        // Kept so the list comes back at the same place when this screen returns.
        DatafilesFragment listFragment = (DatafilesFragment) getFragmentManager().findFragmentByTag(LIST_TAG);
        if (listFragment != null && listFragment.isVisible()) {
            dataFilesListState = listFragment.getListState();
        }
        super.onPause();
        portraitMiniChartView.onPause();
        landscapeMiniChartView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_EDITING, editing);
        outState.putParcelable(STATE_LIST, dataFilesListState);
    }

    @Override
    public void onBackPressed() {
        Fragment search = getFragmentManager().findFragmentByTag(SEARCH_TAG);
        if (search != null && search.isVisible()) {
            // Closing also tells stopSearch and shows the action bar again.
            ((SearchFragment) search).closeSearch();
        } else if (editing) {
            closeEditAtCurrentPosition();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The readout files this screen lists, newest first.
     */
    protected List<DataFile> getDataFileSuperSet() {
        return locator.getFiles(Format.HOBO);
    }

    /**
     * A new adapter over the current files, with the files sorted into the preset groups and one
     * group per group name. The groups hold the same DataFile objects as the list, so deleting a
     * file removes it from its groups too.
     */
    @Override
    public EditableDataFileAdapter getAdapter() {
        final List<DataFile> files = getDataFileSuperSet();
        final IGroupList<DataFile> groups = new DefaultGroupList<>(this);
        for (DataFile file : files) {
            groups.addItemToGroup(file, getString(R.string.all));
            Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(file.getName());
            String groupName = metaData.isPresent() ? metaData.get().readoutGroup() : null;
            if (metaData.isPresent() && metaData.get().favorite()) {
                groups.addItemToGroup(file, getString(R.string.favorites_group));
            }
            if (groupName == null || groupName.isEmpty()) {
                groups.addItemToGroup(file, getString(R.string.ungrouped_group));
            } else {
                groups.addItemToGroup(file, groupName);
            }
        }
        return new DefaultDataFileAdapter(files, this, readoutStore, groups, locator, prefManager);
    }

    @Override
    public AdapterView.OnItemClickListener getOnItemClickListener(final BaseDataFileAdapter adapter) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap that ends a swipe is not an open.
                if (swipping) {
                    return;
                }
                DataFileListType type = adapter.getItemType(position);
                switch (type) {
                    case GENERATED:
                    case MISSING:
                        Intent details = new Intent(DatafilesActivity.this, DatafileDetailsActivity.class);
                        details.putExtra("datafile", adapter.getItem(position).getName());
                        startActivity(details);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case CORRUPTED:
                        startActivity(new Intent(DatafilesActivity.this, CorruptedDataFileActivity.class));
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        break;
                    case GROUP:
                        Group<DataFile> group = ((DefaultDataFileAdapter) adapter).getGroup(position);
                        // An empty group has nothing to show.
                        if (group.getItemCount() > 0) {
                            ArrayList<String> names = new ArrayList<>(group.getItemCount());
                            for (DataFile file : group.getGroupItems()) {
                                names.add(file.getName());
                            }
                            Intent groupFiles = new Intent(DatafilesActivity.this, GroupDatafilesActivity.class);
                            groupFiles.putStringArrayListExtra("group_datafiles", names);
                            groupFiles.putExtra("group_name", group.getName());
                            startActivity(groupFiles);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                        break;
                    default:
                        // Headers and the empty row open nothing.
                        break;
                }
            }
        };
    }

    /**
     * Opens the edit list at the position the plain list shows.
     */
    private void openEdit() {
        int topIndex = 0;
        int topPadding = 0;
        DatafilesFragment listFragment = (DatafilesFragment) getFragmentManager().findFragmentByTag(LIST_TAG);
        if (listFragment != null && listFragment.getListView() != null) {
            ListView list = listFragment.getListView();
            topIndex = list.getFirstVisiblePosition();
            topPadding = list.getChildAt(0) != null ? list.getChildAt(0).getTop() - list.getPaddingTop() : 0;
        }
        Bundle args = new Bundle();
        args.putInt("top_index", topIndex);
        args.putInt("top_padding", topPadding);
        EditDatafilesFragment editFragment = new EditDatafilesFragment();
        editFragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.datafile_view, editFragment, EDIT_TAG)
                .commitAllowingStateLoss();
        editing = true;
        editButton.setText(R.string.done);
    }

    private void closeEditAtCurrentPosition() {
        int topIndex = 0;
        int topPadding = 0;
        EditDatafilesFragment editFragment = (EditDatafilesFragment) getFragmentManager().findFragmentByTag(EDIT_TAG);
        if (editFragment != null && editFragment.getListView() != null) {
            ListView list = editFragment.getListView();
            topIndex = list.getFirstVisiblePosition();
            topPadding = list.getChildAt(0) != null ? list.getChildAt(0).getTop() - list.getPaddingTop() : 0;
        }
        closeEdit(topIndex, topPadding);
    }

    /**
     * Puts the plain list back at the given position. State loss is allowed because this also
     * runs when the app has gone to the background.
     */
    @Override
    public void closeEdit(int firstVisibleItem, int position) {
        DatafilesFragment listFragment = new DatafilesFragment();
        listFragment.resetListScrollPosition(firstVisibleItem, position);
        getFragmentManager().beginTransaction()
                .replace(R.id.datafile_view, listFragment, LIST_TAG)
                .commitAllowingStateLoss();
        editing = false;
        editButton.setText(R.string.edit);
    }

    @Override
    public Parcelable getDataFilesListState() {
        return dataFilesListState;
    }

    /**
     * Replaces the list in the given container with the search over this screen's files. The
     * search closes by popping the back stack, which brings the list back.
     */
    @Override
    public void startSearch(int searchType) {
        FragmentManager fm = getFragmentManager();
        // The search box reports both its click and its focus; only the first opens the search.
        if (fm.findFragmentByTag(SEARCH_TAG) != null || editing) {
            return;
        }
        DatafilesFragment listFragment = (DatafilesFragment) fm.findFragmentByTag(LIST_TAG);
        if (listFragment != null) {
            dataFilesListState = listFragment.getListState();
        }
        ArrayList<String> names = new ArrayList<>();
        for (DataFile file : getDataFileSuperSet()) {
            names.add(file.getName());
        }
        Bundle args = new Bundle();
        args.putStringArrayList("searchable_datafiles", names);
        args.putBoolean("searchNow", false);
        DatafilesSearchFragment searchFragment = new DatafilesSearchFragment();
        searchFragment.setArguments(args);
        fm.beginTransaction()
                .replace(searchType, searchFragment, SEARCH_TAG)
                .addToBackStack(SEARCH_TAG)
                .commit();
        editButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void stopSearch() {
        editButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called while a row is swiped open, until the swipe is reset; taps on rows are ignored
     * meanwhile.
     */
    public void startSwipping() {
        swipping = true;
    }

    public void stopSwipping() {
        swipping = false;
    }

    /**
     * Shares the readout files as they are, in one send.
     */
    public void shareHOBOFiles(List<String> fileNames, Format format) {
        ArrayList<Uri> uris = new ArrayList<>(fileNames.size());
        for (String fileName : fileNames) {
            uris.add(locator.getUriFor(new DataFile(fileName), format));
        }
        String chooserTitle = String.format(getString(R.string.fileshare_chooser_title), uris.size(), format.toString());
        Intent shareFiles = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareFiles.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareFiles.putExtra(Intent.EXTRA_SUBJECT, chooserTitle);
        shareFiles.setType("application/octet-stream");
        shareFiles.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        flurry.logBasicEvent(getString(R.string.Event_Export_To_HOBO));
        try {
            startActivity(Intent.createChooser(shareFiles, chooserTitle));
        } catch (ActivityNotFoundException e) {
            LOG.warn("No app to share the files with", e);
            Toast.makeText(this, R.string.no_share_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the app goes to the background: an open delete confirmation is dropped and edit
     * mode ends, so nothing is deleted from a screen the user no longer sees.
     */
    public void dismissDeleteAndCloseEdit() {
        Fragment deleteDialog = getFragmentManager().findFragmentByTag(DELETE_DIALOG_TAG);
        if (deleteDialog instanceof DialogFragment) {
            ((DialogFragment) deleteDialog).dismissAllowingStateLoss();
        }
        if (editing) {
            closeEditAtCurrentPosition();
        }
    }

    /**
     * Draws the mini graphs again for the files this screen shows first whose image for the
     * current orientation is missing. Corrupted files have no graph.
     */
    private void redrawMissingMiniCharts() {
        List<DataFile> files = getDataFileSuperSet();
        for (int i = 0; i < files.size() && i < RECENT_FILE_COUNT; i++) {
            DataFile file = files.get(i);
            if (!file.getName().contains("corrupted") && !getMiniGraphFile(file, OnsetUtil.isPortrait(this)).exists()
                    && redrawnMiniCharts.add(file.getName())) {
                createMiniChart(file);
            }
        }
    }

    /**
     * Parses the readout file and draws its portrait and landscape mini graphs off screen; the
     * snapshots are saved as the list images, with the favourite star and the alarm mark, and
     * the range shown is stored for the list.
     */
    @Override
    public void createMiniChart(DataFile dataFile) {
        miniChartQueue.add(dataFile);
        drawWaitingMiniCharts();
    }

    private void drawWaitingMiniCharts() {
        while (!drawingMiniChart && !miniChartQueue.isEmpty()) {
            drawMiniChart(miniChartQueue.poll());
        }
    }

    private void drawMiniChart(DataFile dataFile) {
        Optional<ReadoutMetaData> metaData = readoutStore.findReadoutMetaData(dataFile.getName());
        LoggerData data;
        try {
            data = chartCreator.readoutFile(dataFile);
        } catch (RuntimeException e) {
            LOG.error("Could not parse {} for its mini graph", dataFile.getName(), e);
            data = null;
        }
        if (data == null || !metaData.isPresent()) {
            LOG.warn("No mini graph drawn for {}", dataFile.getName());
            return;
        }
        MiniChart miniChart = new MiniChart(dataFile, metaData.get(), chartCreator.hasAlarms(data));
        miniChart.snapshotsPending = (populateAndSnapshot(portraitMiniChartView, data, true, miniChart) ? 1 : 0)
                + (populateAndSnapshot(landscapeMiniChartView, data, false, miniChart) ? 1 : 0);
        drawingMiniChart = miniChart.snapshotsPending > 0;
    }

    /**
     * Sizes the chart as the list rows expect (half the short side high, as wide as the short or
     * the long side) and places it just below the screen. False when nothing could be drawn.
     */
    private boolean populateAndSnapshot(ChartView chartView, LoggerData data, boolean drawPortrait, MiniChart miniChart) {
        chartView.setVisibility(View.INVISIBLE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width, height;
        if (OnsetUtil.isPortrait(this)) {
            height = size.x / 2;
            width = drawPortrait ? size.x : size.y;
        } else {
            height = size.y / 2;
            width = drawPortrait ? size.y : size.x;
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.topMargin = size.y;
        chartView.setLayoutParams(params);

        ShinobiChart chart = chartView.getShinobiChart();
        try {
            chartCreator.createMiniChartFromData(chart, data, miniChart.metaData.readoutTitle(), this,
                    miniChart.metaData.deviceSerialNumber());
        } catch (RuntimeException e) {
            LOG.error("Could not draw the mini graph of {}", miniChart.dataFile.getName(), e);
            hideChart(chartView);
            return false;
        }
        chartView.setVisibility(View.VISIBLE);

        // The range is taken from the first chart drawn, the portrait one.
        if (miniChart.startRange == null) {
            DateRange range = (DateRange) chart.getXAxis().getCurrentDisplayedRange();
            miniChart.startRange = chartCreator.getRangeStringForDB(range, true);
            miniChart.endRange = chartCreator.getRangeStringForDB(range, false);
        }

        chart.setOnSnapshotDoneListener(new MiniGraphSnapshotListener(chartView, drawPortrait, miniChart));
        chart.requestSnapshot();
        return true;
    }

    private File getMiniGraphFile(DataFile dataFile, boolean portrait) {
        String name = dataFile.getName();
        // As BaseDataFileAdapter: the name up to its first dot, plus ".png".
        String imageName = name.substring(0, name.contains(".") ? name.indexOf(".") : name.length()) + ".png";
        File dir = new File(getFilesDir(), getString(portrait ? R.string.png_portrait_directory : R.string.png_landscape_directory));
        return new File(dir, imageName);
    }

    private static void hideChart(ChartView chartView) {
        // Shrunk to 1x1 and hidden, so the off-screen chart takes no room until the next drawing.
        chartView.setLayoutParams(new RelativeLayout.LayoutParams(1, 1));
        chartView.setVisibility(View.INVISIBLE);
    }

    /**
     * One file's mini graph drawing: the range is stored once, with the first snapshot.
     */
    private static final class MiniChart {
        private final DataFile dataFile;
        private final ReadoutMetaData metaData;
        private final boolean alarmOccured;
        private String startRange;
        private String endRange;
        private boolean storedRange;
        private int snapshotsPending;

        private MiniChart(DataFile dataFile, ReadoutMetaData metaData, boolean alarmOccured) {
            this.dataFile = dataFile;
            this.metaData = metaData;
            this.alarmOccured = alarmOccured;
        }
    }

    private class MiniGraphSnapshotListener implements ShinobiChart.OnSnapshotDoneListener {
        private final ChartView chartView;
        private final boolean drawPortrait;
        private final MiniChart miniChart;

        private MiniGraphSnapshotListener(ChartView chartView, boolean drawPortrait, MiniChart miniChart) {
            this.chartView = chartView;
            this.drawPortrait = drawPortrait;
            this.miniChart = miniChart;
        }

        @Override
        public void onSnapshotDone(Bitmap bitmap) {
            // The star and the alarm mark are drawn at half size, as for a new readout.
            boolean isFavorite = miniChart.metaData.favorite();
            if (isFavorite || miniChart.alarmOccured) {
                Canvas canvas = new Canvas(bitmap);
                if (isFavorite) {
                    Bitmap favorite = scaledIcon(R.drawable.star);
                    canvas.drawBitmap(favorite, favorite.getWidth() / 2, favorite.getHeight() / 2, null);
                }
                if (miniChart.alarmOccured) {
                    Bitmap alarm = scaledIcon(R.drawable.clear_alarms);
                    canvas.drawBitmap(alarm, alarm.getWidth() * 2, alarm.getHeight() / 2, null);
                }
            }

            File imageFile = getMiniGraphFile(miniChart.dataFile, drawPortrait);
            imageFile.getParentFile().mkdir();
            try {
                OutputStream stream = new FileOutputStream(imageFile);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                LOG.error("Could not save the mini graph {}", imageFile.getAbsolutePath(), e);
            }

            // Storing the range tells the list (through the readout store) to redraw its rows. A
            // readout time zone stored with the readout is kept; it is where the file was made.
            if (!miniChart.storedRange) {
                miniChart.storedRange = true;
                String readoutTimeZone = readoutStore.getMiniGraphReadoutTimeZone(imageFile.getName());
                readoutStore.saveMiniGraphReadout(imageFile.getName(), miniChart.startRange, miniChart.endRange,
                        prefManager.getTimeZoneSelection(),
                        readoutTimeZone.isEmpty() ? TimeZone.getDefault().getID() : readoutTimeZone);
            }

            hideChart(chartView);
            if (--miniChart.snapshotsPending == 0) {
                drawingMiniChart = false;
                drawWaitingMiniCharts();
            }
        }

        private Bitmap scaledIcon(int drawable) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), drawable);
            Matrix matrix = new Matrix();
            matrix.postScale(.5f, .5f);
            Bitmap resized = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            image.recycle();
            return resized;
        }
    }
}
