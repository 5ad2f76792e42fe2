package com.obmemex.circle.Utily.fontmanager;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The fonts the phone has, read from the system font folder.
 */
public class FontManager {

    private static final String SYSTEM_FONTS = "/system/fonts";

    public static SortedSet<RTTypeface> getFonts(Context context) {
        SortedSet<RTTypeface> fonts = new TreeSet<>();
        File[] files = new File(SYSTEM_FONTS).listFiles();
        if (files == null) {
            return fonts;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                fonts.add(new RTTypeface(name.substring(0, name.length() - 4), Typeface.createFromFile(file)));
            }
        }
        return fonts;
    }
}
