/*
 * Static forwarders that fetch the helper through getInstance with the application's current
 * credential on every call and pass the arguments on unchanged, so a screen needs no helper
 * reference of its own.
 */
package dev.brasano.videouploader.youtube;

import android.content.Context;

import dev.brasano.videouploader.Application;
import dev.brasano.videouploader.model.VideoUploadInfo;

/**
 * The screens' entry to the YouTube API: each call goes to the helper built with the app's
 * credential.
 */
public class YoutubeApiController {

    public static void getVideoByURL(String videoId, RequestListener requestListener) {
        YoutubeHelper.getInstance(Application.getCredential()).getVideoByURL(videoId, requestListener);
    }

    /**
     * The token and context go to the helper untouched; the upload's progress and outcome reach
     * the screen through the given listener.
     */
    public static void uploadVideo(Context context, String token, VideoUploadInfo videoUploadInfo, UploadVideoListener uploadVideoListener) {
        YoutubeHelper.getInstance(Application.getCredential()).uploadVideo(context, token, videoUploadInfo, uploadVideoListener);
    }

    public static void getChannelDetail(String token, RequestListener requestListener) {
        YoutubeHelper.getInstance(Application.getCredential()).getChannelDetail(token, requestListener);
    }

    public static void searchVideos(String regionCode, String query, RequestListener requestListener) {
        YoutubeHelper.getInstance(Application.getCredential()).searchVideos(regionCode, query, requestListener);
    }
}
