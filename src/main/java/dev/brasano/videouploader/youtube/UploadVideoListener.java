/*
 * Upload states arrive as separate methods rather than one status value; progress comes as a
 * percentage, which the receiver scales for its own display.
 */
package dev.brasano.videouploader.youtube;

/**
 * Callbacks of one video upload, all on the main thread, following the uploader's states.
 */
public interface UploadVideoListener {
    void onUploadStart();

    void onFinish();

    void onError();

    void initiation_started();

    void initiation_complete();

    /**
     * @param progress the uploaded part in percent, 0-100
     */
    void media_in_progress(int progress);

    void media_complete();

    void not_started();

    void onException(Exception e);
}
