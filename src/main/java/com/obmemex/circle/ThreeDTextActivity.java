/*
 * Draws the typed text into a square picture and sends it to the cylinder screen. Every edit of
 * the field and every font picked from the list redraws the preview through drawText, which reads
 * the chosen typeface field. The next button draws the text once more and passes it to
 * ThreedImageActivity with a file name built from the text and the colour mode this screen was
 * given. It then closes this screen.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.gyf.barlibrary.ImmersionBar;
import com.obmemex.circle.Utily.BaseActivity;
import com.obmemex.circle.Utily.ImageBinder;
import com.obmemex.circle.Utily.fontmanager.FontManager;
import com.obmemex.circle.Utily.fontmanager.RTTypeface;

import java.util.ArrayList;
import java.util.List;

/**
 * 3D text: the text, drawn in a font the phone has into a square picture, goes on to
 * ThreedImageActivity to turn on the cylinder, as a photo does from uploadActivity.
 */
public class ThreeDTextActivity extends BaseActivity {

    /** The side of the text's picture, in pixels. */
    private static final int TEXT_BITMAP_SIZE = 800;

    private EditText contentEditText;
    private ImageView textPreviewImageview;
    /**
     * Filled once in onCreate; the font dialog's rows are built from it in the same order, so the
     * picked row index selects the matching entry.
     */
    private final List<RTTypeface> typeFaceList = new ArrayList<>();
    /**
     * The font that drawText uses; it keeps the picked font for every later redraw.
     */
    private Typeface typeface = Typeface.DEFAULT_BOLD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_d_text);
        typeFaceList.addAll(FontManager.getFonts(this));
        contentEditText = findViewById(R.id.editTextContent);
        textPreviewImageview = findViewById(R.id.imageViewCirclebitmap);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Redraws on every change, so an empty field shows a plain black square.
                textPreviewImageview.setImageBitmap(drawText(s.toString()));
            }
        });
        Button fontButton = findViewById(R.id.buttonChooseFont);
        fontButton.setOnClickListener(v -> chooseFont());
        Button nextButton = findViewById(R.id.buttonUpload);
        nextButton.setOnClickListener(v -> next());
        ImageView img = findViewById(R.id.img);
        img.setOnClickListener(v -> finish());
        ImmersionBar.with(this).init();
    }

    private void chooseFont() {
        String[] names = new String[typeFaceList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = typeFaceList.get(i).getName();
        }
        new AlertDialog.Builder(this).setItems(names, (dialog, which) -> {
            typeface = typeFaceList.get(which).getTypeface();
            textPreviewImageview.setImageBitmap(drawText(contentEditText.getText().toString()));
        }).show();
    }

    /** The text in white on black, centred and as large as fits the square. */
    private Bitmap drawText(String text) {
        Bitmap bitmap = Bitmap.createBitmap(TEXT_BITMAP_SIZE, TEXT_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // Starts at half the side, 400 px, and shrinks only when the line is wider than 90 % of
        // the square.
        paint.setTextSize(TEXT_BITMAP_SIZE / 2f);
        float width = paint.measureText(text);
        if (width > TEXT_BITMAP_SIZE * 0.9f) {
            // Text width grows in step with size, so scaling by the ratio brings the width down to
            // 720 px: a width of 1440 measured at size 400 gives size 200.
            paint.setTextSize(paint.getTextSize() * TEXT_BITMAP_SIZE * 0.9f / width);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent puts the middle of the
        // glyphs, not the baseline, on the centre line.
        canvas.drawText(text, TEXT_BITMAP_SIZE / 2f, TEXT_BITMAP_SIZE / 2f - (metrics.ascent + metrics.descent) / 2, paint);
        return bitmap;
    }

    private void next() {
        String text = contentEditText.getText().toString();
        // With no text there is no picture to send, so a tip is shown and nothing opens.
        if (text.length() == 0) {
            showMessage(getString(R.string.entertext), getString(R.string.tip));
            return;
        }
        Bundle bundle = new Bundle();
        // The picture goes in the bundle as a binder under "bitmap" rather than as a bitmap extra.
        bundle.putBinder("bitmap", new ImageBinder(drawText(text)));
        Intent intent = new Intent(this, ThreedImageActivity.class);
        intent.putExtra("photo_name", text + ".bin");
        // Sent empty because this picture is a still and has no clip; BaseTransferActivity's
        // preview and capture check videoPath's length to tell a still from a clip.
        intent.putExtra("videoPath", "");
        intent.putExtra("currentColorMode", getIntent().getIntExtra("currentColorMode", 0));
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
}
