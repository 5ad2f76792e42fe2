package com.obmemex.circle.Utily.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The texture on each of a cube's six faces.
 */
public class MyCubeSurfaceView extends TexturedShapeView {

    /** Each face's four corners: top left, bottom left, top right, bottom right. */
    private static final float[][] FACES = {
            {-1, 1, 1, -1, -1, 1, 1, 1, 1, 1, -1, 1},
            {1, 1, 1, 1, -1, 1, 1, 1, -1, 1, -1, -1},
            {1, 1, -1, 1, -1, -1, -1, 1, -1, -1, -1, -1},
            {-1, 1, -1, -1, -1, -1, -1, 1, 1, -1, -1, 1},
            {-1, 1, -1, -1, 1, 1, 1, 1, -1, 1, 1, 1},
            {-1, -1, 1, -1, -1, -1, 1, -1, 1, 1, -1, -1},
    };

    public MyCubeSurfaceView(Context context, AttributeSet attrs, Bitmap texture, int r, int g, int b) {
        super(context, attrs, texture, r, g, b);
    }

    @Override
    protected float[] vertices() {
        float[] v = new float[FACES.length * 18];
        int[] corners = {0, 1, 2, 2, 1, 3};
        int k = 0;
        for (float[] face : FACES) {
            for (int corner : corners) {
                System.arraycopy(face, corner * 3, v, k, 3);
                k += 3;
            }
        }
        return v;
    }

    @Override
    protected float[] textureCoordinates() {
        float[] face = {0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 1};
        float[] t = new float[FACES.length * face.length];
        for (int i = 0; i < FACES.length; i++) {
            System.arraycopy(face, 0, t, i * face.length, face.length);
        }
        return t;
    }
}
