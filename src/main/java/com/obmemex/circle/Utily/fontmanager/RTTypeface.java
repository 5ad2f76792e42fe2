package com.obmemex.circle.Utily.fontmanager;

import android.graphics.Typeface;

/**
 * One font the phone has: its name (the file's, without the extension) and its Typeface. Sorted by
 * name.
 */
public class RTTypeface implements Comparable<RTTypeface> {

    private final String name;
    private final Typeface typeface;

    RTTypeface(String name, Typeface typeface) {
        this.name = name;
        this.typeface = typeface;
    }

    public String getName() {
        return name;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    @Override
    public int compareTo(RTTypeface other) {
        return name.compareTo(other.name);
    }
}
