// Stands in for the two outside services the app talks to: the YouTube Data API v3 (videos.insert
// with the resumable upload protocol, videos.list, search.list, channels.list) and the keyword
// suggestion service (GET complete/search). One in-process HTTP server on 127.0.0.1 that keeps
// channels, tokens, videos and used quota in memory.
package dev.brasano.stubs;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ChannelStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Routes every request by path inside one lock on the server, so setup calls from tests and HTTP
 * handlers never interleave. Each API call charges its units to the caller's token through
 * authenticate. An upload is stored as a video only after a POST has opened a session and the PUT
 * chunks have reached the declared total. Search and suggestions then read the same video map.
 */
public final class YoutubeStubServer {

    /** One stored video, as uploaded or set up. */
    public static final class StoredVideo {
        public final String id;
        public final String account;
        public final String title;
        public final String description;
        public final List<String> tags;
        public final String categoryId;
        public final String privacy;
        public final long size;

        StoredVideo(String id, String account, String title, String description, List<String> tags,
                    String categoryId, String privacy, long size) {
            this.id = id;
            this.account = account;
            this.title = title;
            this.description = description;
            this.tags = tags == null ? new ArrayList<String>() : new ArrayList<>(tags);
            this.categoryId = categoryId;
            this.privacy = privacy;
            this.size = size;
        }
    }

    private static final class ChannelRec {
        String id;
        String title;
        String longUploadsStatus = "eligible";
        String country;
        String token;
    }

    private static final class Upload {
        String account;
        Video meta;
        long received;
    }

    private static final class ApiError extends Exception {
        final int code;
        final String domain;
        final String reason;

        ApiError(int code, String domain, String reason, String message) {
            super(message);
            this.code = code;
            this.domain = domain;
            this.reason = reason;
        }
    }

    /**
     * Quota is counted per access token and never resets here, unless setDailyQuota or reset is
     * called; the real API charges units per Google Cloud project and resets them daily at
     * midnight Pacific time.
     */
    private static final int DEFAULT_QUOTA = 10000;
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|\\d+-(\\d+))/(\\d+)");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static YoutubeStubServer instance;

    @SuppressWarnings("deprecation") // the app and its client library use JacksonFactory too
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Random random = new Random();
    private final String root;
    private final Map<String, ChannelRec> channels = new HashMap<>();      // account -> channel
    private final Map<String, String> tokens = new HashMap<>();            // token -> account
    private final Map<String, Integer> usedQuota = new HashMap<>();        // token -> units
    private final Map<String, StoredVideo> videos = new LinkedHashMap<>(); // id -> video, upload order
    private final Map<String, Upload> uploads = new HashMap<>();           // upload_id -> upload
    private int dailyQuota = DEFAULT_QUOTA;

    private YoutubeStubServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "youtube-stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the one server of this JVM (once) and points the app's two settings at it. */
    public static synchronized YoutubeStubServer start() {
        if (instance == null) {
            try {
                instance = new YoutubeStubServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the YouTube stub server", e);
            }
        }
        System.setProperty("videouploader.youtube.root", instance.root);
        System.setProperty("videouploader.suggest.url", instance.root + "complete/");
        return instance;
    }

    // ---------------------------------------------------------------- setup and checks

    /** longUploadsStatus: "allowed", "disallowed" or "eligible"; country: a region code or null. */
    public synchronized void addChannel(String account, String title, String longUploadsStatus, String country) {
        ChannelRec c = channelOf(account);
        c.title = title;
        c.longUploadsStatus = longUploadsStatus;
        c.country = country;
    }

    /** The access token of the account, made (with a default channel) on first use. */
    public synchronized String tokenFor(String account) {
        ChannelRec c = channelOf(account);
        if (c.token == null) {
            c.token = "ya29.stub-" + randomId(24);
            tokens.put(c.token, account);
        }
        return c.token;
    }

    /** Stores a video as if the account had uploaded it (size 0); returns its id. */
    public synchronized String addVideo(String account, String title, String description, List<String> tags,
                                        String categoryId, String privacy) {
        return store(account, title, description, tags, categoryId, privacy, 0).id;
    }

    public synchronized void setDailyQuota(int units) {
        dailyQuota = units;
    }

    public synchronized void reset() {
        channels.clear();
        tokens.clear();
        usedQuota.clear();
        videos.clear();
        uploads.clear();
        dailyQuota = DEFAULT_QUOTA;
    }

    public synchronized List<StoredVideo> videos() {
        return new ArrayList<>(videos.values());
    }

    private ChannelRec channelOf(String account) {
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("the account name must not be empty");
        }
        ChannelRec c = channels.get(account);
        if (c == null) {
            c = new ChannelRec();
            c.id = "UC" + randomId(22);
            c.title = account;
            channels.put(account, c);
        }
        return c;
    }

    private StoredVideo store(String account, String title, String description, List<String> tags,
                              String categoryId, String privacy, long size) {
        StoredVideo v = new StoredVideo(randomId(11), account, title, description, tags, categoryId, privacy, size);
        videos.put(v.id, v);
        return v;
    }

    private String randomId(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) { // the client gzips its JSON
            in = new GZIPInputStream(in);
        }
        byte[] body = readAll(in);
        String path = ex.getRequestURI().getRawPath().substring(1);
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        int code = 200;
        String type = "application/json; charset=UTF-8";
        String reply;
        synchronized (this) {
            try {
                if (path.equals("complete/search")) {
                    type = "text/javascript; charset=UTF-8";
                    reply = suggest(q.get("q") == null ? "" : q.get("q"));
                } else if (path.equals("upload/youtube/v3/videos") && method.equals("POST")) {
                    reply = startUpload(ex, q, body);
                } else if (path.equals("upload/youtube/v3/videos") && method.equals("PUT")) {
                    reply = uploadChunk(ex, q.get("upload_id"), body);
                    code = reply.isEmpty() ? 308 : 200;
                } else if (path.equals("youtube/v3/videos")) {
                    reply = listVideos(ex, q);
                } else if (path.equals("youtube/v3/search")) {
                    reply = search(ex, q);
                } else if (path.equals("youtube/v3/channels")) {
                    reply = listChannels(ex, q);
                } else {
                    throw new ApiError(404, "global", "notFound", "Not Found: " + method + " /" + path);
                }
            } catch (ApiError e) {
                code = e.code;
                reply = error(e);
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** The account of the request's token: the oauth_token parameter or the Bearer header. */
    private String authenticate(HttpExchange ex, Map<String, String> q, int units) throws ApiError {
        String token = q.get("oauth_token");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null && auth != null && auth.startsWith("Bearer ")) {
            token = auth.substring(7).trim();
        }
        if (token == null || !tokens.containsKey(token)) {
            throw new ApiError(401, "global", "authError", "Request had invalid authentication credentials.");
        }
        int used = usedQuota.containsKey(token) ? usedQuota.get(token) : 0;
        if (used + units > dailyQuota) {
            throw new ApiError(403, "youtube.quota", "quotaExceeded",
                    "The request cannot be completed because you have exceeded your quota.");
        }
        usedQuota.put(token, used + units);
        return tokens.get(token);
    }

    // ---------------------------------------------------------------- videos.insert (resumable)

    private String startUpload(HttpExchange ex, Map<String, String> q, byte[] body) throws ApiError, IOException {
        Upload upload = new Upload();
        upload.account = authenticate(ex, q, 1600);
        upload.meta = json.fromString(new String(body, StandardCharsets.UTF_8), Video.class);
        String uploadId = randomId(32);
        uploads.put(uploadId, upload);
        ex.getResponseHeaders().set("Location", root + "upload/youtube/v3/videos?uploadType=resumable&upload_id=" + uploadId);
        return "";
    }

    /** Takes the next chunk ("bytes a-b/total", or "bytes * /total" to ask); "" while more is due. */
    private String uploadChunk(HttpExchange ex, String uploadId, byte[] body) throws ApiError, IOException {
        Upload upload = uploads.get(uploadId);
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (upload == null || !range.matches()) {
            throw new ApiError(400, "global", "badContent", "Unknown upload or invalid Content-Range");
        }
        if (range.group(1) != null) {
            // The end of Content-Range is taken as the count of bytes received, and the body is
            // never counted, so the stored size is the claimed total; the real upload endpoint
            // tracks the bytes it actually got.
            upload.received = Long.parseLong(range.group(1)) + 1;
        }
        if (upload.received < Long.parseLong(range.group(2))) {
            if (upload.received > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            }
            return "";
        }
        uploads.remove(uploadId);
        VideoSnippet sn = upload.meta.getSnippet() == null ? new VideoSnippet() : upload.meta.getSnippet();
        String privacy = upload.meta.getStatus() == null ? "public" : upload.meta.getStatus().getPrivacyStatus();
        return json.toString(toVideo(store(upload.account, sn.getTitle(), sn.getDescription(), sn.getTags(),
                sn.getCategoryId(), privacy, upload.received)));
    }

    // ---------------------------------------------------------------- videos.list, search.list, channels.list

    private String listVideos(HttpExchange ex, Map<String, String> q) throws ApiError, IOException {
        // The part parameter is ignored and snippet and status are always filled; the real
        // videos.list requires part and returns only the parts asked for.
        authenticate(ex, q, 1);
        List<Video> items = new ArrayList<>();
        for (String id : String.valueOf(q.get("id")).split(",")) {
            if (videos.containsKey(id)) {
                items.add(toVideo(videos.get(id)));
            }
        }
        return json.toString(new VideoListResponse().setItems(items));
    }

    private String search(HttpExchange ex, Map<String, String> q) throws ApiError, IOException {
        authenticate(ex, q, 100);
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        // Page tokens here are plain offsets into the matches in upload order, and nothing is
        // ranked; the real search.list orders by relevance by default and its page tokens are
        // opaque strings.
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        String region = q.get("regionCode");
        String text = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.ROOT);
        List<StoredVideo> matches = new ArrayList<>();
        for (StoredVideo v : videos.values()) {
            String country = channelOf(v.account).country;
            // regionCode filters by the uploading channel's country here, and a channel without a
            // country passes any region; the real search.list returns videos viewable in that
            // region, whatever the channel's country.
            boolean regionOk = region == null || country == null || country.equalsIgnoreCase(region);
            if ("public".equals(v.privacy) && regionOk && matches(v, text)) {
                matches.add(v);
            }
        }
        int to = Math.min(from + max, matches.size());
        List<SearchResult> items = new ArrayList<>();
        for (StoredVideo v : matches.subList(Math.min(from, to), to)) {
            items.add(new SearchResult()
                    .setId(new ResourceId().setKind("youtube#video").setVideoId(v.id))
                    .setSnippet(new SearchResultSnippet().setTitle(v.title).setDescription(v.description)
                            .setChannelTitle(channelOf(v.account).title).setThumbnails(videoThumbnails(v.id))));
        }
        SearchListResponse r = new SearchListResponse().setItems(items);
        if (to < matches.size()) {
            r.setNextPageToken(String.valueOf(to));
        }
        if (from > 0) {
            r.setPrevPageToken(String.valueOf(Math.max(0, from - max)));
        }
        return json.toString(r);
    }

    private static boolean matches(StoredVideo v, String text) {
        List<String> fields = new ArrayList<>(v.tags);
        fields.add(v.title);
        fields.add(v.description);
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String listChannels(HttpExchange ex, Map<String, String> q) throws ApiError, IOException {
        // Filters such as mine or id are ignored and the caller's own channel is always returned;
        // the real channels.list needs one filter and returns the channels it selects.
        ChannelRec c = channelOf(authenticate(ex, q, 1));
        Channel channel = new Channel().setId(c.id)
                .setSnippet(new ChannelSnippet().setTitle(c.title).setCountry(c.country)
                        .setThumbnails(thumbnails("ch/" + c.id)))
                .setStatus(new ChannelStatus().setLongUploadsStatus(c.longUploadsStatus));
        return json.toString(new ChannelListResponse().setItems(Collections.singletonList(channel)));
    }

    private Video toVideo(StoredVideo v) {
        ChannelRec c = channelOf(v.account);
        return new Video().setId(v.id)
                .setSnippet(new VideoSnippet().setTitle(v.title).setDescription(v.description)
                        .setTags(v.tags.isEmpty() ? null : v.tags).setCategoryId(v.categoryId)
                        .setChannelId(c.id).setChannelTitle(c.title).setThumbnails(videoThumbnails(v.id)))
                .setStatus(new VideoStatus().setPrivacyStatus(v.privacy));
    }

    private ThumbnailDetails videoThumbnails(String videoId) {
        return thumbnails("vi/" + videoId);
    }

    /** Thumbnail URLs on this server; they answer 404, so the app shows its error image. */
    private ThumbnailDetails thumbnails(String path) {
        return new ThumbnailDetails()
                .setDefault(new Thumbnail().setUrl(root + path + "/default.jpg"))
                .setHigh(new Thumbnail().setUrl(root + path + "/high.jpg"));
    }

    // ---------------------------------------------------------------- suggestions

    /** [q, [titles and tags of public videos that start with q]], non-ASCII as \\uXXXX escapes. */
    private String suggest(String text) throws IOException {
        String prefix = text.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        for (StoredVideo v : videos.values()) {
            List<String> candidates = new ArrayList<>(v.tags);
            candidates.add(0, v.title);
            for (String c : candidates) {
                if ("public".equals(v.privacy) && !prefix.isEmpty() && c.toLowerCase(Locale.ROOT).startsWith(prefix)
                        && !found.contains(c) && found.size() < 10) {
                    found.add(c);
                }
            }
        }
        StringBuilder ascii = new StringBuilder();
        for (char c : json.toString(Arrays.asList(text, found)).toCharArray()) {
            ascii.append(c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return ascii.toString();
    }

    // ---------------------------------------------------------------- helpers

    private String error(ApiError e) {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setDomain(e.domain);
        info.setReason(e.reason);
        info.setMessage(e.getMessage());
        GoogleJsonError err = new GoogleJsonError();
        err.setCode(e.code);
        err.setMessage(e.getMessage());
        err.setErrors(Collections.singletonList(info));
        try {
            return json.toString(new GenericJson().set("error", err));
        } catch (IOException io) {
            throw new IllegalStateException(io);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }
}
