/*
 * Looks up one YouTube video from a pasted link or bare ID and shows its thumbnail, title and tags
 * as chips that can be copied to the clipboard. Input from the search button or the keyboard
 * search action goes through extractVideoId, which strips a youtube.com or youtu.be prefix and
 * then applies urlPatterns in order. A non-empty ID is sent to YoutubeApiController together with
 * videoCallback. That callback drives the loading indicator and, on success, calls showVideo and
 * showTags, which fill the views and rebuild the tags string. copyTags reads that string, so it
 * copies only what the last shown video produced.
 */
package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.squareup.picasso.Picasso;

import dev.brasano.videouploader.BaseActivity;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.TagVideoResult;
import dev.brasano.videouploader.utils.MyLog;
import dev.brasano.videouploader.utils.Utils;
import dev.brasano.videouploader.youtube.RequestListener;
import dev.brasano.videouploader.youtube.YoutubeApiController;
import dev.brasano.videouploader.youtube.YoutubeTokenHolder;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apmem.tools.layouts.FlowLayout;

public class OneVideoTagActivity extends BaseActivity {

    /**
     * The button path calls searchVideo directly, so the empty-input check, keyboard hiding and
     * network check in onSearchClicked run only for the keyboard search action.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchVideo(edInput.getText().toString());
        }
    };

    /**
     * Empty input returns before anything else, so the keyboard stays open and no toast is shown.
     */
    private void onSearchClicked() {
        if (edInput.getText().toString().isEmpty())
            return;
        Utils.hideKeyboard(this);
        if(!Utils.hasNetworkConnection(context)) {
            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        searchVideo(edInput.getText().toString());
    }

    /**
     * extractVideoId tries these in this order, the first pattern that finds a match wins, and
     * group 1 of each is the ID. The last one is anchored at the start and allows zero characters,
     * so it matches any text the earlier patterns miss and can yield an empty string.
     */
    final String[] urlPatterns = {"\\?vi?=([^&]*)",
            "watch\\?.*v=([^&]*)",
            "(?:embed|vi?)/([^/?]*)",
            "^([A-Za-z0-9_\\-]*)"};

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.fabCopy)
    FloatingActionButton fabCopy;
    @BindView(R.id.flowLayout)
    FlowLayout flowLayout;
    @BindView(R.id.btnSearch)
    Button btnSearch;
    @BindView(R.id.edInput)
    AutoCompleteTextView edInput;
    @BindView(R.id.tags_label)
    TextView tag_label;
    @BindView(R.id.video_thumb)
    ImageView video_thumb;
    @BindView(R.id.video_title)
    TextView video_title;

    /**
     * Comma-separated tags of the last video shown, or null when it had none or no video has been
     * shown yet; copyTags does nothing while it is null or empty.
     */
    private String tags;
    private Context context;


    /**
     * The loading indicator is shown in onStart and hidden in both onSuccess and onException, so a
     * finished request never leaves it on screen.
     */
    private RequestListener videoCallback = new RequestListener<TagVideoResult>() {

        @Override
        public void onStart() {
            showLoading(getString(R.string.loading), false);
        }

        @Override
        public void onUpdate() {
        }

        @Override
        public void onSuccess(TagVideoResult video, YoutubeTokenHolder info) {
            hideLoading();
            // A null result means no video was found; the thumbnail, title and chips from an
            // earlier search stay on screen because showVideo is not called.
            if (video != null) {
                showVideo(video);
            } else
                Toast.makeText(context, getString(R.string.no_result), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onException(Exception e) {
            hideLoading();
            // An error response with code 403 opens the quota dialog; any other error shows the
            // error toast.
            if (e != null && e instanceof GoogleJsonResponseException) {
                GoogleJsonResponseException errors = (GoogleJsonResponseException) e;
                if (errors.getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                    Utils.showDialogQuotaLimit(OneVideoTagActivity.this);
                    return;
                }

            }
            Toast.makeText(context, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    };

    private void showVideo(TagVideoResult video) {
        video_thumb.setVisibility(View.VISIBLE);
        tag_label.setVisibility(View.VISIBLE);
        video_title.setVisibility(View.VISIBLE);
        // If the thumbnail fails to load, the error_image drawable is shown in its place.
        Picasso
                .with(context)
                .load(video.getThumbURL())
                .error(R.drawable.error_image)
                .into(video_thumb);
        video_title.setText(video.getTitle());
        showTags(video.getTags());
    }

    private void searchVideo(String stringVideoURL) {
        String videoID = extractVideoId(stringVideoURL);
        Log.d("mira","videoId "+videoID);
        // An empty ID, such as from input that starts with a character outside letters, digits, '_' and
        // '-', gets the toast instead of an API call.
        if (videoID != null && videoID.length() > 0) {
            YoutubeApiController.getVideoByURL(videoID, videoCallback);
        } else

            Toast.makeText(context, "Wrong URL. Please try agains.", Toast.LENGTH_LONG).show();

    }

    /**
     * Clears the chips and the tags string of an earlier search first, so a video without tags
     * shows none.
     */
    private void showTags(List<String> results) {
        if (flowLayout != null)
            flowLayout.removeAllViews();
        tags = null;
        if (results == null || results.size() == 0) {
            Toast.makeText(this, "Video has no tag", Toast.LENGTH_SHORT).show();
            return;
        }
        // Density-independent sizes become pixels by multiplying with the density, and the cast
        // truncates: at density 1.5, 10 gives 15 px and 5 gives 7 px.
        int marginInPx = (int) (10 * getResources().getDisplayMetrics().density);
        int paddingInPx = (int) (5 * getResources().getDisplayMetrics().density);
        int horizontalPaddingInPx = (int) (10 * getResources().getDisplayMetrics().density);
        StringBuilder sb = new StringBuilder();
        // Each tag becomes its own TextView chip, added to flowLayout in list order.
        for (int i = 0; i < results.size(); i++) {
            String s = results.get(i);
            TextView textView = new TextView(this);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams
                    (FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, marginInPx, marginInPx, 0);
            textView.setPadding(horizontalPaddingInPx, paddingInPx, horizontalPaddingInPx, paddingInPx);
            textView.setBackgroundColor(Color.BLUE);
            textView.setTextColor(Color.WHITE);
            textView.setText(s);
            textView.setLayoutParams(lp);
            textView.setBackgroundResource(R.drawable.tag_shape);
            flowLayout.addView(textView);
            // Only the last tag gets no trailing separator, so ["a", "b", "c"] builds "a, b, c".
            if (i == results.size() - 1 || results.size() == 1) {
                sb.append(s);
            } else {
                sb.append(s).append(", ");
            }
            // This is reassigned on every pass, so tags holds the full joined string once the loop
            // ends.
            tags = sb.toString();
        }

    }


    private String stripYoutubePrefix(String text) {
        Pattern pattern = Pattern.compile("^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return text.replace(matcher.group(), "");
        }
        return text;
    }

    public void copyTags() {
        if (tags != null && tags.length() != 0) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is plain text under the label VIDEO_TAGS and holds the joined string, such
            // as "a, b, c".
            ClipData clip = ClipData.newPlainText("VIDEO_TAGS", tags);
            MyLog.d(TAG,"Video tags: "+tags);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.tag_copied), Toast.LENGTH_SHORT).show();
        }
    }

    public String extractVideoId(String text) {
        text = stripYoutubePrefix(text);
        for (String pattern : urlPatterns) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(text);
            if (matcher.find()) {
                // For "xyz?t=3", left from "youtu.be/xyz?t=3", the first three patterns fail and
                // the last returns the leading run "xyz".
                return matcher.group(1);
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before finishing, so the calling screen gets OK whether or not a search
        // ran. The toolbar's up arrow also comes here.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_video_tag);
        this.context = this;
        // Binding must follow setContentView, because the bound fields are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        btnSearch.setOnClickListener(searchClickListener);
        fabCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyTags();
            }
        });
        edInput.requestFocus();
        // Only the search action is consumed; returning false for other actions leaves them to the
        // default handling.
        edInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchClicked();
                    return true;
                }

                return false;
            }
        });

        // The banner ad request is built with no extra options.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder()
                .build());

    }
}
