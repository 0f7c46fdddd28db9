/*
 * Inserts header rows into a wrapped RecyclerView adapter using a sorted array of sections, each
 * pairing a wrapped-list position with the row its header occupies. setSections sorts that array
 * and works out the header rows. getItemViewType, onCreateViewHolder and onBindViewHolder then ask
 * sectionAt whether a row is a header. For any other row, sectionedPositionToPosition turns it
 * into a wrapped position and the call is handed on. The wrapped adapter's view types are shifted
 * up by one so that type 0 stays free for headers, and every change the wrapped adapter reports
 * becomes a full refresh here.
 */
package com.mirario.chromecastjwtv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and shows a header row before the first item of each section. Every other
 * row is handed to the wrapped adapter with its position in the wrapped list.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View type of the header rows; the wrapped adapter's types are moved up by one.
    private static final int SECTION_TYPE = 0;

    private final LayoutInflater inflater;
    /**
     * Layout inflated for each header row; textResourceId names the TextView inside it that
     * receives the section title.
     */
    private final int sectionResourceId;
    private final int textResourceId;
    /**
     * Creates and binds every row that is not a header; its item count plus the number of sections
     * gives getItemCount.
     */
    private final RecyclerView.Adapter baseAdapter;
    /**
     * Starts empty, so before setSections is called every row maps straight through with an offset
     * of zero and no headers are shown.
     */
    private Section[] sections = new Section[0];

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        this.inflater = LayoutInflater.from(context);
        this.sectionResourceId = sectionResourceId;
        this.textResourceId = textResourceId;
        this.baseAdapter = baseAdapter;
        // Any change in the wrapped list moves the headers, so the whole list is redrawn.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * firstPosition is the wrapped-list index where the section starts; sectionedPosition is
     * written by setSections and stays 0 until then.
     */
    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    /**
     * Sections in the order of their first positions; a header sits at its first position plus
     * the number of headers before it.
     */
    public void setSections(Section[] sections) {
        // The array is cloned so that sorting leaves the caller's array alone, but the clone is
        // shallow: the caller's Section objects get their sectionedPosition written.
        this.sections = sections.clone();
        Arrays.sort(this.sections, new Comparator<Section>() {
            @Override
            public int compare(Section s1, Section s2) {
                return Integer.compare(s1.firstPosition, s2.firstPosition);
            }
        });
        // Each header is pushed down by the i headers before it. Starts 3, 0 and 3 sort to 0, 3,
        // 3, so the headers land at rows 0, 4 and 5. Equal starts keep their given order because
        // Arrays.sort on objects is stable.
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i].sectionedPosition = this.sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the sections; returns null for any row that is not a header.
     */
    private Section sectionAt(int position) {
        for (Section section : sections) {
            if (section.sectionedPosition == position)
                return section;
        }
        return null;
    }

    /**
     * Counts the headers at or before the row and subtracts that count. The early break relies on
     * the sorted order. With headers at 0, 4 and 5, row 6 has three headers at or before it and
     * maps to wrapped position 3.
     */
    private int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : sections) {
            if (section.sectionedPosition > sectionedPosition)
                break;
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows get their own holder; any other type is moved back down by one before the
        // wrapped adapter sees it, undoing getItemViewType's +1.
        if (viewType == SECTION_TYPE) {
            View view = inflater.inflate(sectionResourceId, parent, false);
            return new SectionViewHolder(view, textResourceId);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((SectionViewHolder) holder).title.setText(section.title);
        } else {
            // Only called for non-header rows, whose holder the wrapped adapter created, so it
            // binds its own holder at its own position.
            baseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The +1 keeps wrapped types from colliding with SECTION_TYPE 0, including a wrapped
        // adapter that itself returns type 0.
        return sectionAt(position) != null
                ? SECTION_TYPE
                : baseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row, empty sections included.
        return baseAdapter.getItemCount() + sections.length;
    }
}
