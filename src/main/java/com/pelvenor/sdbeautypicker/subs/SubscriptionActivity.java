package com.pelvenor.sdbeautypicker.subs;

import androidx.appcompat.app.AppCompatActivity;

public class SubscriptionActivity extends AppCompatActivity {
}
