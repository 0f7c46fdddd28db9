/*
 * Shows one category's videos as a scrolling list, grouped under subcategory headers except for
 * the "LatestVideos" category. Creating the view or swiping to refresh runs loadVideoList, which
 * picks a category from the shared JWTV list by this fragment's section argument, builds a URL
 * with the stored language and queues a JSON request on MainActivity's shared queue. The success
 * handler parses the category into Subcategory and Media objects and flattens them into one list,
 * which it publishes as MainActivity.media and wraps in an adapter. It then reveals the list,
 * dismisses the activity's progress dialog and queues a browse report request. The category list
 * must be filled before a load, otherwise only an error toast appears.
 */
package com.mirario.chromecastjwtv.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.common.base.Stopwatch;
import com.mirario.chromecastjwtv.JWTV;
import com.mirario.chromecastjwtv.R;
import com.mirario.chromecastjwtv.activity.MainActivity;
import com.mirario.chromecastjwtv.adapter.MediaAdapter;
import com.mirario.chromecastjwtv.adapter.SimpleSectionedRecyclerViewAdapter;
import com.mirario.chromecastjwtv.listeners.Utf8JsonRequest;
import com.mirario.chromecastjwtv.objects.File;
import com.mirario.chromecastjwtv.objects.Image;
import com.mirario.chromecastjwtv.objects.Media;
import com.mirario.chromecastjwtv.objects.Subcategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the media list of one category.
 */
public class MainFragment extends Fragment {

    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";


    /**
     * Hidden in onCreateView and made visible only by the success handler.
     */
    RecyclerView recyclerView;
    public static final String TAG = "ChromecastForJWTV";
    /**
     * Null until the first successful response; onResume checks for that.
     */
    MediaAdapter mediaAdapter;
    /**
     * This fragment's section number, read from its own arguments on each load.
     */
    int sectionNumber = 0;
    /**
     * The fragment's own dialog, separate from the static one in MainActivity that
     * closeProgressDialog handles; onPause dismisses and clears this one.
     */
    ProgressDialog mProgressDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ProgressBar progressBar;
    int languageSelected = 0;
    /**
     * Read from preferences on each load and used in both the list URL and the browse report.
     */
    String languageString = null;

    public MainFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static MainFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments bundle, which Android keeps when it
        // recreates the fragment, and each load reads it back from there.
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Stays hidden behind the progress bar until the success handler shows it.
        recyclerView.setVisibility(View.GONE);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Starts a new request and stops the swipe spinner at once, so the spinner
                        // does not track the request.
                        loadVideoList();
                        mSwipeRefreshLayout.setRefreshing(false);

                    }
                }
        );
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // recyclerView and progressBar must already be assigned here, because the success handler
        // uses both.
        loadVideoList();
        return rootView;
    }




    private void loadVideoList() {

        // Started before the request is queued, so the elapsed time logged later covers the
        // network round trip as well as parsing.
        final Stopwatch swNetwork = Stopwatch.createStarted();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to "E" when no language has been stored.
        languageString = prefs.getString("language_string", "E");

        final String url;
        // With an empty category list there is nothing to index, so no request is made; the
        // progress bar then stays visible and the list stays hidden.
        if (JWTV.categorys.size() != 0) {

            sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            // Clamp the section number into the category list, so with 3 categories a value
            // of 5 becomes 2 and the get below stays in range.
            if (sectionNumber >= JWTV.categorys.size()) {
                sectionNumber = JWTV.categorys.size() - 1;
            }

            // An argument of -1 is moved to the first category.
            if (sectionNumber == -1) {
                sectionNumber = 0;
            }

            // if section number is 1 and category length is 1 -> need to show first

            if (sectionNumber == 1 && JWTV.categorys.size() == 1) {
                sectionNumber = 0;
            }

            // For example, language "E" and category key K give baseURL + "E/K" + baseDetails.
            url = JWTV.baseURL + languageString + "/" + JWTV.categorys.get(sectionNumber).Key + JWTV.baseDetails;

        } else {
            url = null;
            Toast.makeText(getActivity(), "Unable to load videos", Toast.LENGTH_LONG).show();
        }


        // Volley calls this on success; parsing, adapter setup, hiding the progress bar and the
        // browse report run here in that order.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // This is the information returned from the server and now in the response as a JSONObject
                final Stopwatch swDecoding = Stopwatch.createStarted();

                final ArrayList<Media> medialistToBroadcast = new ArrayList<>();
                final ArrayList<Subcategory> subcategoryArrayList = new ArrayList<>();
                boolean latestVideos = true;

                try {


                    JSONObject categoryObject = response.getJSONObject("category");
                    // The "LatestVideos" category has its media directly under the category
                    // object, while any other key is read from its subcategories array instead.
                    if (categoryObject.getString("key").equals("LatestVideos")) {
                        // for latest videos displays no groupings
                        Subcategory subcategory = new Subcategory();
                        subcategory.Key = categoryObject.getString("key");
                        subcategory.Name = categoryObject.getString("name");
                        JSONArray media = categoryObject.getJSONArray("media");
                        for (int i = 0; i < media.length(); i++) {
                            JSONObject mediaJSON = media.getJSONObject(i);
                            // In this branch a missing "images" or "files" entry throws
                            // JSONException and abandons the whole parse, unlike the subcategory
                            // branch below.
                            Media med = Media.getMediaFromJSON(mediaJSON);
                            med.images = Image.getImagesFromJSONNEW(mediaJSON.getJSONObject("images"));
                            final ArrayList<File> files = File.getFilesFromJSON(mediaJSON.getJSONArray("files"));
                            med.files.addAll(files);

                            subcategory.media.add(med);

                        }

                        subcategoryArrayList.add(subcategory);

                        latestVideos = true;
                    } else {
                        latestVideos = false;

                        // Index 0 of this array is never read, so a one-element array yields no
                        // subcategories and an empty list.
                        JSONArray subcategories = categoryObject.getJSONArray("subcategories");
                        // skip 0
                        for (int i = 1; i < subcategories.length(); i++) {
                            JSONObject subCatObject = subcategories.getJSONObject(i);
                            // make a new subcategory for each one
                            Subcategory subcategory = new Subcategory();
                            subcategory.Key = subCatObject.getString("key");
                            subcategory.Name = subCatObject.getString("name");

                            JSONArray media = subCatObject.getJSONArray("media");
                            for (int j = 0; j < media.length(); j++) {
                                JSONObject mediaJSON = media.getJSONObject(j);
                                Media med = Media.getMediaFromJSON(mediaJSON);
                                med.images = Image.getImagesFromJSONNEW(mediaJSON.getJSONObject("images"));
                                // A failure reading files is only logged, and the media item is
                                // still added.
                                try {
                                    final ArrayList<File> files = File.getFilesFromJSON(mediaJSON.getJSONArray("files"));
                                    med.files.addAll(files);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }

                                subcategory.media.add(med);

                            }
                            subcategoryArrayList.add(subcategory);
                        }

                    }

                    // The handler can run after the fragment is detached, when getActivity returns
                    // null, so the title is then left alone.
                    if (getActivity() != null) {
                        final ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        supportActionBar.setTitle(categoryObject.getString("name"));
                    }
                    // Flattening in subcategory order keeps each subcategory's media contiguous,
                    // which the header positions below rely on.
                    for (int i = 0; i < subcategoryArrayList.size(); i++) {
                        medialistToBroadcast.addAll(subcategoryArrayList.get(i).media);
                    }

                    // share the flat media list with the activity
                    MainActivity.media = medialistToBroadcast;
                    // The flat list is also what MainActivity.media now holds.
                    mediaAdapter = new MediaAdapter(getActivity(), medialistToBroadcast);

                    // if not latest videos show header and grouping.
                    if (!latestVideos) {
                        List<SimpleSectionedRecyclerViewAdapter.Section> sections =
                                new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();


                        // count is the flat position where the next header goes: subcategories
                        // with 3, 2 and 4 items get headers at 0, 3 and 5.
                        int count = 0;
                        for (int i = 0; i < subcategoryArrayList.size(); i++) {
                            sections.add(new SimpleSectionedRecyclerViewAdapter.Section(count, subcategoryArrayList.get(i).Name));
                            count += subcategoryArrayList.get(i).media.size();
                        }

                        if (getContext() != null) {
                            //Create the sectionAdapter to get the sections
                            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
                            SimpleSectionedRecyclerViewAdapter mSectionedAdapter = new
                                    SimpleSectionedRecyclerViewAdapter(getContext(), R.layout.section, R.id.section_text, mediaAdapter);
                            mSectionedAdapter.setSections(sections.toArray(dummy));

                            recyclerView.setAdapter(mSectionedAdapter);
                        } else {
                            // Without a context the sectioned adapter cannot be built, so the
                            // plain ungrouped list is shown.
                            recyclerView.setAdapter(mediaAdapter);

                        }
                    } else {
                        recyclerView.setAdapter(mediaAdapter);
                    }

                    // log timing
                    try {
                        // Both timers stop here, so the logged times exclude the progress bar,
                        // dialog and report steps that follow.
                        swDecoding.stop();
                        swNetwork.stop();
                        Log.i(TAG, "Time taken including network: " + String.valueOf(swNetwork.elapsed(TimeUnit.MILLISECONDS)) + "ms for: " + medialistToBroadcast.size() + " items");
                        Log.i(TAG, "Time taken: " + String.valueOf(swDecoding.elapsed(TimeUnit.MILLISECONDS)) + "ms for: " + medialistToBroadcast.size() + " items");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    // A parse error leaves the list's previous adapter in place; the steps after
                    // this block still hide the progress bar, show the list and send the report.
                    e.printStackTrace();

                    try {
                        // Wrapped so that a failure showing the toast, such as after detachment,
                        // does not stop the steps below.
                        Toast.makeText(getActivity(), "Error receiving information", Toast.LENGTH_LONG).show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                // hide progress bar after done
                progressBar.setVisibility(View.GONE);
                // get visibility back
                recyclerView.setVisibility(View.VISIBLE);
                // make sure dialog closes
                closeProgressDialog();

                // Volley requires a success listener; the decoded image is discarded.
                Response.Listener<Bitmap> bitmapListener = new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {

                    }


                };

                // report the category browse to the media server
                try {

                    final Context context = getContext();
                    if (context != null) {
                        // The device's Android ID identifies the client in the report.
                        final String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // The category key uses sectionNumber as this load clamped it.
                        String mockURL = JWTV.serverURL + "insight.png?action=browseCategory&clientID=" + device_id + "&clientClass=app" +
                                "&clientModel=CastforBroadcast-Android&appVersion=1.7.2&apiVersion=v1&language=" + languageString +
                                "&category=" + JWTV.categorys.get(sectionNumber).Key;

                        Log.i(TAG, mockURL);

                        // Asks Volley to decode at most 1 by 1 pixels, since the image is never
                        // shown.
                        ImageRequest mockRequest = new ImageRequest(mockURL, bitmapListener, 1, 1, null, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, error.toString());
                            }
                        });
                        // 50 second timeout and zero retries, so a failed report is not sent
                        // again.
                        mockRequest.setRetryPolicy(new DefaultRetryPolicy(
                                50000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        // Uses the same shared queue as the list request.
                        MainActivity.queue.add(mockRequest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        // if URL is not null
        if (url != null) {
            // request JSON object

            Utf8JsonRequest jsObjRequest = new Utf8JsonRequest(Request.Method.GET, url, null, responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Skips the toast when the fragment is no longer attached; the progress bar
                    // stays visible because only the success handler hides it.
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Internet not available", Toast.LENGTH_LONG).show();
                    Log.e(TAG, error.toString());
                }
            });

            // Same policy as the report: one attempt with a 50 second timeout.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Access the RequestQueue
            MainActivity.queue.add(jsObjRequest);
        }


    }


    /**
     * Adds each media object in the array to the given list with its images and files, throwing
     * JSONException when an entry lacks an "images" object or a "files" array.
     */
    private void getDataFromJSON(ArrayList<Media> medialistToBroadcast, JSONArray media) throws JSONException {

        for (int i = 0; i < media.length(); i++) {
            JSONObject mediaJSON = media.getJSONObject(i);
            Media med = Media.getMediaFromJSON(mediaJSON);
            med.images = Image.getImagesFromJSONNEW(mediaJSON.getJSONObject("images"));
            final ArrayList<File> files = File.getFilesFromJSON(mediaJSON.getJSONArray("files"));
            med.files.addAll(files);
            medialistToBroadcast.add(med);
        }

    }

    private void closeProgressDialog() {
        // Acts on the dialog held statically by MainActivity; the finally block nulls it even if
        // dismiss throws, so later calls find null and do nothing.
        if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
            try {
                MainActivity.mProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainActivity.mProgressDialog = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissed before the fragment pauses and cleared either way, so no dialog reference
        // outlives the pause.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before the first successful response there is no adapter; afterwards the rows are
        // rebound from the adapter's data each time the fragment resumes.
        if (mediaAdapter != null) {
            mediaAdapter.notifyDataSetChanged();
        }
    }
}
