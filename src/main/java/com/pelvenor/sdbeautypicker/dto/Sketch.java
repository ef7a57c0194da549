package com.pelvenor.sdbeautypicker.dto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.pelvenor.sdbeautypicker.Utils;

/**
 * What one request is made from: the prompts, the picture (background), the layer painted over it
 * (paint, transparent where nothing is drawn) and both together (preview).
 */
public class Sketch {
    /** How far, in pixels, the inpaint mask reaches beyond the painted strokes. */
    static final int MASK_RECOVER = 8;

    private final String prompt;
    private final String negPrompt;
    private final Bitmap imgBackground;
    private final Bitmap imgPaint;
    private final Bitmap imgPreview;
    private Bitmap imgInpaintMask;

    public Sketch(String prompt, String negPrompt, Bitmap imgBackground, Bitmap imgPaint) {
        this.prompt = prompt;
        this.negPrompt = negPrompt;
        this.imgBackground = imgBackground;
        this.imgPaint = imgPaint;
        if (imgBackground != null && imgPaint != null) {
            imgPreview = imgBackground.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(imgPreview).drawBitmap(imgPaint, null,
                    new RectF(0, 0, imgPreview.getWidth(), imgPreview.getHeight()), null);
        } else {
            imgPreview = imgBackground;
        }
    }

    public String getPrompt() {
        return prompt;
    }

    public String getNegPrompt() {
        return negPrompt;
    }

    public Bitmap getImgBackground() {
        return imgBackground;
    }

    public Bitmap getImgPaint() {
        return imgPaint;
    }

    public Bitmap getImgPreview() {
        return imgPreview;
    }

    /** No reference picture is drawn in this app. */
    public Bitmap getImgReference() {
        return null;
    }

    /** No background-with-reference picture is drawn in this app. */
    public Bitmap getImgBgRef() {
        return null;
    }

    public Bitmap getImgInpaintMask() {
        return imgInpaintMask;
    }

    public void setImgInpaintMask(Bitmap imgInpaintMask) {
        this.imgInpaintMask = imgInpaintMask;
    }

    /** White where the sketch is painted (grown by MASK_RECOVER pixels), black elsewhere. */
    public static Bitmap getInpaintMaskFromPaint(Sketch sketch) {
        return Utils.getDilationMask(sketch.getImgPaint(), MASK_RECOVER);
    }

    /**
     * The box around the painted area of the background (the whole picture when nothing is
     * painted), its shorter side grown so that, scaled to sdSize on the longer side, it is a
     * multiple of 64 as the request asks, then moved and cut to lie inside the picture.
     */
    public RectF getRectInpaint(int sdSize) {
        int width = imgBackground.getWidth();
        int height = imgBackground.getHeight();
        Bitmap paint = Bitmap.createScaledBitmap(imgPaint, width, height, false);
        int[] pixels = new int[width * height];
        paint.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) != 0) {
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
                top = Math.min(top, i / width);
                bottom = Math.max(bottom, i / width);
            }
        }
        if (right < 0) {
            return new RectF(0, 0, width, height);
        }
        float boxWidth = right - left + 1;
        float boxHeight = bottom - top + 1;
        float longSide = Math.max(boxWidth, boxHeight);
        float shortSide = (float) (Math.ceil(Math.min(boxWidth, boxHeight) / longSide * sdSize / 64.0) * 64 * longSide / sdSize);
        if (boxWidth >= boxHeight) {
            boxHeight = shortSide;
        } else {
            boxWidth = shortSide;
        }
        return inside((left + right + 1) / 2f, (top + bottom + 1) / 2f, Math.min(boxWidth, width), Math.min(boxHeight, height), width, height);
    }

    private static RectF inside(float centerX, float centerY, float boxWidth, float boxHeight, int width, int height) {
        float left = Math.max(0, Math.min(centerX - boxWidth / 2, width - boxWidth));
        float top = Math.max(0, Math.min(centerY - boxHeight / 2, height - boxHeight));
        return new RectF(Math.round(left), Math.round(top), Math.round(left + boxWidth), Math.round(top + boxHeight));
    }
}
