/*
 * Copies a YouTube Data API Video's title, high-resolution thumbnail URL and tags into a
 * Serializable TagVideoInfo. The fields are filled once in the constructor, and the getters hand
 * them back; getTags returns the stored list itself.
 */
package dev.brasano.videouploader.model;

import com.google.api.services.youtube.model.Video;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagVideoResult implements TagVideoInfo, Serializable {
    String title;
    String thumbURL;
    ArrayList<String> tags;

    public TagVideoResult(Video video) {
        // Without a snippet, the title, thumbnail and tags all stay null.
        if (video.getSnippet() != null) {
            this.title = video.getSnippet().getTitle();
            if (video.getSnippet().getThumbnails() != null
                    && video.getSnippet().getThumbnails().getHigh() != null) {
                this.thumbURL = video.getSnippet().getThumbnails().getHigh().getUrl();
            }
            // With a snippet, tags is never null: a video without tags gives an empty list.
            this.tags = new ArrayList<>();
            List<String> ytTags = video.getSnippet().getTags();
            if (ytTags != null && ytTags.size() > 0) {
                for (int i = 0; i < ytTags.size(); i++) {
                    this.tags.add(ytTags.get(i));
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getThumbURL() {
        return this.thumbURL;
    }

    @Override
    public ArrayList<String> getTags() {
        return this.tags;
    }
}
