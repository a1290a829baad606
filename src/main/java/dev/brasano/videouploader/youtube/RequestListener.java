/*
 * Typed by the result T, so every request shares one callback shape while the result type varies
 * per call.
 */
package dev.brasano.videouploader.youtube;

/**
 * Callbacks of one API request, all on the main thread: onStart before it runs, then either
 * onSuccess with the result and its page tokens or onException.
 */
public interface RequestListener<T> {
    void onStart();

    void onUpdate();

    void onException(Exception e);

    void onSuccess(T result, YoutubeTokenHolder youtubeTokenHolder);
}
