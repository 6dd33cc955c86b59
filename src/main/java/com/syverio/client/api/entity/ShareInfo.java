/*
 * Mutable share request passed through SYVERIO.share to the channel's share.
 */
package com.syverio.client.api.entity;

/**
 * 分享内容：shareChannel 为 "facebook" 或 "twitter"
 */
public class ShareInfo {
    private String shareChannel;
    /**
     * A filesystem path; UriUtils.getImageUriFromPath builds a file Uri from a path like this.
     */
    private String sharePicturePath;
    /**
     * Text to share; null unless set.
     */
    private String shareContent;

    public String getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(String shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getSharePicturePath() {
        return sharePicturePath;
    }

    public void setSharePicturePath(String sharePicturePath) {
        this.sharePicturePath = sharePicturePath;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }
}
