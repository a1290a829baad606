/*
 * Read-only access to a video's title, thumbnail URL and tag list.
 */
package dev.brasano.videouploader.model;

import java.util.ArrayList;

public interface TagVideoInfo {
    /**
     * getTitle
     */
    String getTitle();

    /**
     * getThumb
     */
    String getThumbURL();

    /**
     * getTags
     */
    ArrayList<String> getTags();
}
