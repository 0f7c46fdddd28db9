/*
 * Shows media items as cards in a RecyclerView and starts playback when a card is tapped. A tap
 * picks one of the item's files, either automatically from a default shared preference or through
 * a dialog. openPlayerFragment then marks the item as watched in the Paper "watchedList" entry,
 * puts the choice in MainActivity's static fields and swaps in a PlayerFragment. The filter saves
 * the full list in orig the first time it runs and replaces mediaList with the matches, so
 * getMediaList returns whichever list is currently shown.
 */
package com.mirario.chromecastjwtv.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.fragment.PlayerFragment;
import com.mirario.chromecastjwtv.objects.Media;
import com.mirario.chromecastjwtv.objects.Quality;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> implements Filterable {

    /**
     * The list that is currently bound; publishResults replaces it with each filter result.
     */
    private ArrayList<Media> mediaList;
    private Context context;
    /**
     * The full unfiltered list, copied from mediaList the first time filtering runs and used as
     * the source for every later filter.
     */
    private List<Media> orig;

    public MediaAdapter(Context context, ArrayList<Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, final int position) {
        final Media media = mediaList.get(position);
        holder.tvTitle.setText(media.title);
        holder.tvLength.setText(media.durationFormattedMinSec);
        Glide.with(context).load(media.images.sqr_xs).diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.ivImage);
        // The watched icon is cleared for unwatched items, so a recycled holder does not keep the
        // icon from an earlier item.
        if (((ArrayList<String>) Paper.get("watchedList", new ArrayList<>())).contains(media.guid)) {
            holder.ivWatched.setImageResource(R.drawable.ic_visibility_black_18dp);
        } else {
            holder.ivWatched.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean autoMode = sharedPreferences.getBoolean("play_auto_select", false);
                // The preference holds the index as a string, so it is parsed here; a non-numeric
                // value throws NumberFormatException.
                final int autoSelect = Integer.valueOf(sharedPreferences.getString("auto_select_list", "0"));
                if(autoMode) {
                    // In automatic mode the qualities stay in file order, so each entry's arrayPos
                    // equals its own index and autoSelect selects a file directly.
                    final ArrayList<Quality> qualities = new ArrayList<>();
                    for (int i = 0; i < mediaList.get(position).files.size(); i++) {
                        Quality quality = new Quality();
                        if (!mediaList.get(position).files.get(i).subtitled)
                            quality.quality = mediaList.get(position).files.get(i).label;
                        quality.arrayPos = i;
                        qualities.add(quality);
                    }

                    // Example: with autoSelect 2 and three files, the file at index 2 plays; with
                    // only two files the index is out of range, so the last file, index 1, is used
                    // instead.
                    if(autoSelect < qualities.size())
                        openPlayerFragment(qualities.get(autoSelect).arrayPos, mediaList, position);
                    else
                        openPlayerFragment(qualities.get(qualities.size() - 1).arrayPos , mediaList, position);
                } else {
                    // Manual mode labels subtitled files and sorts the entries with
                    // Quality.QualityComparator, so a dialog row's position can differ from its
                    // file index.
                    final ArrayList<Quality> qualities = new ArrayList<>();
                    for (int i = 0; i < mediaList.get(position).files.size(); i++) {
                        Quality quality = new Quality();
                        if(mediaList.get(position).files.get(i).subtitled)
                            quality.quality = mediaList.get(position).files.get(i).label + " - Subtitled";
                        else
                            quality.quality = mediaList.get(position).files.get(i).label;
                        quality.arrayPos = i;
                        qualities.add(quality);
                    }
                    Collections.sort(qualities, Quality.QualityComparator);
                    final CharSequence[] qualitiesArray = new CharSequence[qualities.size()];
                    for (int i = 0; i < qualitiesArray.length; i++) {
                        qualitiesArray[i] = qualities.get(i).quality;
                    }
                    new MaterialDialog.Builder(context)
                            .title(R.string.select_size)
                            .items(qualitiesArray)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // which is a position in the sorted list;
                                    // qualities.get(which).arrayPos converts it back to the index
                                    // in the media's files.
                                    if (which >= mediaList.get(position).files.size()) {
                                        Toast.makeText(context, "Resolution not available", Toast.LENGTH_SHORT).show();
                                    } else {
                                        openPlayerFragment(qualities.get(which).arrayPos, mediaList, position);
                                    }
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Does nothing when context is null; otherwise context must be a MainActivity for the cast
     * below to succeed.
     */
    private void openPlayerFragment(int selectedFileID, ArrayList<Media> mediaList, int position) {
        if(context != null) {
            // The guid is added only when it is absent, so this path never stores duplicates, and
            // the updated list is written back to Paper.
            ArrayList<String> watchedList = Paper.get("watchedList", new ArrayList<>());
            if(!watchedList.contains(mediaList.get(position).guid)) {
                watchedList.add(mediaList.get(position).guid);
                Paper.put("watchedList", watchedList);
            }
            // The fragment is also given the media and file index directly. The transaction goes
            // on the back stack as "player", so Back returns to the list, and
            // commitAllowingStateLoss lets it commit even after the activity state is saved.
            MainActivity.selectedMedia = mediaList.get(position);
            MainActivity.selectedFileID = selectedFileID;
            ((MainActivity)context).getSupportFragmentManager().beginTransaction().replace(R.id.container, PlayerFragment.newInstance(mediaList.get(position),selectedFileID)).addToBackStack("player").commitAllowingStateLoss();
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.card, viewGroup, false);

        return new MediaViewHolder(itemView);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final List<Media> filteredList = new ArrayList<Media>();
                // orig is only set here, so later filters always search the first list this
                // adapter held, not the result of an earlier filter.
                if (orig == null)
                    orig = mediaList;
                // When the constraint is null, results.values stays null.
                if (constraint != null) {
                    if (orig != null & orig.size() > 0) {
                        for (final Media media : orig) {
                            // A title matches when its lowercased form contains the constraint
                            // text as given.
                            if (media.title.toLowerCase().contains(constraint.toString()))
                                filteredList.add(media);
                        }
                    }
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the bound list for the filter result and redraws every row.
                mediaList = (ArrayList<Media>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the card's four views once when the holder is created, so that binding only sets
     * their contents.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        protected TextView tvTitle;
        protected TextView tvLength;
        protected ImageView ivImage, ivWatched;

        public MediaViewHolder(View v) {
            super(v);
            tvTitle = (TextView)  v.findViewById(R.id.tvTitle);
            tvLength = (TextView)  v.findViewById(R.id.tvLength);
            ivImage = (ImageView)  v.findViewById(R.id.ivImage);
            ivWatched = (ImageView)  v.findViewById(R.id.ivWatched);
        }
    }

    /**
     * After filtering this is the filtered subset, not the list passed to the constructor.
     */
    public ArrayList<Media> getMediaList() {
        return mediaList;
    }
}
