package com.obmemex.circle.Utily;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import com.obmemex.circle.uploadActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageUtil {

    /**
     * A decoded YUV_420_888 frame as NV21 of its width x height (Y rows, then V and U interleaved),
     * which RenderScript's YUV to RGB and ConvertMat.convert2 read; they turn it by rotation.
     */
    public static byte[] imageToByteArray(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] nv21 = new byte[width * height * 3 / 2];
        ByteBuffer y = planes[0].getBuffer();
        int yRow = planes[0].getRowStride();
        int yPixel = planes[0].getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[row * width + col] = y.get(row * yRow + col * yPixel);
            }
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRow = planes[1].getRowStride();
        int uvPixel = planes[1].getPixelStride();
        int offset = width * height;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * uvRow + col * uvPixel;
                nv21[offset++] = v.get(index);
                nv21[offset++] = u.get(index);
            }
        }
        return nv21;
    }

    /** An NV21 frame as a Bitmap, turned by rotation degrees. */
    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int rotation) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, jpeg);
        return uploadActivity.adjustBitmap(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()), rotation);
    }
}
