/*
 * Lists videos from every category in JWTV.categorys and filters them as the user types.
 * onCreateView sets up the list and search box, then loadVideoList queues one Volley GET per
 * category. All responses share one listener that parses the JSON, merges new items into the
 * mediaItems field by title, rebuilds the adapter and reapplies the last typed query. Typing
 * filters only what has arrived so far, so results grow as more category responses come in.
 */
package com.mirario.chromecastjwtv.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.mirario.chromecastjwtv.JWTV;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.adapter.MediaAdapter;
import com.mirario.chromecastjwtv.objects.File;
import com.mirario.chromecastjwtv.objects.Image;
import com.mirario.chromecastjwtv.objects.Media;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    public static final String TAG = "SVChromecastForJWTV";
    MediaAdapter mediaAdapter;
    SearchView searchView;
    RecyclerView recyclerView;
    /**
     * Collects items from every response; nothing here clears it, so a second loadVideoList call
     * adds only titles not already present.
     */
    ArrayList<Media> mediaItems = new ArrayList<>();

    int languageSelected = 0;
    String languageString = null;

    /**
     * Last text typed, kept so each later response can apply it to its new adapter.
     */
    String Query = "";


    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        return fragment;
    }

    public SearchFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, container, false);

        searchView = (SearchView) root.findViewById(R.id.searchView);
        recyclerView = ((RecyclerView) root.findViewById(R.id.svList));
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        if(getActivity() != null)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Search");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                ArrayList<String> srchArr = new ArrayList<String>();
                if (mediaAdapter != null){
                    if (mediaAdapter.getMediaList() != null){
                        for(Media l : mediaAdapter.getMediaList()) {
                            srchArr.add(l.title);
                        }
                    }

                }

                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                Query = newText;
                if (TextUtils.isEmpty(newText)) {
                    SearchString("");
                } else {
                    SearchString(newText);
                }
                return true;
            }
        });
        loadVideoList();
        return root;
    }
    private void loadVideoList() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Language code from settings, "E" when unset; it becomes a path segment of every request
        // URL.
        languageString = settings.getString("language_string", "E");
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This list holds only this response's items and is merged into the field after
                // the whole response parses, so a JSONException partway through adds nothing.
                ArrayList<Media> mediaItems = new ArrayList<>();
                try {

                    final JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObjectCategory = jsonObject.getJSONObject("category");

                    // A LatestVideos category carries its media directly; any other category lists
                    // subcategories, and the one at index 0 is skipped.
                    if (jsonObjectCategory.getString("key").equals("LatestVideos")) {
                        JSONArray jsonArrayMedias = jsonObjectCategory.getJSONArray("media");
                        getDataFromJSON(mediaItems, jsonArrayMedias);
                    } else {
                        JSONArray jsonArrayCategories = jsonObjectCategory.getJSONArray("subcategories");
                        for (int j = 1; j < jsonArrayCategories.length(); j++) {
                            JSONArray jsonArrayMedias = jsonArrayCategories.getJSONObject(j).getJSONArray("media");
                            getDataFromJSON(mediaItems, jsonArrayMedias);
                        }
                    }

                    // Example: field titles A, B and response titles B, C leave the field as A, B,
                    // C.
                    SearchFragment.this.mediaItems = addWithoutDup(SearchFragment.this.mediaItems, mediaItems);

                    // Each response gets a fresh adapter over the merged list, filtered by Query
                    // before it is attached to the RecyclerView.
                    mediaAdapter = new MediaAdapter(getActivity(), SearchFragment.this.mediaItems);
                    SearchString(Query);
                    recyclerView.setAdapter(mediaAdapter);
                    Log.i(TAG, "Loaded: " + SearchFragment.this.mediaItems.size() + " items");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Showing the toast is wrapped too, so a failure there, such as having no
                    // activity, is only logged.
                    try {
                        Toast.makeText(getActivity(), "Error receiving information", Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        // One request per category; responses can arrive in any order, and each merges into the
        // same list.
        for (int i = 0; i < JWTV.categorys.size(); i++) {
            String url = null;
            if (JWTV.categorys.size() != 0) {
                if (i > JWTV.categorys.size())
                    i = JWTV.categorys.size() - 1;
                // Language E and key K give baseURL + "E/K" + baseDetails.
                url = JWTV.baseURL + languageString + "/" + JWTV.categorys.get(i).Key + JWTV.baseDetails;
            } else {
                Toast.makeText(getActivity(), "Unable to load videos", Toast.LENGTH_LONG).show();
            }
            StringRequest myReq = new StringRequest(Request.Method.GET, url, responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(getActivity() != null)
                        Toast.makeText(getActivity(), "Internet not available", Toast.LENGTH_LONG).show();
                    Log.e("ChromecastForJWTV", error.toString());
                }
            });
            // Volley delivers both listeners on the main thread, so they can update views and the
            // adapter directly.
            MainActivity.queue.add(myReq);
        }

    }

    /**
     * Does nothing until the first response has made an adapter; Query keeps the text so it is
     * applied then.
     */
    private void SearchString(String q) {
        if (mediaAdapter != null)
            mediaAdapter.getFilter().filter(q);
    }
    /**
     * Appends each src item whose title equals no title already in dest, then returns dest itself.
     * Because dest grows during the loop, a title repeated within src is added only once. Cost is
     * the size of src times the size of dest.
     */
    private ArrayList<Media> addWithoutDup(ArrayList<Media> dest, ArrayList<Media> src) {
        boolean bolChecked = false;
        for (Media media : src) {
            bolChecked = false;
            for (int i = 0; i < dest.size(); i++) {
                if (dest.get(i).title.equals(media.title))
                    bolChecked = true;
            }
            if (!bolChecked)
                dest.add(media);
        }
        return dest;
    }
    /**
     * Builds one Media per array element, replaces its images with those parsed from "images" and
     * appends its "files"; a missing key throws and stops parsing the whole response.
     */
    private void getDataFromJSON(ArrayList<Media> mediaItems, JSONArray jsonArrayMedias) throws JSONException {
        for (int j = 0; j < jsonArrayMedias.length(); j++) {
            JSONObject jsonObjectMedia = jsonArrayMedias.getJSONObject(j);

            Media media = Media.getMediaFromJSON(jsonObjectMedia);
            media.images = Image.getImagesFromJSONNEW(jsonObjectMedia.getJSONObject("images"));
            ArrayList<File> files = File.getFilesFromJSON(jsonObjectMedia.getJSONArray("files"));
            media.files.addAll(files);
            mediaItems.add(media);
        }
    }
}
