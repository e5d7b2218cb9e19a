/*
 * Carries the file path of an image picked on the album page to EventBus subscribers.
 */
package com.elrotra.doctor.activity.askdoc.model;

/**
 * 相册选中图片的事件，经EventBus发给聊天页
 */
public class AskDocAlbumImgEvent {
    private String path;

    public AskDocAlbumImgEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
