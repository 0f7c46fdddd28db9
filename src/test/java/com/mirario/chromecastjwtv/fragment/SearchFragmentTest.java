/*
 * Robolectric test of the search screen. Opened from the toolbar, it lists every title from all
 * categories once. Text typed into the search view narrows the list. The search screen is still
 * there after a video is opened from it and back is pressed.
 */
package com.mirario.chromecastjwtv.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SearchView;

import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.adapter.MediaAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Test
    public void searchMergesEveryCategoryAndFiltersAsTyped() throws Exception {
        Activity activity = Start.launch().get();
        // Search is opened through the toolbar menu item, the way a tap would open it.
        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // The six titles the catalogue holds; the wait below checks both the count and the set, so
        // a repeated title fails it even when the set matches.
        Set<String> all = Set.of("Coming Soon", "Mountain Morning", "A Friend's Help", "Songs of the Sea",
                "The Quiet Harbour", "Kindness Counts");
        // Songs of the Sea is in two categories and in the latest list, and shows once.
        Start.waitFor(() -> activity.findViewById(R.id.svList) != null
                && Start.texts(activity.findViewById(R.id.svList), R.id.tvTitle).size() == all.size()
                && new HashSet<>(Start.texts(activity.findViewById(R.id.svList), R.id.tvTitle)).equals(all));

        SearchView searchView = activity.findViewById(R.id.searchView);
        // Passing false changes the text without submitting it, so only the filter-as-you-type
        // path runs.
        searchView.setQuery("song", false);
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.svList), R.id.tvTitle).equals(List.of("Songs of the Sea")));
        MediaAdapterTest.openVideo(activity, R.id.svList, "Songs of the Sea", 1);
        // Opening the found video selects its 720p file.
        assertEquals("720p", MainActivity.selectedMedia.files.get(MainActivity.selectedFileID).label);
        activity.onBackPressed();
        Start.waitFor(() -> activity.findViewById(R.id.searchView) != null);
        // Going back builds the search screen again, so the old view reference is fetched anew.
        searchView = activity.findViewById(R.id.searchView);
        // The filter compares with lower-cased titles only.
        searchView.setQuery("Song", false);
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.svList), R.id.tvTitle).isEmpty());
        // An empty query brings back all six titles.
        searchView.setQuery("", false);
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.svList), R.id.tvTitle).size() == all.size());
        // The title is checked after going back, so the search screen must set it again when it
        // returns.
        assertEquals("Search", String.valueOf(((MainActivity) activity).getSupportActionBar().getTitle()));
    }
}
