package com.obmemex.circle.Utily;

import android.graphics.Bitmap;

import org.opencv.core.Rect;

import java.io.ByteArrayOutputStream;

/**
 * Turns a picture into one frame for the fan: the selected square, scaled to the fan's frame size,
 * colour-corrected by the colour mode's gamma table and JPEG-encoded.
 */
public class ConvertMat {

    /** The fan's frame rate, in frames a second. */
    private static final int FAN_FPS = 12;
    /** The side of the fan's square frame, in pixels. */
    public static final int FRAME_SIZE = 224;
    private static final int JPEG_QUALITY = 90;
    /** Gamma of each colour mode: 0 colourful (deeper colours), 1 standard, 2 highlight (brighter). */
    private static final double[] GAMMA = {1.4, 1.0, 0.6};

    private final int[] gammaTable = new int[256];
    private int deviceModel;
    private Rect selected;

    public ConvertMat() {
        adjustGamma(1);
    }

    public int Get_Current_FPS() {
        return FAN_FPS;
    }

    /** The device type that the fan reports. */
    public void Set_Device_Config(int model) {
        deviceModel = model;
    }

    public void adjustGamma(int colorMode) {
        double gamma = GAMMA[Math.max(0, Math.min(colorMode, GAMMA.length - 1))];
        for (int i = 0; i < 256; i++) {
            gammaTable[i] = (int) Math.round(255 * Math.pow(i / 255.0, gamma));
        }
    }

    /** The square of the source frame that convert2 sends: x, y and its side w (h is the same). */
    public void prePareForConvert(Rect rect, int x, int y, int w, int h) {
        selected = new Rect(x, y, w, h);
    }

    /** One frame from a picture that already is the selected square. */
    public byte[] convert(Bitmap square) {
        Bitmap frame = Bitmap.createScaledBitmap(square, FRAME_SIZE, FRAME_SIZE, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[FRAME_SIZE * FRAME_SIZE];
        frame.getPixels(pixels, 0, FRAME_SIZE, 0, 0, FRAME_SIZE, FRAME_SIZE);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = 0xFF000000 | gammaTable[(p >> 16) & 0xFF] << 16 | gammaTable[(p >> 8) & 0xFF] << 8 | gammaTable[p & 0xFF];
        }
        frame.setPixels(pixels, 0, FRAME_SIZE, 0, 0, FRAME_SIZE, FRAME_SIZE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        return jpeg.toByteArray();
    }

    /** One frame from a video's NV21 frame: turned by rotation, then the prepared square. */
    public byte[] convert2(byte[] nv21, int width, int height, int rotation) {
        Bitmap picture = ImageUtil.nv21ToBitmap(nv21, width, height, rotation);
        int x = Math.max(0, Math.min(selected.x, picture.getWidth() - 1));
        int y = Math.max(0, Math.min(selected.y, picture.getHeight() - 1));
        int side = Math.min(selected.width, Math.min(picture.getWidth() - x, picture.getHeight() - y));
        return convert(Bitmap.createBitmap(picture, x, y, side, side));
    }
}
