package com.a.a;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the image loader's step that saves the loaded bitmap to a file (AppListAdapter's
 * local icon folder) and hands it on unchanged.
 */
public class w {
    private final String path;

    public w(String path) {
        this.path = path;
    }

    public Bitmap a(Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
