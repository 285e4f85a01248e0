/*
 * Collects an email and password, checks them locally, then signs in through Firebase
 * Authentication while a progress dialog shows. On success it opens MainActivity and finishes the
 * hosting activity. On failure it shows an error dialog and turns the error text into a sign-up
 * prompt. Tapping that text sends the "noAccountClicked" local broadcast that LoginActivity uses
 * to switch to the sign-up screen. login() depends on onCreateView having run first, since it
 * reads the views found there.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.utils.IO;

public class LoginFragment extends Fragment {

    CheckBox checkBox;
    Button btnLogin;
    private TextView tvError;
    ProgressDialog progressDialog;
    EditText etEmail, etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the view of the fragment
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        //finds all elements in the fragment layout
        etEmail = rootView.findViewById(R.id.login_etEmail);
        etPassword = rootView.findViewById(R.id.login_etPassword);
        btnLogin = rootView.findViewById(R.id.login_btnLogin);
        tvError = rootView.findViewById(R.id.login_tvError);

        // onClick of the button attempts to let the user in to the app if the email and password are valid and everything went properly.
        btnLogin.setOnClickListener(view -> login());

        // The receiver in LoginActivity matches on the action alone and does not read the
        // "clicked" extra.
        tvError.setOnClickListener(view -> {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent("noAccountClicked");
            intent.putExtra("clicked", "true");
            manager.sendBroadcast(intent);
        });

        return rootView;
    }

    private void login() {
        // The non-short-circuit | makes both checks run, so both fields get their error marks at
        // once. With || an invalid email would hide an empty-password error.
        if (!isEmailValid() | !isPasswordValid())
            return;

        boolean isOnline = IO.isOnline();

        if (isOnline) {
            toggleProgress(true);

            FirebaseAuth.getInstance().signInWithEmailAndPassword(getEmail(), getPassword())
                    .addOnSuccessListener(authResult -> {
                        // The sign-in callback can arrive after the fragment is detached, when
                        // getContext() and getActivity() return null and getString() throws, so
                        // the result is dropped in that case.
                        if (!isAdded()) return;
                        toggleProgress(false);
                        Intent intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        getActivity().finish();
                    })
                    .addOnFailureListener(e -> {
                        if (!isAdded()) return;
                        toggleProgress(false);
                        showError(getString(R.string.no_user_corresponding_to_those_details));
                        // Turns the error label into the tappable sign-up prompt wired in
                        // onCreateView.
                        tvError.setText(R.string.dont_have_an_account_sign_up);
                    });
        } else {
            IO.showAlertDialogOffline(getContext());
        }
    }

    private String getPassword() {
        return etPassword.getText().toString();
    }

    private String getEmail() {
        return etEmail.getText().toString();
    }

    private boolean isEmailValid() {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();
        if (!valid)
            etEmail.setError(getString(R.string.invalid_email_adress));
        else
            etEmail.setError(null);
        return valid;
    }

    private boolean isPasswordValid() {
        // Any non-empty text passes, including text made only of spaces, since length is the only
        // rule.
        boolean valid = getPassword().length() >= 1;
        if (!valid)
            etPassword.setError(getString(R.string.password_cant_be_empty));
        else
            etPassword.setError(null);
        return valid;
    }

    private void toggleProgress(boolean enabled) {
        // toggles the progress dialog on or off
        if (progressDialog == null) {
            // The dialog is created once on first use and then reused, so show and dismiss always
            // act on the same dialog.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loging_you_in));
            progressDialog.setMessage(getString(R.string.please_wait));
        }

        if (enabled)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    private void showError(String errorMessage) {
        //produce error dialog
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                }).show();
    }


}
