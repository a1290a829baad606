package dev.brasano.videouploader.model;

/**
 * Read-only view of one channel: its id, name, thumbnail URLs and whether long uploads are
 * allowed.
 */
public interface ChannelInfo {
    /**
     * getChannelId
     */
    String getChannelId();

    /**
     * getChannelName
     */
    String getChannelName();

    /**
     * getThumbURL
     */
    String getThumbUrl();

    /**
     * getLongUploadStatus: true if long uploads are allowed
     */
    boolean getLongUploadStatus();

    /**
     * getThumbURL of the high resolution thumbnail
     */
    String getThumbHighURL();
}
