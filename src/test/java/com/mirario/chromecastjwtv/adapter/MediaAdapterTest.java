/*
 * Robolectric tests of the card list's adapter: opening a video through the quality dialog, the
 * watched mark and its persistence in Paper, and the auto-select preferences. card and openVideo
 * are public helpers that the other test classes reuse. card waits until a list shows a title and
 * returns that row's view. openVideo taps that card, clicks a row of the quality dialog and waits
 * for the player's title view.
 */
package com.mirario.chromecastjwtv.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import io.paperdb.Paper;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class MediaAdapterTest {

    /** The card with this title, once the list shows it. */
    public static View card(Activity activity, int listId, String title) {
        // The list itself may not exist yet, so both its presence and the title are waited for
        // before searching.
        Start.waitFor(() -> activity.findViewById(listId) != null
                && Start.texts(activity.findViewById(listId), R.id.tvTitle).contains(title));
        RecyclerView list = activity.findViewById(listId);
        // Only the list's current child views are searched, so a title that Start.texts found but
        // that is not among them ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tvTitle = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (tvTitle != null && tvTitle.getText().toString().equals(title))
                return list.getChildAt(i);
        }
        throw new AssertionError(title + " is not shown");
    }

    /** Taps the card, picks the quality dialog's row, and waits for the player; the dialog's rows. */
    public static List<CharSequence> openVideo(Activity activity, int listId, String title, int row) {
        card(activity, listId, title).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The row index counts the dialog's rows, which are sorted by label and can differ from
        // the server's file order.
        Start.waitFor(() -> dialog.getRecyclerView().findViewHolderForAdapterPosition(row) != null);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        Start.waitFor(() -> activity.findViewById(R.id.tvcTitle) != null);
        return dialog.getItems();
    }

    private static ImageView watchedMark(Activity activity, String title) {
        return card(activity, R.id.cardList, title).findViewById(R.id.ivWatched);
    }

    @Test
    public void choosingAQualityOpensThePlayerForThatFile() throws Exception {
        MainActivity activity = (MainActivity) Start.launch().get();
        // The files come as 720p, 240p, 480p (subtitled), 360p.
        assertEquals(List.of("240p", "360p", "480p - Subtitled", "720p"), openVideo(activity, R.id.cardList, "A Friend's Help", 1));
        // Row 1 is 360p, which is index 3 in the server order 720p, 240p, 480p, 360p, so the
        // selected id is the file index, not the dialog row.
        assertEquals(3, MainActivity.selectedFileID);
        assertEquals("360p", MainActivity.selectedMedia.files.get(3).label);
        assertEquals("A Friend's Help", activity.getSupportActionBar().getTitle());
        assertEquals("A Friend's Help", ((TextView) activity.findViewById(R.id.tvcTitle)).getText().toString());
        // Before any playback the bar is at 0 and the duration is unknown.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals("--:--", ((TextView) activity.findViewById(R.id.stream_duration)).getText().toString());
        // The artwork arrives asynchronously, so the test waits for the drawable instead of
        // asserting it at once.
        Start.waitFor(() -> ((ImageView) activity.findViewById(R.id.ivcImage)).getDrawable() != null);
    }

    @Test
    public void watchedMarkIsKeptAcrossARestart() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        Activity activity = controller.get();
        // The video starts unwatched, and the loop opens it twice to show that a repeat does not
        // add a second entry.
        assertNull(watchedMark(activity, "Mountain Morning").getDrawable());
        for (int i = 0; i < 2; i++) {
            openVideo(activity, R.id.cardList, "Mountain Morning", 0);
            activity.onBackPressed();
            assertNotNull(watchedMark(activity, "Mountain Morning").getDrawable());
        }
        // After two openings the Paper key watchedList holds the single id e2.
        assertEquals(List.of("e2"), Paper.get("watchedList", null));

        // The first activity is fully torn down before the relaunch, so any mark shown afterwards
        // must come from Paper.
        controller.pause().stop().destroy();
        Activity restarted = Start.launch().get();
        assertNotNull(watchedMark(restarted, "Mountain Morning").getDrawable());
        assertNull(watchedMark(restarted, "Coming Soon").getDrawable());

        // A holder that showed the watched item loses the mark when bound to an unwatched one.
        RecyclerView list = restarted.findViewById(R.id.cardList);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(card(restarted, R.id.cardList, "Mountain Morning"));
        RecyclerView.Adapter adapter = list.getAdapter();
        // The position is read from the list, so it matches whatever adapter the list has.
        adapter.bindViewHolder(holder, list.getChildAdapterPosition(card(restarted, R.id.cardList, "Coming Soon")));
        assertNull(((ImageView) holder.itemView.findViewById(R.id.ivWatched)).getDrawable());
    }

    @Test
    public void autoSelectOpensTheSetFileOrTheLast() throws Exception {
        Activity activity = Start.launch().get();
        // The preferences are written after launch and take effect on the next tap, which skips
        // the quality dialog and opens file 1 directly.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("play_auto_select", true).putString("auto_select_list", "1").commit();
        card(activity, R.id.cardList, "A Friend's Help").performClick();
        Start.waitFor(() -> activity.findViewById(R.id.tvcTitle) != null);
        assertEquals(1, MainActivity.selectedFileID);
        activity.onBackPressed();

        // 9 is beyond the four files, so the last file in the server order, index 3, is opened
        // instead.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("auto_select_list", "9").commit();
        card(activity, R.id.cardList, "A Friend's Help").performClick();
        Start.waitFor(() -> activity.findViewById(R.id.tvcTitle) != null);
        assertEquals(3, MainActivity.selectedFileID);
    }
}
