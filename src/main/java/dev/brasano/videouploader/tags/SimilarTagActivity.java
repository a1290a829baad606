package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dev.brasano.videouploader.BaseActivity;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.net.APIClient;
import dev.brasano.videouploader.net.ApiInterface;
import dev.brasano.videouploader.utils.MyLog;
import dev.brasano.videouploader.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimilarTagActivity extends BaseActivity {

    public static final String KEY_SEARCH = "key_search";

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

    /**
     * Comma-joined tags of the last non-empty result; null before any result.
     */
    private String copyAllTags;
    private Context mContext;

    /**
     * Matches a literal backslash, a 'u' and exactly four hex digits, capturing the digits; the
     * doubled backslashes are Java string escaping on top of regex escaping.
     */
    Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /**
     * Unicode escape to text
     */
    String decodeUnicodeEscape(String escaped) {
        // appendReplacement copies the text between matches unchanged and then the replacement, so
        // only escape sequences are altered.
        Matcher m = UNICODE.matcher(escaped);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            char c = (char) Integer.parseInt(m.group(1), 16);
            // The text is JSON still to be parsed, so a quote or backslash keeps its escape; the
            // replacement is quoted, so '$' and '\' are taken as they are.
            m.appendReplacement(result, Matcher.quoteReplacement(c == '"' || c == '\\' ? m.group() : String.valueOf(c)));
        }
        // appendTail adds whatever follows the last match; input without escapes comes back
        // unchanged.
        m.appendTail(result);
        return result.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_tag);
        // Binding must come before setupActionBar and the listener setup, which all use the bound
        // views.
        ButterKnife.bind(this);
        setupActionBar();

        mContext = this;

        fabCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyAllTags();
            }
        });

        edInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is consumed; other actions return false, so the view
                // handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    checkAndSearch();
                    return true;
                }
                return false;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAndSearch();
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void checkAndSearch() {
        // Empty input does nothing; whitespace-only text is still sent.
        if (edInput.getText().toString().isEmpty()) {
            return;
        }

        Utils.hideKeyboard(SimilarTagActivity.this);

        // Without a connection, no request is made and a toast explains why.
        if (!Utils.hasNetworkConnection(mContext)) {
            Toast.makeText(mContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        searchTags(edInput.getText().toString());
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.keyword_idea));
    }

    private void searchTags(String q) {
        // The loading indicator shown here is hidden first in both onResponse and onFailure.
        showLoading(getString(R.string.searching), false);

        ApiInterface apiService =
                APIClient.getClient().create(ApiInterface.class);

        Map<String, String> params = new HashMap<>();

        // Fixed parameters sit beside q, which is the raw input; Retrofit URL-encodes the map
        // values.
        params.put("client", "firefox");
        params.put("hl", "us");
        params.put("ds", "yt");
        params.put("q", q);

        Call<ResponseBody> call = apiService.searchSuggestion(params);
        // enqueue runs the call in the background; Retrofit on Android delivers the callback on
        // the main thread, so it may touch views.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideLoading();

                try {
                    // Retrofit gives a null body for a non-successful HTTP status, which is
                    // reported as an error.
                    ResponseBody body = response.body();
                    if (body == null) {
                        Toast.makeText(SimilarTagActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // string() reads the whole body once; escapes are decoded before parsing, so
                    // suggestions carry real characters.
                    String output = decodeUnicodeEscape(body.string());

                    // The suggestion list is the second element of the response array
                    JSONArray arr = new JSONArray(output);
                    JSONArray tags = (JSONArray) arr.get(1);

                    // For a response like ["cat",["cat toys","","cat food"]], the list becomes cat
                    // toys and cat food.
                    List<String> tagList = new ArrayList<>();

                    for (int i = 0; i < tags.length(); i++) {
                        // Empty strings are skipped; each element is cast to String.
                        if (!TextUtils.isEmpty((String) tags.get(i))) {
                            tagList.add((String) tags.get(i));
                        }
                    }

                    // An empty list makes setupTags show the no-result toast.
                    setupTags(tagList);

                } catch (IOException e) {
                    // An IOException from reading the body and a JSONException from parsing both
                    // end in the same error toast.
                    e.printStackTrace();
                    Toast.makeText(SimilarTagActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SimilarTagActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure or cancelled call, the indicator is hidden and the error
                // toast is shown.
                hideLoading();
                Toast.makeText(SimilarTagActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void setupTags(final List<String> videoTags) {
        // This returns before removeAllViews, so an empty result keeps the earlier chips and copy
        // string.
        if (videoTags == null || videoTags.size() == 0) {
            Toast.makeText(this, getString(R.string.no_result), Toast.LENGTH_SHORT).show();
            return;
        }
        flowLayout.removeAllViews();

        // Sizes are given in dp and converted to pixels: at density 2.0, topMargin is 20, padding
        // 10 and horizontalPadding 20 px.
        int topMargin = (int) (10 * getResources().getDisplayMetrics().density);
        int padding = (int) (5 * getResources().getDisplayMetrics().density);
        int horizontalPadding = (int) (10 * getResources().getDisplayMetrics().density);
        StringBuilder tagStringBuilder = new StringBuilder();
        for (int i = 0; i < videoTags.size(); i++) {
            String tag = videoTags.get(i);
            TextView tv = new TextView(this);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            // Top and right margins space the chips apart on both axes of the flow layout.
            layoutParams.setMargins(0, topMargin, topMargin, 0);
            tv.setPadding(horizontalPadding, padding, horizontalPadding, padding);
            tv.setBackgroundColor(Color.BLUE);
            tv.setTextColor(Color.WHITE);
            tv.setText(tag);
            tv.setLayoutParams(layoutParams);
            tv.setBackgroundResource(R.drawable.tag_shape);
            flowLayout.addView(tv);

            // Every tag but the last is followed by ", ": [a, b, c] gives "a, b, c", and a single
            // tag gives just that tag.
            if (i != videoTags.size() - 1 && videoTags.size() != 1) {
                tagStringBuilder.append(tag).append(", ");
            } else {
                tagStringBuilder.append(tag);
            }
            // This is updated on each pass, so after the loop it holds the full string.
            copyAllTags = tagStringBuilder.toString();
        }
    }


    public void copyAllTags() {
        // Nothing is copied before a search has produced tags.
        if (copyAllTags == null || copyAllTags.length() == 0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("VIDEO_TAGS", copyAllTags);
        MyLog.d(TAG, "Video tags: " + copyAllTags);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, getString(R.string.tag_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result.
        finish();
    }

}
