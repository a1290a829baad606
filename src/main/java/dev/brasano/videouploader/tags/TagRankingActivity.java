/*
 * Lists videos for a country chosen from a spinner. The spinner listener maps the chosen position
 * through the parallel countryNames and countryCodes arrays, shows the name and calls
 * searchByCountry. searchByCountry checks the network and asks YoutubeApiController for videos,
 * with searchCallback receiving the result. searchCallback shows a loading indicator at the start
 * and, on success, hands the results to the TagRankingAdapter that the RecyclerView displays.
 */
package dev.brasano.videouploader.tags;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.brasano.videouploader.BaseActivity;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.TagVideoResult;
import dev.brasano.videouploader.utils.Utils;
import dev.brasano.videouploader.youtube.RequestListener;
import dev.brasano.videouploader.youtube.YoutubeApiController;
import dev.brasano.videouploader.youtube.YoutubeTokenHolder;

import java.util.ArrayList;
import java.util.List;

public class TagRankingActivity extends BaseActivity {
    private AppCompatSpinner countrySpinner;
    private RecyclerView rankingList;

    private TextView selectionText;

    private Context context;
    private TagRankingAdapter adapter;
    /**
     * A Spinner reports its initial selection when it is first laid out; this flag drops that
     * first callback, so no search runs until the user picks a country.
     */
    private boolean firstSelection = true;

    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            if (!firstSelection) {
                // pos indexes both arrays, so country_arrays and country_code_arrays must list the
                // same countries in the same order.
                selectionText.setText(countryNames[pos]);
                searchByCountry(countryCodes[pos]);
            }
            firstSelection = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };
    /**
     * These are loaded from resources at the end of onCreate; the first listener call is skipped
     * and reads neither array.
     */
    private String countryNames[], countryCodes[];

    private void searchByCountry(String countryCode) {
        // Without a connection only a toast is shown, and the current list stays as it is.
        if (!Utils.hasNetworkConnection(context)) {
            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        YoutubeApiController.searchVideos(countryCode, "", searchCallback);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Allow the ScrollView's parent to intercept touch events again.
            ScrollView mScrollView = findViewById(R.id.scrollView);
            // Returning false leaves the touch unconsumed, so the RecyclerView still handles it;
            // the call only lets the ScrollView's parent intercept touches again.
            if (mScrollView != null)
                mScrollView.getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }
    };

    private RequestListener<List<TagVideoResult>> searchCallback = new RequestListener<List<TagVideoResult>>() {
        @Override
        public void onStart() {
            Log.d("mira", "onSearch start");
            showLoading(context.getString(R.string.searching), false);
        }

        @Override
        public void onUpdate() {
        }

        @Override
        public void onException(Exception e) {
            // An error only hides the loading indicator: no message is shown and the list keeps
            // its previous items.
            hideLoading();
        }

        @Override
        public void onSuccess(List<TagVideoResult> resultList, YoutubeTokenHolder info) {
            Log.d("mira", "onSearch Success");
            // The results are copied into a new ArrayList, which is the list handed to setItems.
            ArrayList<TagVideoResult> videos = new ArrayList<>();
            // A null or empty result leaves videos empty, and the adapter is then given an empty
            // list.
            if (resultList != null && resultList.size() > 0) {
                for (TagVideoResult video : resultList) {
                    videos.add(video);
                }
            }
            hideLoading();
            adapter.setItems(videos);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_ranking);
        context = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        selectionText = findViewById(R.id.tv_selection);
        selectionText.setText("Select Country");

        countrySpinner = findViewById(R.id.spinner);

        countrySpinner.setOnItemSelectedListener(countrySelectedListener);


        rankingList = findViewById(R.id.recycler_view);
        rankingList.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is attached before any search can run, so searchCallback can always call
        // setItems on it.
        adapter = new TagRankingAdapter(context);
        rankingList.setAdapter(adapter);
        rankingList.setOnTouchListener(touchListener);

        countryNames = context.getResources().getStringArray(R.array.country_arrays);
        countryCodes = context.getResources().getStringArray(R.array.country_code_arrays);
    }
}
