/*
 * Holds the metadata for one upload: title, description, tags, privacy mode, category and local
 * file path. They are set by the constructor and read through getters, and the tag list is kept
 * and returned as the same reference that was passed in.
 */
package dev.brasano.videouploader.model;

import java.util.ArrayList;

public class VideoUploadInfo {
    public String getCategory() {
        return category;
    }

    String category;
    String privacyMode;
    String title;
    String description;
    ArrayList<String> tagList;
    String filePath;

    /**
     * The argument order is title, description, tags, privacy, category, path; values are stored
     * as given, with no null checks.
     */
    public VideoUploadInfo(String title, String description, ArrayList<String> tagList, String privacyMode, String category, String filePath) {
        this.title = title;
        this.tagList = tagList;
        this.description = description;
        this.privacyMode = privacyMode;
        this.filePath = filePath;
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getTagList() {
        return tagList;
    }

    public String getPrivacyMode() {
        return privacyMode;
    }

    public String getDescription() {
        return description;
    }

    public String getFilePath() {
        return filePath;
    }
}
