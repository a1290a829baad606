/*
 * Feeds a RecyclerView from a private list of tag results: setItems swaps the whole list and
 * redraws, and each bound row reads its title and tag list from the result at that position.
 */
package dev.brasano.videouploader.tags;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.TagVideoResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per video: its title and its tags joined as "a, b, c".
 */
public class TagRankingAdapter extends RecyclerView.Adapter<TagRankingAdapter.ViewHolder> {
    private final LayoutInflater inflater;
    /**
     * Owned by the adapter; setItems copies the caller's elements in, so later changes to the
     * caller's list don't reach the rows until setItems runs again.
     */
    private final List<TagVideoResult> items = new ArrayList<>();

    public TagRankingAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<TagVideoResult> videos) {
        items.clear();
        items.addAll(videos);
        // Every row is rebound, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_tag_ranking, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TagVideoResult video = items.get(position);
        holder.tvTitle.setText(video.getTitle());
        // An empty tag list gives an empty line.
        holder.tvTags.setText(TextUtils.join(", ", video.getTags()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvTags;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvTags = itemView.findViewById(R.id.tvTags);
        }
    }
}
