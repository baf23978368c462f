/*
 * Holds one resource library entry for a book: an id, a name, the owning book id, and integer
 * codes for language and voice type. getAudioSource turns those two codes into one Chinese label.
 */
package com.dravaren.basesdk.network.entity;

import androidx.annotation.NonNull;

public class BookResourceLibraryInfoEntity {

    private int id;
    private String name;
    private int bookId;
    private int language;
    private int soundRay;//0, "未知" 1, "人声" 2, "TTS"

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSoundRay() {
        return soundRay;
    }

    public void setSoundRay(int soundRay) {
        this.soundRay = soundRay;
    }

    /**
     * Builds the label by appending a language word and then a voice word. A code outside 0 to 2
     * adds nothing. For example, language 1 with soundRay 2 gives 中文TTS, language 5 with soundRay
     * 1 gives just 人声, and two out-of-range codes give an empty string.
     */
    public String getAudioSource() {

        String source = "";

        switch (language) {
            case 0:
                source += "未知";
                break;
            case 1:
                source += "中文";
                break;
            case 2:
                source += "英文";
                break;
        }

        switch (soundRay) {
            case 0:
                source += "未知";
                break;
            case 1:
                source += "人声";
                break;
            case 2:
                source += "TTS";
                break;
        }

        return source;
    }

    /**
     * Joins all five fields as name=value pairs separated by tabs.
     */
    @NonNull
    @Override
    public String toString() {
        return "id=" + id + "\tname=" + name + "\tbookId=" + bookId + "\tlanguage=" + language + "\tsoundRay=" + soundRay;
    }
}
