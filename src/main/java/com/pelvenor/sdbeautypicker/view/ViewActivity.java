package com.pelvenor.sdbeautypicker.view;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

public class ViewActivity extends AppCompatActivity {
    public static Bitmap mBitmap;
    public static Bitmap inpaintBitmap;
    public static boolean isCallingAPI = false;
}
