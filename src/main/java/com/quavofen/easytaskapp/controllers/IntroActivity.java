/*
 * Decides the start of the app. When PreferenceManager reports the intro was already seen, it goes
 * straight to MainActivity. Otherwise it pages through the intro layouts, and on the last page the
 * button records the preference and moves on. toMain finishes this activity, so back never returns
 * to the intro.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.MpagerAdapter;

// launcher: shows the intro pages once, then goes to MainActivity
public class IntroActivity extends AppCompatActivity {

    private final int[] layouts = {R.layout.intro_page1, R.layout.intro_page2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager preferenceManager = new PreferenceManager(this);
        // Returns before setContentView, so a returning user never sees the intro layout.
        if (preferenceManager.checkPreference()) {
            toMain();
            return;
        }
        setContentView(R.layout.activity_intro);
        ViewPager viewPager = findViewById(R.id.intro_viewPager);
        Button btnNext = findViewById(R.id.intro_btnNext);
        viewPager.setAdapter(new MpagerAdapter(layouts, this));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                btnNext.setText(position == layouts.length - 1 ? R.string.page_start : R.string.page_next);
            }
        });
        btnNext.setOnClickListener(view -> {
            int next = viewPager.getCurrentItem() + 1;
            // With two layouts, a press on page 0 gives next = 1 and the pager moves. A press on
            // page 1 gives next = 2, which is not below 2, so the intro ends.
            if (next < layouts.length) viewPager.setCurrentItem(next);
            else {
                preferenceManager.writePreference();
                toMain();
            }
        });
    }

    private void toMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
