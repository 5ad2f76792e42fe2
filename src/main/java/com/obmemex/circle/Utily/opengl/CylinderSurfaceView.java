package com.obmemex.circle.Utily.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * The texture wrapped once around the side of an upright cylinder.
 */
public class CylinderSurfaceView extends TexturedShapeView {

    private static final int SEGMENTS = 72;
    private static final float RADIUS = 1f;
    private static final float HALF_HEIGHT = 1f;

    public CylinderSurfaceView(Context context, AttributeSet attrs, Bitmap texture, int r, int g, int b) {
        super(context, attrs, texture, r, g, b);
    }

    @Override
    protected float[] vertices() {
        float[] v = new float[SEGMENTS * 18];
        for (int i = 0, k = 0; i < SEGMENTS; i++) {
            double a0 = 2 * Math.PI * i / SEGMENTS;
            double a1 = 2 * Math.PI * (i + 1) / SEGMENTS;
            float x0 = (float) (RADIUS * Math.sin(a0)), z0 = (float) (RADIUS * Math.cos(a0));
            float x1 = (float) (RADIUS * Math.sin(a1)), z1 = (float) (RADIUS * Math.cos(a1));
            float[] quad = {x0, HALF_HEIGHT, z0, x0, -HALF_HEIGHT, z0, x1, HALF_HEIGHT, z1,
                    x1, HALF_HEIGHT, z1, x0, -HALF_HEIGHT, z0, x1, -HALF_HEIGHT, z1};
            System.arraycopy(quad, 0, v, k, quad.length);
            k += quad.length;
        }
        return v;
    }

    @Override
    protected float[] textureCoordinates() {
        float[] t = new float[SEGMENTS * 12];
        for (int i = 0, k = 0; i < SEGMENTS; i++) {
            float u0 = (float) i / SEGMENTS, u1 = (float) (i + 1) / SEGMENTS;
            float[] quad = {u0, 0, u0, 1, u1, 0, u1, 0, u0, 1, u1, 1};
            System.arraycopy(quad, 0, t, k, quad.length);
            k += quad.length;
        }
        return t;
    }
}
