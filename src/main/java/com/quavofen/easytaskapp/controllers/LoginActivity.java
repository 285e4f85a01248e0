/*
 * Hosts the login, sign-up and password-reset screens by swapping fragments into R.id.container,
 * with text views acting as tabs whose bold typeface marks the chosen screen. Clicking a tab
 * replaces the fragment and flips the bold style. A local broadcast named "noAccountClicked", sent
 * by the login fragment, triggers the same switch to sign-up. The receiver is registered only
 * between onStart and onStop, so that broadcast has effect only while the activity is visible.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavofen.easytaskapp.R;

public class LoginActivity extends AppCompatActivity {

    TextView tvLogin, tvSignUp, tvForgotPass;

    /**
     * Reacts only to the action it is registered for and reads no extras. It does the same work as
     * a click on the sign-up tab.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            tvSignUp.setTypeface(null, Typeface.BOLD);
            tvLogin.setTypeface(null, Typeface.NORMAL);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new SignUpFragment()).commit();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        //get a local manager
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // This action string must match the one the login fragment puts on its intent, or the
        // switch to sign-up never happens.
        manager.registerReceiver(receiver, new IntentFilter("noAccountClicked"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //displays login fragment
        FragmentManager fm = getSupportFragmentManager();
        // Runs on every onCreate without checking savedInstanceState, so the login form is the
        // screen shown each time the activity is created.
        fm.beginTransaction().replace(R.id.container, new LoginFragment()).commit();

        //finds all elements in the layout by id.
        tvLogin = findViewById(R.id.loginActivity_tvLogin);
        tvSignUp = findViewById(R.id.loginActivity_tvSignUp);
        tvForgotPass = findViewById(R.id.loginActivity_tvForgotPassword);

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLogin.setTypeface(null, Typeface.BOLD);
                tvSignUp.setTypeface(null, Typeface.NORMAL);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment()).commit();
            }
        });

        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvSignUp.setTypeface(null, Typeface.BOLD);
                tvLogin.setTypeface(null, Typeface.NORMAL);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new SignUpFragment()).commit();
            }
        });

        tvForgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves both typefaces as they were, so whichever tab was bold stays bold while
                // the reset form shows.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new ResetPasswordFragment()).commit();
            }
        });
    }
}
