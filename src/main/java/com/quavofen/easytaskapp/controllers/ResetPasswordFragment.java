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
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.quavofen.easytaskapp.R;

/**
 * Reset Password Fragment
 * Responsible to let user to rest his password in case they forgot it
 */
public class ResetPasswordFragment extends Fragment {

    private EditText etEmail;
    private Button btnSend;

    private FirebaseAuth firebaseAuth;
    ProgressDialog progressDialog;

    // OnCreateView init all the views in fragment_reset_password XML and run process to reset password
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reset_password, container, false);

        // Init Views that have id
        etEmail = rootView.findViewById(R.id.resetPassword_etEmail);
        btnSend = rootView.findViewById(R.id.resetPassword_btnSend);

        firebaseAuth = FirebaseAuth.getInstance();

        btnSend.setOnClickListener(view -> {
            if (!isEmailValid())
                return;

            // Send the email validation regarding to reset password
            firebaseAuth.sendPasswordResetEmail(getEmail()).addOnSuccessListener(aVoid -> {
                Toast.makeText(getContext(), R.string.please_check_your_email_account, Toast.LENGTH_SHORT).show();
                // Start the LoginActivity
                startActivity(new Intent(getContext(), LoginActivity.class));
            }).addOnFailureListener(e -> {
                showError(getString(R.string.there_is_no_user_corresponding_to_this_email));
            });
        });

        return rootView;
    }

    // Return the user email value
    private String getEmail() {
        return etEmail.getText().toString();
    }

    // Validate that email field that user writes is correct
    private boolean isEmailValid() {
        boolean emailOK = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();

        if (!emailOK)
            etEmail.setError(getString(R.string.please_provide_valid_email_adress));
        else
            etEmail.setError(null);

        return emailOK;
    }

    // Toggle the progress bar while sending and validating email
    private void toggleProgress(boolean show) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loging_you_in));
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        if (show)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    // Showing alert message
    private void showError(String errorMsg) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.ok, (dialog, which) -> {
        }).show();
    }
}
