/*
 * Saves two readout rows through SQLiteReadoutStore and checks the change notifications, lookup by
 * file name, and the pending-upload query. It also checks that re-saving with a new upload state
 * replaces the row, and that deletion removes it.
 */
package com.dalmetor.hobo.datafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalmetor.hobo.SQLiteReadoutStore;
import com.dalmetor.hobo.api.UploadState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteReadoutStoreTest {

    @Test
    public void savedReadoutIsFoundAndPendingUntilFinished() {
        SQLiteReadoutStore store = new SQLiteReadoutStore(RuntimeEnvironment.getApplication());
        List<Void> changes = new ArrayList<>();
        // Each notification appends one entry, so the list size counts how many changes were
        // reported.
        store.readoutModified().subscribe(changes::add);

        store.saveReadoutMetaData(new ReadoutMetaData("Pond 2024-01-02.hobo", "20123456", "2024-01-02 03:04:05",
                "Pond", "Lake", true, "MX2201", UploadState.UploadPending, 0, true));
        store.saveReadoutMetaData(new ReadoutMetaData("Dock 2024-01-03.hobo", "20123457", "2024-01-03 00:00:00",
                "Dock", "", false, "MX2202", UploadState.Finished, 200, false));
        // The count is checked only after the main looper is idled, so the notifications are
        // expected to arrive through it.
        ShadowLooper.idleMainLooper();
        assertEquals(2, changes.size());

        ReadoutMetaData found = store.findReadoutMetaData("Pond 2024-01-02.hobo").get();
        assertEquals("20123456", found.deviceSerialNumber());
        assertEquals("2024-01-02 03:04:05", found.readoutTime());
        assertEquals("Lake", found.readoutGroup());
        assertTrue(found.favorite());
        assertEquals(UploadState.UploadPending, found.uploadState());
        assertFalse(store.findReadoutMetaData("unknown.hobo").isPresent());

        // Only the UploadPending row is pending. The Dock row is already Finished.
        assertEquals(1, store.findPendingUploads().size());
        assertEquals("Pond 2024-01-02.hobo", store.findPendingUploads().iterator().next().hoboFileName());

        found.updateUploadState(UploadState.Finished);
        // Saving under the same file name updates the existing row. Afterwards no pending upload
        // remains and a lookup returns the new state.
        store.saveReadoutMetaData(found);
        assertTrue(store.findPendingUploads().isEmpty());
        assertEquals(UploadState.Finished, store.findReadoutMetaData("Pond 2024-01-02.hobo").get().uploadState());
        // The returned count is the number of rows removed, one for the single saved name.
        assertEquals(1, store.deleteReadout("Pond 2024-01-02.hobo"));
        assertFalse(store.findReadoutMetaData("Pond 2024-01-02.hobo").isPresent());
    }
}
