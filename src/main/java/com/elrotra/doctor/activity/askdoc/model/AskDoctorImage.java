/*
 * Holds an image's file name, form name and MIME type, set only in the constructor; of the three,
 * only the file name has a getter.
 */
package com.elrotra.doctor.activity.askdoc.model;

/**
 * 待上传的图片：文件名、表单名与类型
 */
public class AskDoctorImage {
    private String filename;
    private String name;
    private String mimeType;

    public AskDoctorImage(String filename, String name, String mimeType) {
        this.filename = filename;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getFilename() {
        return filename;
    }
}
