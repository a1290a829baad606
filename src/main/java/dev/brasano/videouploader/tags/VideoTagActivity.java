/*
 * Video-tag screen. The user enters a YouTube link or a bare video id, and extractVideoIdFromUrl
 * strips the host prefix and tries a list of patterns to find the id. searchTags passes that id to
 * YoutubeApiController with mRequestListener. The listener shows a loading indicator on start and
 * hides it on success or exception; on success, populateData shows the thumbnail, title and tags.
 * setupTags draws one chip per tag in the FlowLayout and stores a comma-joined copy in copyAllTags
 * for the floating copy button.
 */
package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class VideoTagActivity extends BaseActivity {

    @BindView(R.id.video_title)
    TextView video_title;

    final String youTubeUrlRegEx = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
    /**
     * Patterns are tried in order and the first match wins: in "watch?v=abc&t=5" the first pattern
     * finds abc, "embed/abc" is matched by the third, and a bare "abc" by the last. The last
     * pattern matches any input, possibly with zero characters, giving an empty id.
     */
    final String[] videoIdRegex = {"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9_\\-]*)"};

    public String extractVideoIdFromUrl(String url) {
        String youTubeLinkWithoutProtocolAndDomain = youTubeLinkWithoutProtocolAndDomain(url);

        for (String regex : videoIdRegex) {
            Pattern compiledPattern = Pattern.compile(regex);
            Matcher matcher = compiledPattern.matcher(youTubeLinkWithoutProtocolAndDomain);

            // find() searches anywhere in the remainder, so "?v=" counts even after other path
            // segments.
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    private String youTubeLinkWithoutProtocolAndDomain(String url) {
        Pattern compiledPattern = Pattern.compile(youTubeUrlRegEx);
        Matcher matcher = compiledPattern.matcher(url);

        // Removes the matched prefix text; input without a YouTube prefix, such as a bare id, is
        // returned as given.
        if (matcher.find()) {
            return url.replace(matcher.group(), "");
        }
        return url;
    }

    @BindView(R.id.video_thumb)
    ImageView video_thumb;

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


    /**
     * Comma-joined tags of the displayed video; cleared at the start of every setupTags call.
     */
    private String copyAllTags;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tag);
        mContext = this;
        ButterKnife.bind(this);

        // The button calls searchTags directly, skipping the empty-input and connection checks
        // that the keyboard search action goes through.
        btnSearch.setOnClickListener(mOnSearchListener);
        fabCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAllTags();
            }
        });

        edInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; other actions fall through to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    checkAndSearch();
                    return true;
                }
                return false;
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    private void checkAndSearch() {
        // Empty input stops here; whitespace-only text passes.
        if (edInput.getText().toString().isEmpty()) {
            return;
        }

        Utils.hideKeyboard(VideoTagActivity.this);

        // Without a connection, no request is made.
        if (!Utils.hasNetworkConnection(mContext)) {
            Toast.makeText(mContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        searchTags(edInput.getText().toString());
    }

    private View.OnClickListener mOnSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchTags(edInput.getText().toString());
        }
    };

    /**
     * Receives the outcome of getVideoByURL: onStart shows the indicator, and onException and
     * onSuccess both hide it before anything else.
     */
    private RequestListener mRequestListener = new RequestListener<TagVideoResult>() {
        @Override
        public void onStart() {
            showLoading(getString(R.string.loading), false);
        }

        @Override
        public void onUpdate() {
        }

        @Override
        public void onException(Exception e) {
            hideLoading();
            if (e != null && e instanceof GoogleJsonResponseException) {
                // A 403 from the API opens the quota-limit dialog. Other exceptions show the
                // error toast.
                if (((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_FORBIDDEN) {
                    Utils.showDialogQuotaLimit(VideoTagActivity.this);
                    return;
                }
            }
            Toast.makeText(mContext, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(TagVideoResult tagVideoResult, final YoutubeTokenHolder youtubeTokenHolder) {
            hideLoading();
            // A null result shows a long no-result toast instead of data.
            if (tagVideoResult != null) {
                populateData(tagVideoResult);
            } else {
                Toast.makeText(mContext, getString(R.string.no_result), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void populateData(TagVideoResult tagVideoResult) {
        // Thumbnail, title and tag label are revealed on the first result and stay visible
        // afterwards.
        video_thumb.setVisibility(View.VISIBLE);
        tag_label.setVisibility(View.VISIBLE);
        video_title.setVisibility(View.VISIBLE);
        // Picasso loads the high-resolution URL asynchronously and shows the error drawable if
        // loading fails.
        Picasso.with(mContext).load(tagVideoResult.getThumbURL()).error(R.drawable.error_image).into(video_thumb);
        video_title.setText(tagVideoResult.getTitle());
        // getTags is null when the video had no snippet; setupTags then shows the no-tag toast.
        setupTags(tagVideoResult.getTags());
    }

    private void searchTags(String metaUrl) {

        String mVideoId = extractVideoIdFromUrl(metaUrl);

        // An empty id, as when only the last pattern matched zero characters, is rejected with a
        // toast instead of a request.
        if (mVideoId != null && mVideoId.length() > 0) {
            // Asynchronous; results arrive through mRequestListener.
            YoutubeApiController.getVideoByURL(mVideoId, mRequestListener);
        } else {
            Toast.makeText(mContext, "Wrong URL. Please try agains.", Toast.LENGTH_LONG).show();
        }


    }

    public void copyAllTags() {
        // No-op until a video with tags has been shown.
        if (copyAllTags == null || copyAllTags.length() == 0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("VIDEO_TAGS", copyAllTags);
        MyLog.d(TAG, "Video tags: " + copyAllTags);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.tag_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the shown tags with one view per entry and rebuilds the copy string. Null or empty
     * input clears both and shows a toast.
     */
    private void setupTags(final List<String> videoTags) {
        // Clearing first means a tagless video never leaves tags from an earlier one on screen or
        // in the copy string.
        if (flowLayout != null)
            flowLayout.removeAllViews();
        copyAllTags = null;

        if (videoTags == null || videoTags.size() == 0) {
            Toast.makeText(this, "Video has no tag", Toast.LENGTH_SHORT).show();
            return;
        }

        // Values are in dp converted to pixels: at density 3.0, these come to 30, 15 and 30 px.
        int topMargin = (int) (10 * getResources().getDisplayMetrics().density);
        int padding = (int) (5 * getResources().getDisplayMetrics().density);
        int horizontalPadding = (int) (10 * getResources().getDisplayMetrics().density);
        StringBuilder tagStringBuilder = new StringBuilder();
        for (int i = 0; i < videoTags.size(); i++) {
            String tag = videoTags.get(i);
            TextView tv = new TextView(this);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, topMargin, topMargin, 0);
            tv.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            tv.setBackgroundColor(Color.BLUE);
            tv.setTextColor(Color.WHITE);
            tv.setText(tag);
            tv.setLayoutParams(layoutParams);
            tv.setBackgroundResource(R.drawable.tag_shape);
            flowLayout.addView(tv);

            // A separator follows every tag but the last: [a, b] gives "a, b".
            if (i != videoTags.size() - 1 && videoTags.size() != 1) {
                tagStringBuilder.append(tag).append(", ");
            } else {
                tagStringBuilder.append(tag);
            }
            // Rewritten on each pass; after the loop it holds the whole string.
            copyAllTags = tagStringBuilder.toString();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK to the caller whenever the user backs out, whether or not a search
        // ran.
        setResult(RESULT_OK);
        finish();
    }

}
