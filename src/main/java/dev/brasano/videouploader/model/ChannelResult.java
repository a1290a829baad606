/*
 * Builds a ChannelInfo from a YouTube Data API Channel. The constructor copies the title, id,
 * default and high thumbnail URLs and the long-upload status string into fields, and the getters
 * return them. Without a snippet every field stays null, and getLongUploadStatus then answers
 * false.
 */
package dev.brasano.videouploader.model;

import android.util.Log;

import com.google.api.services.youtube.model.Channel;

public class ChannelResult implements ChannelInfo {
    String name;
    private String longUploadStatus;
    String channelId;
    String thumbUrl;

    private String thumbHighURL;

    public ChannelResult(Channel channel) {
        if (channel.getSnippet() != null) {
            this.name = channel.getSnippet().getTitle();
            // Both thumbnail URLs are set only when the default and high thumbnails are both
            // present; if either is missing, both stay null.
            if (channel.getSnippet().getThumbnails() != null && channel.getSnippet().getThumbnails().getDefault() != null && channel.getSnippet().getThumbnails().getHigh() != null) {
                this.thumbUrl = channel.getSnippet().getThumbnails().getDefault().getUrl();
                this.thumbHighURL = channel.getSnippet().getThumbnails().getHigh().getUrl();
            }
            this.channelId = channel.getId();
            // Status is read separately from the thumbnails; without it the status string stays
            // null.
            if (channel.getStatus() != null) {
                this.longUploadStatus = channel.getStatus().getLongUploadsStatus();
            }
            Log.d("dung", "privacyStatus :" + channel.getAuditDetails());
        }
    }

    @Override
    public String getChannelId() {
        return this.channelId;
    }

    @Override
    public String getChannelName() {
        return this.name;
    }

    @Override
    public String getThumbUrl() {
        return this.thumbUrl;
    }

    /**
     * true if long uploads are allowed
     *
     */
    @Override
    public boolean getLongUploadStatus() {
        // Only the exact string "allowed" yields true; "disallowed", "eligible", null and any
        // other value all yield false.
        if ("allowed".equals(longUploadStatus)) {
            return true;
        } else if ("disallowed".equals(longUploadStatus)) {
            return false;
        } else if ("eligible".equals(longUploadStatus)) {
            return false;
        }
        return false;
    }

    @Override
    public String getThumbHighURL() {
        return this.thumbHighURL;
    }
}
