// Stand-in for the media SDK's SubtitleInfo: a plain holder.
package com.baidu.netdisk.mediacore;

public class SubtitleInfo {
    private final String title;
    private final String language;
    private final boolean aiSub;

    public SubtitleInfo(String title, String language, boolean aiSub) {
        this.title = title;
        this.language = language;
        this.aiSub = aiSub;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getAiSub() {
        return aiSub;
    }
}
