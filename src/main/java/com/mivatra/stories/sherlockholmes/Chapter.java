/*
 * Holds one chapter's id, title and number exactly as passed to the constructor. The number is a
 * boxed Integer, so it can be null where a plain int could not.
 */
package com.mivatra.stories.sherlockholmes;

/**
 * A story chapter, as listed by the web service.
 */
public class Chapter {
    private String id;
    private String title;
    private Integer chapterNumber;

    public Chapter(String id, String title, Integer chapterNumber) {
        this.id = id;
        this.title = title;
        this.chapterNumber = chapterNumber;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Integer getChapterNumber() {
        return chapterNumber;
    }
}
