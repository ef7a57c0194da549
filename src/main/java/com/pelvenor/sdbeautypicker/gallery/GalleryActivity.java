package com.pelvenor.sdbeautypicker.gallery;

import androidx.appcompat.app.AppCompatActivity;

public class GalleryActivity extends AppCompatActivity {
}
