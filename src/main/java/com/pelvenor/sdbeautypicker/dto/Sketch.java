package com.pelvenor.sdbeautypicker.dto;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class Sketch {
    public String getPrompt() { return ""; }
    public String getNegPrompt() { return ""; }
    public Bitmap getImgPreview() { return null; }
    public Bitmap getImgReference() { return null; }
    public Bitmap getImgBackground() { return null; }
    public Bitmap getImgPaint() { return null; }
    public Bitmap getImgBgRef() { return null; }
    public Bitmap getImgInpaintMask() { return null; }
    public void setImgInpaintMask(Bitmap bitmap) { }
    public RectF getRectInpaint(int sdSize) { return null; }
    public static Bitmap getInpaintMaskFromPaint(Sketch sketch) { return null; }
}
