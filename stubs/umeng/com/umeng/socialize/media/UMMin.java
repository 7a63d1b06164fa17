// Stands in for Umeng share's UMMin (com.umeng.socialize.media): a shared WeChat mini-program card.
package com.umeng.socialize.media;

public class UMMin extends BaseMediaObject {

    private final String webUrl;
    private String path;
    private String userName;

    /** webUrl is shown where the mini program cannot open. */
    public UMMin(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    String details() {
        return ", webUrl=" + webUrl + ", path=" + path + ", userName=" + userName;
    }
}
