package com.obmemex.circle.Utily;

import android.graphics.Bitmap;
import android.os.Binder;

/**
 * Carries a Bitmap from one screen to the next inside an Intent's Bundle (putBinder), which has no
 * size limit for it, unlike a parcelled Bitmap.
 */
public class ImageBinder extends Binder {

    private final Bitmap bitmap;

    public ImageBinder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
