// Stands in for Umeng share's BaseMediaObject (com.umeng.socialize.media): what every shared item carries.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {

    private String title;
    private String description;
    private UMImage thumb;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public UMImage getThumb() {
        return thumb;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{title=" + title + ", description=" + description + ", thumb=" + thumb + details() + "}";
    }

    /** The fields a kind of media adds, for toString. */
    String details() {
        return "";
    }
}
