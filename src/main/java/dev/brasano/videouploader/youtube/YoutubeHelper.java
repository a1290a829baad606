/*
 * Wraps one YouTube Data API client in a process-wide instance and runs each request as an
 * AsyncTask. The public methods only build a task and start it. The background step calls the API,
 * and the result or IOException goes back to a listener on the main thread. Every task shares the
 * one client built from the credential of the first getInstance call. The lookup, search and
 * channel tasks hold their listener weakly and skip callbacks once it is gone. The upload task
 * also posts a system notification and passes upload states to its listener as progress values.
 */
package dev.brasano.videouploader.youtube;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import dev.brasano.videouploader.R;
import dev.brasano.videouploader.model.ChannelResult;
import dev.brasano.videouploader.model.TagVideoResult;
import dev.brasano.videouploader.model.VideoUploadInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class YoutubeHelper {
    /**
     * MIME type given to the upload's media content; the wildcard subtype leaves the concrete
     * video format unstated.
     */
    private static final String VIDEO_FILE_FORMAT = "video/*";
    private final String TAG = YoutubeHelper.class.getSimpleName();
    /**
     * Upper bound on results for one search page, so the follow-up videos lookup asks for at most
     * 20 ids in a single call.
     */
    private static final Long MAX_RESULT_PER_SEARCH = 20L;
    private final YouTube youtube;
    /**
     * Transport and JSON factory are only used once, to build the client in the constructor.
     */
    private HttpTransport transport = AndroidHttp.newCompatibleTransport();
    private JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    private static YoutubeHelper mInstance;


    /**
     * Synchronized so that concurrent first calls build only one instance. Only the call that
     * creates the instance uses its credential; credentials passed to later calls are ignored.
     */
    public static synchronized YoutubeHelper getInstance(GoogleAccountCredential credential) {
        if (mInstance == null) {
            mInstance = new YoutubeHelper(credential);
        }
        return mInstance;
    }

    private YoutubeHelper(GoogleAccountCredential credential) {
        // The API root is a setting (a system property) so a run can point it at another server.
        youtube = new YouTube.Builder(transport, jsonFactory, credential)
                .setRootUrl(System.getProperty("videouploader.youtube.root", YouTube.DEFAULT_ROOT_URL))
                .setApplicationName("SubExchange")
                .build();
    }


    /**
     * The string is passed unchanged as the id filter of a videos.list call. The listener receives
     * a TagVideoResult or null.
     */
    public void getVideoByURL(String videoId, RequestListener requestListener) {
        new GetVideoByURLTask(videoId, requestListener).execute();
    }

    public void uploadVideo(Context context, String token, VideoUploadInfo videoUploadInfo, UploadVideoListener uploadVideoListener) {
        // executeOnExecutor on the thread pool lets uploads run in parallel. The other tasks use
        // execute(), which runs them one after another on AsyncTask's serial executor.
        new UploadVideoTask(context, token, videoUploadInfo, uploadVideoListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void getChannelDetail(String token, RequestListener requestListener) {
        // The token is set as the OAuth token of the channels request.
        new GetChannelDetailTask(token, requestListener).execute();
    }

    public void searchVideos(String regionCode, String query, RequestListener requestListener) {
        new SearchVideosTask(regionCode, query, requestListener).execute();
    }


    /**
     * Fetches the snippet of one video. onSuccess gets null when the id is empty or no item comes
     * back; onException is called only for an IOException.
     */
    private class GetVideoByURLTask extends AsyncTask<Void, Void, TagVideoResult> {
        Exception mLastError;
        WeakReference<RequestListener<TagVideoResult>> weakReference;
        String videoId;

        GetVideoByURLTask(String videoId, RequestListener<TagVideoResult> requestListener) {
            this.weakReference = new WeakReference<>(requestListener);
            this.videoId = videoId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The listener is held weakly, so if it has been collected the task runs without
            // callbacks.
            RequestListener<TagVideoResult> requestListener = weakReference.get();
            if (requestListener == null) {
                return;
            }
            requestListener.onStart();
        }

        @Override
        protected TagVideoResult doInBackground(Void... voids) {
            try {
                // A null or empty id skips the network call. mLastError stays null, so
                // onPostExecute reports onSuccess with a null result.
                if (TextUtils.isEmpty(videoId)) {
                    return null;
                }

                YouTube.Videos.List videoList = youtube.videos().list("snippet");
                videoList.setId(videoId);
                VideoListResponse response = videoList.execute();
                if (response != null) {
                    List<Video> videos = response.getItems();
                    if (videos != null && videos.size() > 0) {
                        // Only the first returned item is wrapped.
                        Video video = videos.get(0);
                        return new TagVideoResult(video);

                    }

                }

            } catch (IOException ex) {
                ex.printStackTrace();
                // Recorded for onPostExecute, which runs on the main thread after this method
                // returns null.
                mLastError = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(TagVideoResult tagVideoResult) {
            super.onPostExecute(tagVideoResult);

            RequestListener<TagVideoResult> requestListener = weakReference.get();
            if(requestListener == null) {
                return;
            }
            if(mLastError != null) {
                requestListener.onException(mLastError);
            }
            else {
                // The second argument is the page-token holder; a single-video lookup has no
                // pages, so it is null.
                requestListener.onSuccess(tagVideoResult, null);
            }

        }


    }

    /**
     * The Double progress value carries either an upload fraction or one of the marker values
     * below, and onProgressUpdate tells them apart by exact equality.
     */
    private class UploadVideoTask extends AsyncTask<Void, Double, Void> {
        private Exception mLastError;
        private final WeakReference<UploadVideoListener> weakReference;
        // Marker values published as progress; real upload progress is a fraction in [0, 1]
        private final double initiation_started = 1;
        private final double initiation_complete = 2;
        private final double media_complete = 3;
        private final double not_started = 4;
        private final double upload_error = 5;
        /**
         * The manager and builder are created in onPreExecute and reused by every later update, so
         * each notify call replaces this upload's one notification.
         */
        private NotificationManager mNotificationManager;
        private Notification.Builder builder;
        private int notifyId;

        VideoUploadInfo videoUploadInfo;
        /**
         * A strong reference kept beside the weak one; onProgressUpdate and onPostExecute call
         * through this field.
         */
        UploadVideoListener listener;
        Context context;
        String accessToken;

        public UploadVideoTask(Context context, String token, VideoUploadInfo videoUploadInfo, UploadVideoListener uploadVideoListener) {
            this.weakReference = new WeakReference<>(uploadVideoListener);
            this.accessToken = token;
            this.videoUploadInfo = videoUploadInfo;
            this.listener = uploadVideoListener;
            this.context = context;
            // Casting the clock value to int keeps its low 32 bits, which become this upload's
            // notification id.
            notifyId = (int) System.currentTimeMillis();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UploadVideoListener listener = weakReference.get();
            if (listener == null) {
                return;
            }
            listener.onUploadStart();

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Starts as an indeterminate bar. Later updates only change the text, and the bar
            // stays indeterminate until onPostExecute sets it to 100 of 100.
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setProgress(100, 0, true)
                    .setContentTitle(videoUploadInfo.getTitle())
                    .setContentText("Initizition");
            mNotificationManager.notify(notifyId, builder.build());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Builds the metadata (privacy status, title, description, tags and category) from
                // the upload info.
                Video videoObjectDefiningMetadata = new Video();
                VideoStatus status = new VideoStatus();
                status.setPrivacyStatus(videoUploadInfo.getPrivacyMode());
                videoObjectDefiningMetadata.setStatus(status);

                VideoSnippet snippet = new VideoSnippet();
                snippet.setTitle(videoUploadInfo.getTitle());
                snippet.setDescription(videoUploadInfo.getDescription());
                snippet.setTags(videoUploadInfo.getTagList());
                snippet.setCategoryId(videoUploadInfo.getCategory());
                videoObjectDefiningMetadata.setSnippet(snippet);

                File file = new File(videoUploadInfo.getFilePath());
                Log.d("trace", "file : " + file.length() + "   " + file.getName());
                InputStreamContent mediaContent =
                        new InputStreamContent(VIDEO_FILE_FORMAT,
                                new BufferedInputStream(new FileInputStream(file)));
                // The explicit length lets the uploader report a progress fraction, since
                // getProgress needs a known content length. setCloseInputStream makes the uploader
                // close the file stream once it is sent.
                mediaContent.setLength(file.length());
                mediaContent.setCloseInputStream(true);

                // The part string decides which parts the returned Video carries.
                YouTube.Videos.Insert videoInsert = youtube.videos()
                        .insert("snippet,statistics,status",
                                videoObjectDefiningMetadata,
                                mediaContent);

                // The access token goes out as a request parameter in addition to the client's
                // credential.
                videoInsert.setOauthToken(accessToken);
                MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
                // The listener runs on the upload thread. Each publishProgress call hands a state
                // to onProgressUpdate on the main thread. MEDIA_IN_PROGRESS publishes the real
                // fraction, for example 0.4, and the other states publish their marker constants.
                uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        switch (uploader.getUploadState()) {
                            case INITIATION_STARTED:
                                Log.d("trace", "INITIATION_STARTED");
                                publishProgress(initiation_started);
                                break;
                            case INITIATION_COMPLETE:
                                Log.d("trace", "INITIATION_COMPLETE");
                                publishProgress(initiation_complete);
                                break;
                            case MEDIA_IN_PROGRESS:
                                Log.d("trace", "MEDIA_IN_PROGRESS" + uploader.getProgress());
                                publishProgress(uploader.getProgress());
                                System.out.println("Upload percentage: " + uploader.getProgress());
                                break;
                            case MEDIA_COMPLETE:
                                publishProgress(media_complete);
                                Log.d("trace", "MEDIA_COMPLETE");
                                break;
                            case NOT_STARTED:
                                publishProgress(not_started);
                                Log.d("trace", "NOT_STARTED");
                                break;
                        }
                    }
                });
                // Blocks until the whole upload is done. The returned video's id is only logged
                // and is not passed to the listener.
                Video returnedVideo = videoInsert.execute();
                Log.d("trace", "ReturnVideo : " + returnedVideo.getId());

            } catch (FileNotFoundException ex) {
                mLastError = ex;
                // Shows "Error" and calls onError right away; onPostExecute later also calls
                // onException with the same exception.
                publishProgress(upload_error);
                ex.printStackTrace();
                Log.d("trace", "FileNotFoundException");
            } catch (IOException ex) {

                mLastError = ex;
                publishProgress(upload_error);
                Log.d("trace", "IOException");
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            // Exact comparison works because each marker is published as the same constant it is
            // compared with.
            if(values[0] == initiation_started) {
                builder.setContentText("Initiation Started");
                mNotificationManager.notify(notifyId, builder.build());
                listener.initiation_started();
            }
            else if(values[0] == initiation_complete) {
                listener.initiation_complete();
                builder.setContentText("Initiation Completed");
                mNotificationManager.notify(notifyId, builder.build());
            } else if(values[0] == media_complete) {
                builder.setContentText("100 %");
                mNotificationManager.notify(notifyId, builder.build());
                listener.media_complete();
            } else if(values[0] == not_started) {
                builder.setContentText("Cannot Upload");
                mNotificationManager.notify(notifyId, builder.build());
                listener.not_started();
            } else if(values[0] == upload_error) {
                builder.setContentText("Error");
                mNotificationManager.notify(notifyId, builder.build());
                listener.onError();
            } else {
                listener.media_in_progress((int) (values[0] * 100));
                builder.setContentText((int) (values[0] * 100) + " %");
                mNotificationManager.notify(notifyId, builder.build());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // After an error the notification keeps its "Error" text.
            if (mLastError == null) {
                builder.setContentText("Upload Success");
                builder.setProgress(100,100,false);
                mNotificationManager.notify(notifyId, builder.build());
            }
            // onFinish and onException are mutually exclusive and are decided only by whether an
            // exception was recorded.
            if (listener != null) {
                if (mLastError != null) {
                    listener.onException(mLastError);
                } else {
                    listener.onFinish();
                }
            }
        }
    }

    /**
     * Searches the videos of one region, then fetches their snippets so the tags come along. The
     * listener gets the videos with the search page tokens, or onException for an IOException.
     */
    private class SearchVideosTask extends AsyncTask<Void, Void, List<TagVideoResult>> {
        Exception mLastError;
        WeakReference<RequestListener<List<TagVideoResult>>> weakReference;
        String regionCode;
        String query;
        /**
         * Set in the background once the search responds and read in onPostExecute. It is still
         * null if the search call itself threw.
         */
        YoutubeTokenHolder tokenHolder;

        SearchVideosTask(String regionCode, String query, RequestListener<List<TagVideoResult>> requestListener) {
            this.weakReference = new WeakReference<>(requestListener);
            this.regionCode = regionCode;
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RequestListener<List<TagVideoResult>> requestListener = weakReference.get();
            if (requestListener == null) {
                return;
            }
            requestListener.onStart();
        }

        @Override
        protected List<TagVideoResult> doInBackground(Void... voids) {
            List<TagVideoResult> results = new ArrayList<>();
            try {
                YouTube.Search.List search = youtube.search().list("snippet");
                search.setType("video");
                search.setRegionCode(regionCode);
                search.setQ(query);
                search.setMaxResults(MAX_RESULT_PER_SEARCH);
                SearchListResponse searchResponse = search.execute();
                // The tokens come from the search response only; the later videos call does not
                // change them.
                tokenHolder = new YoutubeTokenHolder(searchResponse.getPrevPageToken(), searchResponse.getNextPageToken());

                List<String> ids = new ArrayList<>();
                for (SearchResult item : searchResponse.getItems()) {
                    ids.add(item.getId().getVideoId());
                }
                // An empty search skips the second call and reports onSuccess with an empty list.
                if (ids.isEmpty()) {
                    return results;
                }
                // Search results carry no tags, so the videos are fetched by id in one call.
                YouTube.Videos.List videoList = youtube.videos().list("snippet");
                // The ids are joined with commas into one request, and the results follow the
                // order of that response's items.
                videoList.setId(TextUtils.join(",", ids));
                List<Video> videos = videoList.execute().getItems();
                if (videos != null) {
                    for (Video video : videos) {
                        results.add(new TagVideoResult(video));
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                mLastError = ex;
            }
            // On an IOException the list is returned as filled so far, but onPostExecute reports
            // only the exception.
            return results;
        }

        @Override
        protected void onPostExecute(List<TagVideoResult> results) {
            super.onPostExecute(results);
            RequestListener<List<TagVideoResult>> requestListener = weakReference.get();
            if (requestListener == null) {
                return;
            }
            if (mLastError != null) {
                requestListener.onException(mLastError);
            } else {
                // The token holder lets the caller ask for the neighbouring search page.
                requestListener.onSuccess(results, tokenHolder);
            }
        }
    }

    /**
     * Task get owner channel info
     */
    private class GetChannelDetailTask extends AsyncTask<Void, Void, ChannelResult> {
        /**
         * A raw RequestListener, so the ChannelResult reaches onSuccess unchecked.
         */
        WeakReference<RequestListener> weakReference;
        private Exception mLastError = null;
        String token;

        GetChannelDetailTask(String token, RequestListener requestListener) {
            this.weakReference = new WeakReference<>(requestListener);
            this.token = token;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RequestListener requestListener = weakReference.get();
            if (requestListener == null) {
                return;
            }
            requestListener.onStart();
        }

        @Override
        protected ChannelResult doInBackground(Void... voids) {
            try {
                YouTube.Channels.List channelList = youtube.channels().list("snippet,statistics,status");
                // Limits the list to the channel of the account that the token authorizes.
                channelList.setMine(true);
                channelList.setOauthToken(token);
                ChannelListResponse response = channelList.execute();
                Log.d("trace", "ChannelListResponse : " + response);
                if (response != null) {
                    if (response.getItems() != null && !response.getItems().isEmpty()) {
                        Channel channel = response.getItems().get(0);
                        if (channel != null) {
                            return new ChannelResult(channel);
                        }
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                mLastError = ex;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns, so the error reaches the listener through onCancelled.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            RequestListener requestListener = weakReference.get();
            if (requestListener == null) {
                Log.d("trace", "onCancel>> requestListener NULL");
                return;
            }
            if (mLastError != null) {
                requestListener.onException(mLastError);
            }
        }

        @Override
        protected void onPostExecute(ChannelResult channelResult) {
            super.onPostExecute(channelResult);
            RequestListener requestListener = weakReference.get();
            if (requestListener == null) {
                Log.d("trace", "requestListener null onPostExecute");
                return;
            }
            // Called with null when the response has no channel, because doInBackground then
            // returns null without an error.
            requestListener.onSuccess(channelResult, null);
        }
    }
}
