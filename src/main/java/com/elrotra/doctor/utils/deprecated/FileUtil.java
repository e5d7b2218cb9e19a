/*
 * Keeps a staging folder, formats/ on external storage, for images waiting to be uploaded.
 * saveBitmap decodes a source image and writes it there as a JPEG, deleteFile removes one entry by
 * name and deleteDir removes the plain files in it. Each method resolves the folder again through
 * getDir, so they share no state.
 */
package com.elrotra.doctor.utils.deprecated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 待上传图片的暂存目录：外部存储下的 formats/
 */
@Deprecated
public class FileUtil {

    private static File getDir() {
        return new File(Environment.getExternalStorageDirectory() + "/formats/");
    }

    /**
     * 把srcPath的图片压缩为JPEG，存为 formats/ 下的 name + ".jpg"
     */
    public static void saveBitmap(String srcPath, String name) {
        // decodeFile gives null when the path can't be decoded as an image; nothing is written
        // then and no folder is created.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        if (bitmap == null) {
            return;
        }
        File dir = getDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            // The .jpg suffix is added here, so deleteFile needs it: saveBitmap(p, "a") is undone
            // by deleteFile("a.jpg").
            out = new FileOutputStream(new File(dir, name + ".jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除暂存目录下的 fileName
     */
    public static void deleteFile(String fileName) {
        new File(getDir(), fileName).delete();
    }

    /**
     * 清空暂存目录
     */
    public static void deleteDir() {
        // listFiles gives null for a missing or unreadable folder, which makes this a no-op;
        // subfolders are left in place.
        File[] files = getDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
