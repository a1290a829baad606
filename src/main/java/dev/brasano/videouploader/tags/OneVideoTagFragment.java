/*
 * Displays a video result handed in as a fragment argument. newInstance stores the result as a
 * Serializable under "extra_video_info", onCreate reads it back into videoInfo, and onCreateView
 * inflates the layout and binds the views. The thumbnail, title and tag chips are filled only in
 * onActivityCreated, once the views exist. showTags also builds tagsText, which copyTags reads.
 */
package dev.brasano.videouploader.tags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import dev.brasano.videouploader.BaseFragment;
import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.TagVideoResult;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Shows one TagVideoResult passed in through arguments: thumbnail, name and tags as chips. It makes no
 * network call.
 */
public class OneVideoTagFragment extends BaseFragment {
    View rootView;
    TagVideoResult videoInfo;
    /**
     * Taken from the container in onCreateView; Picasso, the chips and copyTags all use it, so
     * they need the view to have been created first.
     */
    Context context;
    /**
     * Comma-joined tags built by showTags; it stays null when the video has no tags, and copyTags
     * then does nothing.
     */
    String tagsText;

    @BindView(R.id.ivThumb)
    ImageView ivThumb;
    @BindView(R.id.tvTitle)
    TextView tvTitle;

    @BindView(R.id.flowLayout)
    FlowLayout flowLayout;

    /**
     * Use this instead of the bare constructor, because onCreate reads the video only from the
     * arguments bundle under this same key.
     */
    public static OneVideoTagFragment newInstance(TagVideoResult info) {
        Bundle bundle = new Bundle();
        OneVideoTagFragment f = new OneVideoTagFragment();
        bundle.putSerializable("extra_video_info", info);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoInfo = (TagVideoResult) bundle.getSerializable("extra_video_info");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_one_video_tag, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void copyTags() {
        if (tagsText != null && tagsText.length() != 0) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("VIDEO_TAGS", tagsText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, getString(R.string.tag_copied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the bound views and context are already set. videoInfo
        // must be non-null here, because both methods read it without a check.
        showVideoInfo();
        showTags();
    }

    private void showVideoInfo() {
        // No error drawable is given here for a failed load, unlike in the activity.
        Picasso
                .with(context)
                .load(videoInfo.getThumbURL())
                .into(ivThumb);
        tvTitle.setText(videoInfo.getTitle());
    }

    private void showTags() {
        ArrayList<String> results = videoInfo.getTags();
        // An empty or missing tag list adds no chips, shows no message and leaves tagsText null.
        if (results == null || results.size() == 0) {
            return;
        }

        int marginInPx = (int) (10 * getResources().getDisplayMetrics().density);
        int paddingInPx = (int) (5 * getResources().getDisplayMetrics().density);
        int horizontalPaddingInPx = (int) (10 * getResources().getDisplayMetrics().density);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < results.size(); i++) {
            String s = results.get(i);
            TextView textView = new TextView(context);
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

            // Tags are joined with ", " except after the last one, so ["x", "y"] gives "x, y".
            if (i == results.size() - 1 || results.size() == 1) {
                sb.append(s);
            } else {
                sb.append(s).append(", ");
            }
            tagsText = sb.toString();
        }
    }
}
