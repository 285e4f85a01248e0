package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Groups;
import com.quavofen.easytaskapp.models.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign up Fragment
 * Responsible to let user to sign up to the app (register a new user).
 */
public class SignUpFragment extends Fragment {

    private EditText etUserName, etPassword, etEmail;
    private CheckBox checkBox;
    ProgressDialog signUpProgressDialog;
    ProgressDialog loginProgressDialog;

    // OnCreateView and init views in fragment_sign_up XML and run the processes needed to sign up
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        initializeFields(view);

        // etUserName accepts only the characters listed in R.string.a_Z
        InputFilter[] filters = {DigitsKeyListener.getInstance(getString(R.string.a_Z))};
        etUserName.setFilters(filters);

        // OnClickListener of Register button
        view.findViewById(R.id.signUp_btnSignUp).setOnClickListener(v -> register());

        return view;
    }

    // Init all views in XML that have id to variables
    private void initializeFields(View view) {
        etUserName = view.findViewById(R.id.signUp_etUserName);
        etPassword = view.findViewById(R.id.signUp_etPassword);
        etEmail = view.findViewById(R.id.signUp_etEmail);
    }

    // Register a new user to app to Firebase authentication and database
    private void register() {
        // Validate that email, password and user name fields are fulfill correctly
        if (!isEmailValid() | !isPasswordValid())
            return;
        if (!isUserNameValid())
            return;

        //Start The Progress Bar
        toggleProgress(true, getString(R.string.sign_you_up));

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(getEmail(), getPassword())
                .addOnSuccessListener(authResult -> {
                    //Stop The Progress Bar

                    toggleProgress(false, getString(R.string.sign_you_up));
                    // If user successfully register, set details to database
                    String currentUserId = FirebaseAuth.getInstance().getUid();
                    DatabaseReference userRef = FirebaseDatabase.getInstance()
                            .getReference();

                    // Create new user and insert it to database
                    User user = new User(currentUserId, getUserName(), ".", null, "false");

                    userRef.child("Users").child(currentUserId).setValue(user);

                    // Create a personal group for the user that signed up
                    Groups groups = new Groups(getString(R.string.personal_group), null);

                    DatabaseReference groupRef = userRef.child("Groups").child(currentUserId);
                    String groupKey = groupRef.getKey();
                    groupRef.setValue(groups);
                    userRef.child("Users").child(currentUserId).child("groups").child(groupKey).child("id").setValue(groupKey);

                    // Set the status that the user that register to the group has
                    Map<String, Object> statusUser = new HashMap<>();
                    statusUser.put("status", "manager");
                    userRef.child("Groups").child(groupKey).child("members").child(currentUserId).setValue(statusUser);

                    // Call login function to auto login user that registered to the app
                    login();
                })
                .addOnFailureListener(e -> {
                    //Stop The Progress Bar
                    toggleProgress(false, getString(R.string.sign_you_up));
                    showError(e.getMessage());
                });
    }

    // After register the app automatically login the user to GroupActivity
    private void login() {
        // Validate that email and password fields in Login frame are fulfill correctly
        if (!isEmailValid() | !isPasswordValid())
            return;

        //Toggle show the progress bar for the user
        toggleLoginProgress(true, getString(R.string.loging_you_in));

        FirebaseAuth.getInstance().signInWithEmailAndPassword(getEmail(), getPassword())
                .addOnSuccessListener(authResult -> {

                    //Hide the progress bar
                    toggleLoginProgress(false, getString(R.string.loging_you_in));
                    // Start The GroupsPageActivity
                    Intent intent = new Intent(getContext(), GroupsPageActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    getActivity().finish();
                })
                .addOnFailureListener(e -> {

                    //Hide the progress bar
                    toggleLoginProgress(false, getString(R.string.loging_you_in));
                    showError(getString(R.string.no_user_corresponding_to_those_details));
                });
    }

    // Return the values from EditText (password, email and user name)
    private String getPassword() {
        return etPassword.getText().toString();
    }

    public String getUserName() {
        return etUserName.getText().toString();
    }

    private String getEmail() {
        return etEmail.getText().toString();
    }

    // Return true if getUserName size is> 2 otherwise false
    private boolean isUserNameValid() {
        boolean isValid = getUserName().length() > 2;

        if (!isValid)
            etUserName.setError(getString(R.string.please_enter_a_valid_user_name));
        else
            etUserName.setError(null);

        return isValid;
    }

    // Return true if the email matches the email address pattern otherwise false
    private boolean isEmailValid() {
        boolean emailOK = Patterns.EMAIL_ADDRESS.matcher(getEmail()).matches();

        if (!emailOK)
            etEmail.setError(getString(R.string.please_provide_a_valid_email_adress));
        else
            etEmail.setError(null);

        return emailOK;
    }

    // Return true if password size is> 5 otherwise false
    private boolean isPasswordValid() {
        boolean passwordOK = getPassword().length() >= 6;

        if (!passwordOK)
            etPassword.setError(getString(R.string.password_must_contain_at_least_6_characters));
        else
            etPassword.setError(null);

        return passwordOK;
    }

    // Toggle show progress bar while inserting user details to database
    private void toggleProgress(boolean show, String title) {
        if (signUpProgressDialog == null) {
            signUpProgressDialog = new ProgressDialog(getContext());
            signUpProgressDialog.setTitle(title);
            signUpProgressDialog.setMessage(getString(R.string.please_wait));
        }
        if (show)
            signUpProgressDialog.show();
        else
            signUpProgressDialog.dismiss();
    }

    // Toggle show progress bar while checking user details during login with same email and password that user used while register
    private void toggleLoginProgress(boolean show, String title) {
        if (loginProgressDialog == null) {
            loginProgressDialog = new ProgressDialog(getContext());
            loginProgressDialog.setTitle(title);
            loginProgressDialog.setMessage(getString(R.string.please_wait));
        }
        if (show)
            loginProgressDialog.show();
        else
            loginProgressDialog.dismiss();
    }

    // Showing alert message
    private void showError(String errorMsg) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.ok, (dialog, which) -> {
        }).show();
    }
}
