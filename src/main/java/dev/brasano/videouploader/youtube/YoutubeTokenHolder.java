/*
 * Holds the previous-page and next-page tokens of one search response, returned as they were given
 * by prevPage and nextPage.
 */
package dev.brasano.videouploader.youtube;

public class YoutubeTokenHolder {
    private String prevPageToken;
    private String nextPageToken;

    public YoutubeTokenHolder(String prev, String next) {
        prevPageToken = prev;
        nextPageToken = next;
    }

    public String nextPage() {
        return nextPageToken;
    }

    public String prevPage() {
        return prevPageToken;
    }
}
