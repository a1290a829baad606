// Stand-in for the two outside services the app talks to: the YouTube Data API v3 (videos.insert
// with the resumable upload protocol, videos.list, search.list, channels.list) and the keyword
// suggestion service (GET complete/search). One in-process HTTP server on 127.0.0.1 that keeps
// channels, tokens, videos and used quota in memory.
package dev.brasano.stubs;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ChannelStatus;
import com.google.api.services.youtube.model.PageInfo;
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
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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

public final class YoutubeStubServer {

    /** One stored video, as uploaded or set up. */
    public static final class StoredVideo {
        public final String id;
        public final String account;
        public final String channelId;
        public final String title;
        public final String description;
        public final List<String> tags;
        public final String categoryId;
        public final String privacy;
        public final long size;
        public final DateTime publishedAt;

        StoredVideo(String id, String account, String channelId, String title, String description,
                    List<String> tags, String categoryId, String privacy, long size) {
            this.id = id;
            this.account = account;
            this.channelId = channelId;
            this.title = title;
            this.description = description;
            this.tags = Collections.unmodifiableList(tags == null ? new ArrayList<String>() : new ArrayList<String>(tags));
            this.categoryId = categoryId;
            this.privacy = privacy;
            this.size = size;
            this.publishedAt = new DateTime(System.currentTimeMillis());
        }

        @Override
        public String toString() {
            return "StoredVideo{" + id + ", " + account + ", '" + title + "', " + privacy + ", " + size + " bytes}";
        }
    }

    private static final class ChannelRec {
        String id;
        String title;
        String longUploadsStatus;
        String country;
        String token;
    }

    private static final class Session {
        String account;
        String part;
        Video meta;
        long declaredLength = -1;
        long received;
        String videoId;
    }

    private static final class Reply {
        final int code;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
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

    private static final int DEFAULT_QUOTA = 10000;
    private static final List<String> LONG_UPLOADS = Arrays.asList("allowed", "disallowed", "eligible");
    private static final List<String> PRIVACY = Arrays.asList("public", "private", "unlisted");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static YoutubeStubServer instance;

    @SuppressWarnings("deprecation") // the app and its client library use JacksonFactory too
    private final JsonFactory json = JacksonFactory.getDefaultInstance();
    private final Random random = new Random();
    private final HttpServer server;
    private final String root;
    private final Map<String, ChannelRec> channels = new LinkedHashMap<>(); // account -> channel
    private final Map<String, String> tokens = new HashMap<>();            // token -> account
    private final Map<String, Integer> usedQuota = new HashMap<>();        // token -> units
    private final Map<String, StoredVideo> videos = new LinkedHashMap<>(); // id -> video, upload order
    private final Map<String, Session> sessions = new HashMap<>();         // upload_id -> session
    private int dailyQuota = DEFAULT_QUOTA;

    private YoutubeStubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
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

    /** The running server; start() must have been called. */
    public static synchronized YoutubeStubServer get() {
        if (instance == null) {
            throw new IllegalStateException("YoutubeStubServer.start() was not called");
        }
        return instance;
    }

    public String rootUrl() {
        return root;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- setup and checks

    public synchronized void addChannel(String account, String title, String longUploadsStatus, String country) {
        if (!LONG_UPLOADS.contains(longUploadsStatus)) {
            throw new IllegalArgumentException("longUploadsStatus must be one of " + LONG_UPLOADS + ": " + longUploadsStatus);
        }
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
        if (!PRIVACY.contains(privacy)) {
            throw new IllegalArgumentException("privacy must be one of " + PRIVACY + ": " + privacy);
        }
        return store(account, title, description, tags, categoryId, privacy, 0).id;
    }

    public synchronized void setDailyQuota(int units) {
        dailyQuota = units;
    }

    /** Units charged so far to the account's token. */
    public synchronized int quotaUsed(String account) {
        ChannelRec c = channels.get(account);
        Integer used = c == null || c.token == null ? null : usedQuota.get(c.token);
        return used == null ? 0 : used;
    }

    /** The channel id of the account, or null if it has none. */
    public synchronized String channelId(String account) {
        ChannelRec c = channels.get(account);
        return c == null ? null : c.id;
    }

    public synchronized void reset() {
        channels.clear();
        tokens.clear();
        usedQuota.clear();
        videos.clear();
        sessions.clear();
        dailyQuota = DEFAULT_QUOTA;
    }

    public synchronized List<StoredVideo> videos() {
        return new ArrayList<>(videos.values());
    }

    public synchronized StoredVideo video(String id) {
        return videos.get(id);
    }

    private ChannelRec channelOf(String account) {
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException("the account name must not be empty: " + account);
        }
        ChannelRec c = channels.get(account);
        if (c == null) {
            c = new ChannelRec();
            c.id = "UC" + randomId(22);
            c.title = account;
            c.longUploadsStatus = "eligible";
            channels.put(account, c);
        }
        return c;
    }

    private StoredVideo store(String account, String title, String description, List<String> tags,
                              String categoryId, String privacy, long size) {
        String id;
        do {
            id = randomId(11);
        } while (videos.containsKey(id));
        StoredVideo v = new StoredVideo(id, account, channelOf(account).id, title, description, tags, categoryId, privacy, size);
        videos.put(id, v);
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
        Reply reply;
        try {
            byte[] body = readBody(ex);
            String path = ex.getRequestURI().getRawPath().substring(1);
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            reply = route(ex.getRequestMethod(), path, query, ex.getRequestHeaders(), body);
        } catch (ApiError e) {
            reply = error(e.code, e.domain, e.reason, e.getMessage());
        } catch (Exception e) {
            reply = error(500, "global", "backendError", String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
        }
        ex.close();
    }

    private synchronized Reply route(String method, String path, Map<String, String> q, Headers h, byte[] body)
            throws ApiError, IOException {
        if (path.equals("complete/search") && method.equals("GET")) {
            return suggest(q);
        }
        if (path.equals("upload/youtube/v3/videos")) {
            if (method.equals("PUT") && q.containsKey("upload_id")) {
                return uploadChunk(q.get("upload_id"), h, body);
            }
            if (method.equals("POST")) {
                return startUpload(q, h, body);
            }
        }
        if (method.equals("GET")) {
            if (path.equals("youtube/v3/videos")) {
                return listVideos(q, h);
            }
            if (path.equals("youtube/v3/search")) {
                return search(q, h);
            }
            if (path.equals("youtube/v3/channels")) {
                return listChannels(q, h);
            }
        }
        throw new ApiError(404, "global", "notFound", "Not Found: " + method + " /" + path);
    }

    // ---------------------------------------------------------------- videos.insert

    private Reply startUpload(Map<String, String> q, Headers h, byte[] body) throws ApiError, IOException {
        String token = authenticate(q, h);
        String part = required(q, "part");
        String uploadType = q.get("uploadType");
        if ("resumable".equals(uploadType)) {
            Video meta = parseVideo(body);
            Session s = new Session();
            s.account = tokens.get(token);
            s.part = part;
            s.meta = meta;
            String declared = h.getFirst("X-Upload-Content-Length");
            if (declared != null) {
                s.declaredLength = parseNumber(declared.trim(), "X-Upload-Content-Length");
            }
            charge(token, 1600);
            String uploadId = randomId(32);
            sessions.put(uploadId, s);
            Reply r = new Reply(200, null, new byte[0]);
            r.headers.put("Location", root + "upload/youtube/v3/videos?uploadType=resumable&upload_id=" + uploadId);
            return r;
        }
        if ("multipart".equals(uploadType) || "media".equals(uploadType)) {
            Video meta;
            long size;
            if ("multipart".equals(uploadType)) {
                List<byte[]> parts = multipartBodies(h.getFirst("Content-Type"), body);
                if (parts.size() != 2) {
                    throw badRequest("badContent", "A multipart upload needs a metadata part and a media part");
                }
                meta = parseVideo(parts.get(0));
                size = parts.get(1).length;
            } else {
                meta = new Video();
                size = body.length;
            }
            charge(token, 1600);
            return videoReply(finish(tokens.get(token), meta, size), part);
        }
        throw badRequest("invalidParameter", "Unsupported uploadType: " + uploadType);
    }

    private Reply uploadChunk(String uploadId, Headers h, byte[] body) throws ApiError, IOException {
        Session s = sessions.get(uploadId);
        if (s == null) {
            throw new ApiError(404, "global", "notFound", "No upload session " + uploadId);
        }
        if (s.videoId != null) {
            return videoReply(videos.get(s.videoId), s.part);
        }
        String range = h.getFirst("Content-Range");
        long total;
        if (range == null) {
            // the whole content in one request
            if (s.received != 0) {
                throw badRequest("badContent", "Content-Range is required after the first chunk");
            }
            s.received = body.length;
            total = body.length;
        } else {
            Matcher m = CONTENT_RANGE.matcher(range.trim());
            if (!m.matches()) {
                throw badRequest("badContent", "Invalid Content-Range: " + range);
            }
            total = m.group(4).equals("*") ? -1 : parseNumber(m.group(4), "Content-Range");
            if (m.group(2) != null) {
                long first = parseNumber(m.group(2), "Content-Range");
                long last = parseNumber(m.group(3), "Content-Range");
                if (last < first || last - first + 1 != body.length || (total >= 0 && last >= total)) {
                    throw badRequest("badContent", "Content-Range " + range + " does not fit a body of " + body.length + " bytes");
                }
                // bytes before s.received are already held; a chunk that starts after them leaves a gap and is dropped
                if (first <= s.received && last >= s.received) {
                    s.received = last + 1;
                }
            } else if (body.length != 0) {
                throw badRequest("badContent", "A status query (bytes */n) must have no body");
            }
        }
        if (total >= 0 && s.declaredLength >= 0 && total != s.declaredLength) {
            throw badRequest("badContent", "Total " + total + " differs from X-Upload-Content-Length " + s.declaredLength);
        }
        if (total >= 0 && s.received >= total) {
            StoredVideo v = finish(s.account, s.meta, s.received);
            s.videoId = v.id;
            return videoReply(v, s.part);
        }
        Reply r = new Reply(308, null, new byte[0]);
        if (s.received > 0) {
            r.headers.put("Range", "bytes=0-" + (s.received - 1));
        }
        return r;
    }

    private Video parseVideo(byte[] body) throws ApiError {
        if (body.length == 0) {
            return new Video();
        }
        Video meta;
        try {
            meta = json.fromString(new String(body, StandardCharsets.UTF_8), Video.class);
        } catch (IOException | IllegalArgumentException e) {
            throw badRequest("parseError", "Parse Error: " + e.getMessage());
        }
        String privacy = meta.getStatus() == null ? null : meta.getStatus().getPrivacyStatus();
        if (privacy != null && !PRIVACY.contains(privacy)) {
            throw badRequest("invalidValue", "Invalid value for status.privacyStatus: " + privacy);
        }
        return meta;
    }

    private StoredVideo finish(String account, Video meta, long size) {
        VideoSnippet sn = meta.getSnippet() == null ? new VideoSnippet() : meta.getSnippet();
        String privacy = meta.getStatus() == null ? null : meta.getStatus().getPrivacyStatus();
        return store(account, sn.getTitle(), sn.getDescription(), sn.getTags(), sn.getCategoryId(),
                privacy == null ? "public" : privacy, size);
    }

    private Reply videoReply(StoredVideo v, String part) throws IOException {
        return jsonReply(200, toVideo(v, part));
    }

    // ---------------------------------------------------------------- videos.list, search.list, channels.list

    private Reply listVideos(Map<String, String> q, Headers h) throws ApiError, IOException {
        String token = authenticate(q, h);
        String part = required(q, "part");
        String ids = q.get("id");
        if (ids == null) {
            throw badRequest("missingRequiredParameter", "No filter selected. Expected one of: id");
        }
        charge(token, 1);
        String account = tokens.get(token);
        List<Video> items = new ArrayList<>();
        for (String id : ids.split(",")) {
            StoredVideo v = videos.get(id.trim());
            if (v != null && (!"private".equals(v.privacy) || v.account.equals(account))) {
                items.add(toVideo(v, part));
            }
        }
        VideoListResponse r = new VideoListResponse()
                .setKind("youtube#videoListResponse")
                .setItems(items)
                .setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
        return jsonReply(200, r);
    }

    private Reply search(Map<String, String> q, Headers h) throws ApiError, IOException {
        String token = authenticate(q, h);
        required(q, "part");
        int max = q.containsKey("maxResults") ? (int) parseNumber(q.get("maxResults"), "maxResults") : 5;
        if (max > 50) {
            throw badRequest("invalidValue", "Invalid value '" + max + "'. Values must be within the range: [0, 50]");
        }
        int offset = decodePageToken(q.get("pageToken"));
        String region = q.get("regionCode");
        if (region != null && !region.matches("[A-Za-z]{2}")) {
            throw badRequest("invalidRegionCode", "The regionCode parameter specifies an invalid region code.");
        }
        charge(token, 100);

        String type = q.get("type");
        String text = q.get("q") == null ? "" : q.get("q").toLowerCase(Locale.ROOT).trim();
        List<String> terms = text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\\s+"));
        List<StoredVideo> matches = new ArrayList<>();
        for (StoredVideo v : videos.values()) {
            String country = channelOf(v.account).country;
            boolean regionOk = region == null || country == null || country.equalsIgnoreCase(region);
            if ((type == null || type.contains("video")) && "public".equals(v.privacy) && regionOk && matchesAll(v, terms)) {
                matches.add(v);
            }
        }
        int from = Math.min(offset, matches.size());
        int to = Math.min(offset + max, matches.size());
        List<SearchResult> items = new ArrayList<>();
        for (StoredVideo v : matches.subList(from, to)) {
            ChannelRec c = channelOf(v.account);
            items.add(new SearchResult()
                    .setKind("youtube#searchResult")
                    .setId(new ResourceId().setKind("youtube#video").setVideoId(v.id))
                    .setSnippet(new SearchResultSnippet()
                            .setPublishedAt(v.publishedAt)
                            .setChannelId(c.id)
                            .setChannelTitle(c.title)
                            .setTitle(v.title)
                            .setDescription(v.description)
                            .setThumbnails(videoThumbnails(v.id))
                            .setLiveBroadcastContent("none")));
        }
        SearchListResponse r = new SearchListResponse()
                .setKind("youtube#searchListResponse")
                .setRegionCode(region == null ? null : region.toUpperCase(Locale.ROOT))
                .setItems(items)
                .setPageInfo(new PageInfo().setTotalResults(matches.size()).setResultsPerPage(max));
        if (max > 0 && to < matches.size()) {
            r.setNextPageToken(encodePageToken(to));
        }
        if (from > 0) {
            r.setPrevPageToken(encodePageToken(Math.max(0, from - max)));
        }
        return jsonReply(200, r);
    }

    private static boolean matchesAll(StoredVideo v, List<String> terms) {
        for (String term : terms) {
            boolean found = contains(v.title, term) || contains(v.description, term);
            for (String tag : v.tags) {
                found |= contains(tag, term);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String text, String lowerTerm) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerTerm);
    }

    private static String encodePageToken(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("off:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int decodePageToken(String token) throws ApiError {
        if (token == null || token.isEmpty()) {
            return 0;
        }
        try {
            String s = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
            if (s.startsWith("off:")) {
                int offset = Integer.parseInt(s.substring(4));
                if (offset >= 0) {
                    return offset;
                }
            }
        } catch (IllegalArgumentException e) {
            // falls through to the error below (NumberFormatException is an IllegalArgumentException)
        }
        throw badRequest("invalidPageToken", "The request specifies an invalid page token.");
    }

    private Reply listChannels(Map<String, String> q, Headers h) throws ApiError, IOException {
        String token = authenticate(q, h);
        String part = required(q, "part");
        if (!"true".equalsIgnoreCase(q.get("mine"))) {
            throw badRequest("missingRequiredParameter", "No filter selected. Expected one of: mine");
        }
        charge(token, 1);
        ChannelRec c = channelOf(tokens.get(token));
        Channel ch = new Channel().setKind("youtube#channel").setId(c.id);
        if (hasPart(part, "snippet")) {
            ch.setSnippet(new ChannelSnippet()
                    .setTitle(c.title)
                    .setDescription("")
                    .setCountry(c.country)
                    .setThumbnails(thumbnails("ch/" + c.id + "/default.jpg", 88, 88, "ch/" + c.id + "/high.jpg", 800, 800)));
        }
        if (hasPart(part, "status")) {
            ch.setStatus(new ChannelStatus()
                    .setPrivacyStatus("public")
                    .setIsLinked(true)
                    .setLongUploadsStatus(c.longUploadsStatus));
        }
        ChannelListResponse r = new ChannelListResponse()
                .setKind("youtube#channelListResponse")
                .setItems(Collections.singletonList(ch))
                .setPageInfo(new PageInfo().setTotalResults(1).setResultsPerPage(1));
        return jsonReply(200, r);
    }

    private Video toVideo(StoredVideo v, String part) {
        Video video = new Video().setKind("youtube#video").setId(v.id);
        if (hasPart(part, "snippet")) {
            ChannelRec c = channelOf(v.account);
            video.setSnippet(new VideoSnippet()
                    .setPublishedAt(v.publishedAt)
                    .setChannelId(c.id)
                    .setChannelTitle(c.title)
                    .setTitle(v.title)
                    .setDescription(v.description)
                    .setTags(v.tags.isEmpty() ? null : new ArrayList<>(v.tags))
                    .setCategoryId(v.categoryId)
                    .setThumbnails(videoThumbnails(v.id))
                    .setLiveBroadcastContent("none"));
        }
        if (hasPart(part, "status")) {
            video.setStatus(new VideoStatus().setPrivacyStatus(v.privacy).setUploadStatus("uploaded"));
        }
        return video;
    }

    private ThumbnailDetails videoThumbnails(String videoId) {
        return thumbnails("vi/" + videoId + "/default.jpg", 120, 90, "vi/" + videoId + "/hqdefault.jpg", 480, 360);
    }

    private ThumbnailDetails thumbnails(String defaultPath, long dw, long dh, String highPath, long hw, long hh) {
        return new ThumbnailDetails()
                .setDefault(new Thumbnail().setUrl(root + defaultPath).setWidth(dw).setHeight(dh))
                .setHigh(new Thumbnail().setUrl(root + highPath).setWidth(hw).setHeight(hh));
    }

    private static boolean hasPart(String part, String name) {
        for (String p : part.split(",")) {
            if (p.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- suggestions

    private Reply suggest(Map<String, String> q) throws IOException {
        String text = q.get("q") == null ? "" : q.get("q");
        String prefix = text.toLowerCase(Locale.ROOT);
        Map<String, String> found = new LinkedHashMap<>(); // lower case -> first spelling seen
        if (!prefix.isEmpty()) {
            for (StoredVideo v : videos.values()) {
                if (!"public".equals(v.privacy)) {
                    continue;
                }
                List<String> candidates = new ArrayList<>();
                candidates.add(v.title);
                candidates.addAll(v.tags);
                for (String c : candidates) {
                    if (c != null && found.size() < 10 && c.toLowerCase(Locale.ROOT).startsWith(prefix)
                            && !found.containsKey(c.toLowerCase(Locale.ROOT))) {
                        found.put(c.toLowerCase(Locale.ROOT), c);
                    }
                }
            }
        }
        String body = json.toString(Arrays.asList(text, new ArrayList<>(found.values())));
        StringBuilder ascii = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c > 0x7e) {
                ascii.append(String.format("\\u%04x", (int) c));
            } else {
                ascii.append(c);
            }
        }
        return new Reply(200, "text/javascript; charset=UTF-8", ascii.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private String authenticate(Map<String, String> q, Headers h) throws ApiError {
        String token = q.containsKey("oauth_token") ? q.get("oauth_token") : q.get("access_token");
        String auth = h.getFirst("Authorization");
        if (token == null && auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = auth.substring(7).trim();
        }
        if (token == null || !tokens.containsKey(token)) {
            throw new ApiError(401, "global", "authError", "Request had invalid authentication credentials. "
                    + "Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        }
        return token;
    }

    private void charge(String token, int units) throws ApiError {
        int used = usedQuota.containsKey(token) ? usedQuota.get(token) : 0;
        if (used + units > dailyQuota) {
            throw new ApiError(403, "youtube.quota", "quotaExceeded",
                    "The request cannot be completed because you have exceeded your quota.");
        }
        usedQuota.put(token, used + units);
    }

    private static String required(Map<String, String> q, String name) throws ApiError {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw badRequest("required", "Required parameter: " + name);
        }
        return value;
    }

    private static long parseNumber(String value, String name) throws ApiError {
        try {
            long n = Long.parseLong(value);
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw badRequest("invalidValue", "Invalid value '" + value + "' for " + name);
    }

    private static ApiError badRequest(String reason, String message) {
        return new ApiError(400, "global", reason, message);
    }

    private Reply jsonReply(int code, Object body) throws IOException {
        return new Reply(code, "application/json; charset=UTF-8", json.toString(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(int code, String domain, String reason, String message) throws IOException {
        GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
        info.setDomain(domain);
        info.setReason(reason);
        info.setMessage(message);
        GoogleJsonError err = new GoogleJsonError();
        err.setCode(code);
        err.setMessage(message);
        err.setErrors(Collections.singletonList(info));
        GenericJson wrapper = new GenericJson();
        wrapper.set("error", err);
        return jsonReply(code, wrapper);
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (raw.length > 0 && encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        return raw;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!q.containsKey(name)) {
                q.put(name, value);
            }
        }
        return q;
    }

    /** The bodies of the parts of a multipart/related request, in order. */
    private static List<byte[]> multipartBodies(String contentType, byte[] body) throws ApiError {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw badRequest("badContent", "Missing multipart boundary");
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(all, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-') {
                return parts; // closing delimiter
            }
            int next = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd + 4 > next) {
                break;
            }
            parts.add(Arrays.copyOfRange(all, headersEnd + 4, next));
            at = next;
        }
        throw badRequest("badContent", "Malformed multipart body");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
