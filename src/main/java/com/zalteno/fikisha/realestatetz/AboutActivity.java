package com.zalteno.fikisha.realestatetz;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The About screen opened from MainActivity's menu: what the app is, its main features, the
 * installed version and a footer, all in the language chosen through LocaleHelper.
 */
public class AboutActivity extends AppCompatActivity {

    private TextView textViewVersion;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
