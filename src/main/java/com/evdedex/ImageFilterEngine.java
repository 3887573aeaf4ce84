package com.evdedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The catalogue of the 20 preset colour filters shared by the image and video editors and the
 * video transcoder, as colour matrices, plus the thumbnail strip for choosing one. Ids 10
 * (pixelate) and 16 (blur) are neutral here; the editors add their own slider-driven matrix.
 */
public class ImageFilterEngine {

    private static final String[] FILTER_NAMES = {
            "Normal", "Mono", "Sepia", "Vintage", "Cool", "Warm", "Invert", "Vivid", "Fade", "Noir",
            "Pixelate", "Polaroid", "Retro", "Golden", "Night Vision", "Sunset", "Blur", "Ocean", "Rose", "Neon"
    };

    public interface FilterCallback {
        void onFilterSelected(int filterId, ColorMatrix matrix);
    }

    /**
     * The preset for filterId, then saturation (1 = unchanged), a hue rotation in degrees,
     * contrast (1 = unchanged, scaled about mid grey) and brightness (an offset of -100..100 on the
     * 0..255 channels). Unknown ids get no preset.
     */
    public static ColorMatrix createMasterColorMatrix(int filterId, float brightness, float contrast, float hueDegrees, float saturation) {
        ColorMatrix master = new ColorMatrix(presetArray(filterId));

        if (Math.abs(saturation - 1f) > 0.001f) {
            ColorMatrix sat = new ColorMatrix();
            sat.setSaturation(saturation);
            master.postConcat(sat);
        }

        if (Math.abs(hueDegrees) > 0.001f) {
            double rad = Math.toRadians(hueDegrees);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            float lr = 0.213f, lg = 0.715f, lb = 0.072f;
            master.postConcat(new ColorMatrix(new float[]{
                    lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                    lr + cos * (-lr) + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                    lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                    0, 0, 0, 1, 0
            }));
        }

        float offset = 128f * (1f - contrast) + brightness;
        master.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset,
                0, 0, 0, 1, 0
        }));
        return master;
    }

    private static float[] presetArray(int id) {
        switch (id) {
            case 1: return luminance(1f, 1f, 1f, 0f);
            case 2: return new float[]{
                    0.393f, 0.769f, 0.189f, 0, 0,
                    0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0,
                    0, 0, 0, 1, 0};
            case 3: return new float[]{
                    0.9f, 0.5f, 0.1f, 0, -20,
                    0.3f, 0.8f, 0.1f, 0, -10,
                    0.2f, 0.3f, 0.5f, 0, 0,
                    0, 0, 0, 1, 0};
            case 4: return scale(0.9f, 1.0f, 1.2f, -5, 0, 15);
            case 5: return scale(1.15f, 1.0f, 0.85f, 15, 5, -10);
            case 6: return new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0};
            case 7: return saturationArray(1.8f);
            case 8: return new float[]{
                    0.75f, 0.1f, 0.1f, 0, 30,
                    0.1f, 0.75f, 0.1f, 0, 30,
                    0.1f, 0.1f, 0.75f, 0, 30,
                    0, 0, 0, 1, 0};
            case 9: return luminance(1.5f, 1.5f, 1.5f, -64f);
            case 11: return new float[]{
                    1.438f, -0.062f, -0.062f, 0, -8,
                    -0.122f, 1.378f, -0.122f, 0, 13,
                    -0.016f, -0.016f, 1.483f, 0, -5,
                    0, 0, 0, 1, 0};
            case 12: return new float[]{
                    1.2f, -0.1f, -0.1f, 0, 10,
                    -0.05f, 1.05f, -0.05f, 0, 0,
                    -0.2f, -0.1f, 0.9f, 0, 20,
                    0, 0, 0, 1, 0};
            case 13: return scale(1.2f, 1.05f, 0.7f, 20, 10, 0);
            case 14: return new float[]{
                    0.1f, 0.4f, 0.1f, 0, 0,
                    0.3f, 1.0f, 0.3f, 0, 20,
                    0.1f, 0.4f, 0.1f, 0, 0,
                    0, 0, 0, 1, 0};
            case 15: return scale(1.25f, 0.9f, 0.75f, 25, 0, 10);
            case 17: return scale(0.8f, 1.0f, 1.25f, 0, 10, 25);
            case 18: return scale(1.2f, 0.9f, 1.05f, 25, 0, 15);
            case 19: return new float[]{
                    1.3f, 0, 0.2f, 0, 10,
                    0, 0.8f, 0.2f, 0, 0,
                    0.3f, 0, 1.4f, 0, 20,
                    0, 0, 0, 1, 0};
            default: return scale(1f, 1f, 1f, 0, 0, 0);
        }
    }

    private static float[] scale(float r, float g, float b, float offR, float offG, float offB) {
        return new float[]{
                r, 0, 0, 0, offR,
                0, g, 0, 0, offG,
                0, 0, b, 0, offB,
                0, 0, 0, 1, 0};
    }

    private static float[] luminance(float r, float g, float b, float offset) {
        float lr = 0.299f, lg = 0.587f, lb = 0.114f;
        return new float[]{
                lr * r, lg * r, lb * r, 0, offset,
                lr * g, lg * g, lb * g, 0, offset,
                lr * b, lg * b, lb * b, 0, offset,
                0, 0, 0, 1, 0};
    }

    private static float[] saturationArray(float sat) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(sat);
        return cm.getArray();
    }

    /**
     * A horizontal strip of the 20 filters, each previewed on the sample (or on a colour swatch
     * when there is none). Tapping one highlights it and reports its id with its plain matrix.
     */
    public static View buildFilterSelectionBar(Context ctx, Bitmap sample, int selectedId, FilterCallback cb) {
        float density = ctx.getResources().getDisplayMetrics().density;
        HorizontalScrollView scroller = new HorizontalScrollView(ctx);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.setBackground(AppPanels.getFlatGlass(ctx, true));

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));

        Bitmap thumbSource = null;
        if (sample != null && !sample.isRecycled()) {
            int thumbPx = (int) (64 * density);
            float ratio = Math.min((float) thumbPx / sample.getWidth(), (float) thumbPx / sample.getHeight());
            thumbSource = Bitmap.createScaledBitmap(sample, Math.max(1, (int) (sample.getWidth() * ratio)), Math.max(1, (int) (sample.getHeight() * ratio)), true);
        }

        final LinearLayout[] cells = new LinearLayout[FILTER_NAMES.length];
        int thumbSize = (int) (58 * density);
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            final int id = i;
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cellLp.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
            cell.setLayoutParams(cellLp);

            ImageView iv = new ImageView(ctx);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (thumbSource != null) {
                iv.setImageBitmap(thumbSource);
            } else {
                GradientDrawable swatch = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{Color.parseColor("#F97316"), Color.parseColor("#22C55E"), Color.parseColor("#3B82F6")});
                swatch.setCornerRadius(6 * density);
                iv.setImageDrawable(swatch);
            }
            iv.setColorFilter(new ColorMatrixColorFilter(createMasterColorMatrix(id, 0f, 1f, 0f, 1f)));
            cell.addView(iv, new LinearLayout.LayoutParams(thumbSize, thumbSize));

            TextView label = new TextView(ctx);
            label.setText(FILTER_NAMES[i]);
            label.setTextColor(Color.WHITE);
            label.setTextSize(10.5f);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, (int) (3 * density), 0, 0);
            cell.addView(label);

            cells[i] = cell;
            cell.setOnClickListener(v -> {
                for (int j = 0; j < cells.length; j++) highlightCell(cells[j], j == id, density);
                if (cb != null) cb.onFilterSelected(id, createMasterColorMatrix(id, 0f, 1f, 0f, 1f));
            });
            highlightCell(cell, i == selectedId, density);
            row.addView(cell);
        }
        scroller.addView(row);
        return scroller;
    }

    private static void highlightCell(LinearLayout cell, boolean selected, float density) {
        if (!selected) {
            cell.setBackground(null);
            return;
        }
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(8 * density);
        border.setStroke((int) (2 * density), Color.parseColor("#00D2C4"));
        border.setColor(Color.parseColor("#2600D2C4"));
        cell.setBackground(border);
    }
}
