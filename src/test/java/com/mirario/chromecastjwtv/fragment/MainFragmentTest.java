/*
 * Robolectric tests of the category screen reached from the drawer. They check the action bar
 * title, the sectioned card list and how many browse reports the test server has recorded. reports
 * counts recorded requests that end in the English language and the given category. Each test
 * compares a count taken before an action with the count after it, so reports from earlier loads
 * do not matter.
 */
package com.mirario.chromecastjwtv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mirario.chromecastjwtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    private static long reports(String category) {
        // Only reports ending with language E and this category count, so browses of other
        // categories or languages are left out.
        return Start.service.reports().stream().filter(r -> r.endsWith("&language=E&category=" + category)).count();
    }

    @Test
    public void drawerEntryShowsCategoryUnderHeadersAndReportsTheBrowse() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Activity activity = controller.get();
        long before = reports("VODChildren");
        RecyclerView drawer = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        // Drawer row 1 is the first subcategory, Children.
        drawer.findViewHolderForAdapterPosition(1).itemView.performClick();

        Start.waitFor(() -> title(activity).equals("Children") && reports("VODChildren") == before + 1);
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.cardList), R.id.tvTitle).contains("Kindness Counts"));
        // Reading both ids in row order interleaves the headers with their titles, so each item
        // appears under its section.
        assertEquals(List.of("Stories", "A Friend's Help", "Kindness Counts", "Songs", "Songs of the Sea"),
                Start.texts(activity.findViewById(R.id.cardList), R.id.section_text, R.id.tvTitle));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is fetched by reflection and called directly, as a swipe would call
        // it; the reload must send exactly one more report.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Start.waitFor(() -> reports("VODChildren") == before + 2);

        controller.recreate();
        // Only a lower bound is checked after recreate, and the restored screen must still show
        // Children with its sections.
        Start.waitFor(() -> reports("VODChildren") >= before + 3);
        Start.waitFor(() -> controller.get().findViewById(R.id.cardList) != null
                && Start.texts(controller.get().findViewById(R.id.cardList), R.id.section_text).contains("Stories"));
        assertEquals("Children", title(controller.get()));
    }

    @Test
    public void eachFragmentLoadsItsOwnCategory() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) Start.launch().get();
        MainFragment children = MainFragment.newInstance(1);
        // A second instance for category 3 is made but never shown; the shown fragment must still
        // load category 1, Children.
        MainFragment.newInstance(3);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, children).commitNow();
        Start.waitFor(() -> Start.texts(activity.findViewById(R.id.cardList), R.id.tvTitle).contains("Kindness Counts"));
        assertEquals("Children", title(activity));
    }
}
