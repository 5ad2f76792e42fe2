package com.obmemex.circle;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.obmemex.circle.Utily.ConvertMat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertMatTest {

    private static int convertedGrey(int colorMode) {
        Bitmap grey = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        ConvertMat convertMat = new ConvertMat();
        convertMat.adjustGamma(colorMode);
        byte[] jpeg = convertMat.convert(grey);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(ConvertMat.FRAME_SIZE, frame.getWidth());
        return Color.green(frame.getPixel(112, 112));
    }

    @Test
    public void colourModesAreGammaTables() {
        // 255 x (128 / 255) ^ gamma: colourful 1.4, standard 1.0, highlight 0.6.
        assertEquals(97, convertedGrey(0), 3);
        assertEquals(128, convertedGrey(1), 3);
        assertEquals(169, convertedGrey(2), 3);
    }
}
