package com.minenia.reducepicture;

import android.graphics.BitmapFactory;

import java.io.File;

/** A saved picture's pixel size and type. */
class ImageUtilsBounds {
    static BitmapFactory.Options of(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }
}
