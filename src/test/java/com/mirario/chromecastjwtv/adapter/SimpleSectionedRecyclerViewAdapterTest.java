/*
 * Checks SimpleSectionedRecyclerViewAdapter over a real MediaAdapter. The sections are given out
 * of order, and two of them start at the same item. The test checks which rows become headers and
 * which become items, and that a change in the wrapped adapter reaches the wrapper's observers as
 * a full refresh.
 */
package com.mirario.chromecastjwtv.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.objects.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class SimpleSectionedRecyclerViewAdapterTest {

    /**
     * Creates and binds one row outside any RecyclerView, using the wrapper's view type so that
     * header and item rows both go through the wrapper's translation.
     */
    private static String textOf(SimpleSectionedRecyclerViewAdapter adapter, int position, int id) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void headersSitBeforeEachSectionAndItemsKeepTheirPositions() {
        Context context = RuntimeEnvironment.getApplication();
        Paper.init(context);
        ArrayList<Media> media = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Media m = new Media();
            m.title = "item " + i;
            media.add(m);
        }
        MediaAdapter base = new MediaAdapter(context, media);
        SimpleSectionedRecyclerViewAdapter adapter = new SimpleSectionedRecyclerViewAdapter(context, R.layout.section, R.id.section_text, base);
        // Given out of order, and with an empty section: headers at 0, 4 and 5.
        adapter.setSections(new SimpleSectionedRecyclerViewAdapter.Section[]{
                new SimpleSectionedRecyclerViewAdapter.Section(3, "B"),
                new SimpleSectionedRecyclerViewAdapter.Section(0, "A"),
                new SimpleSectionedRecyclerViewAdapter.Section(3, "C")});
        // Five items plus three headers, the empty section included.
        assertEquals(8, adapter.getItemCount());
        String[] rows = new String[8];
        for (int i = 0; i < rows.length; i++)
            rows[i] = adapter.getItemViewType(i) == 0 ? textOf(adapter, i, R.id.section_text) : textOf(adapter, i, R.id.tvTitle);
        assertEquals("[A, item 0, item 1, item 2, B, C, item 3, item 4]", java.util.Arrays.toString(rows));

        boolean[] changed = {false};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // A single item change in the wrapped adapter must reach the wrapper's observers as
        // onChanged, the full refresh it forwards.
        base.notifyItemChanged(1);
        assertTrue(changed[0]);
    }
}
