package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.quavofen.easytaskapp.R;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Profile Settings Activity
 * Allows the user to change his Username, Profile Image & About section
 */
public class ProfileSettingsActivity extends AppCompatActivity {

    private static final int GALLERY_PICK = 1;

    private EditText etFullName, etAbout;
    private Button btnUpdate;

    private FloatingActionButton fabSetImage;
    CircleImageView civProfileImage;

    private FirebaseAuth firebaseAuth;
    String currentUserID;
    String imageUri = "";

    private DatabaseReference userNameRef, userAboutRef;
    DatabaseReference userImageRef, groupImageRef;
    DatabaseReference rootRef;
    private StorageReference userProfileImagesRef;
    ProgressDialog updateProgressDialog;
    ProgressDialog photoProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);

        initializeFields();

        DatabaseReference userRef = rootRef.child("Users").child(currentUserID);

        btnUpdate.setOnClickListener(view -> updateSettings());
        retrieveUserInfo(userRef);

        //Allows to get an image from the user phone gallery
        fabSetImage.setOnClickListener(view -> {
            Intent galleryIntent = new Intent();
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            startActivityForResult(galleryIntent, GALLERY_PICK);
        });
    }

    // This function init all views in activity_profile_settings XML that have id
    private void initializeFields() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.profile_settings));

        etFullName = findViewById(R.id.profileSettings_etUserName);
        etAbout = findViewById(R.id.profileSettings_etAbout);
        btnUpdate = findViewById(R.id.profileSettings_btnUpdate);
        civProfileImage = findViewById(R.id.profileSettings_civProfileImage);
        fabSetImage = findViewById(R.id.profileSettings_fabSetImage);

        firebaseAuth = FirebaseAuth.getInstance();
        currentUserID = firebaseAuth.getUid();
        rootRef = FirebaseDatabase.getInstance().getReference();
        userProfileImagesRef = FirebaseStorage.getInstance().getReference().child("Profile Images");
    }

    // This function get the user details and put them in the views Vs the database using userRef
    private void retrieveUserInfo(Query userRef) {
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            /**
             * Triggered once with the user details in the database
             */
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ((dataSnapshot.exists()) && (dataSnapshot.hasChild("name"))) {
                    String retrieveUserName = dataSnapshot.child("name").getValue(String.class);
                    // Put user name from database to etFullName
                    etFullName.setText(retrieveUserName);
                }
                if ((dataSnapshot.exists()) && (dataSnapshot.hasChild("image"))) {
                    String retrieveUserImage = dataSnapshot.child("image").getValue(String.class);
                    // if user has his own pic then put it from database to imageUri variable
                    if (retrieveUserImage.length() > 0) {
                        imageUri = retrieveUserImage;
                    }
                    // set picture from database
                    Picasso.get().load(retrieveUserImage).into(civProfileImage);
                }
                if ((dataSnapshot.exists()) && (dataSnapshot.hasChild("about"))) {
                    String retrieveAbout = dataSnapshot.child("about").getValue(String.class);
                    // Put the about of the user from database to etAbout
                    etAbout.setText(retrieveAbout);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    // When user want to update the details (Name, About, Image)
    private void updateSettings() {
        toggleProgressUpdate(true);
        // Get the user details
        String userName = etFullName.getText().toString();
        String about = etAbout.getText() == null ? "" : etAbout.getText().toString();

        // Validate that user name is not null
        if (TextUtils.isEmpty(userName)) {
            toggleProgressUpdate(false);
            etFullName.setError(getString(R.string.please_write_your_user_name_first));
        }
        // Save user details to database and make it show in his profile
        else {
            if (imageUri != null && imageUri.length() <= 0)
                imageUri = null;

            userNameRef = rootRef.child("Users").child(currentUserID).child("name");
            userAboutRef = rootRef.child("Users").child(currentUserID).child("about");

            userNameRef.setValue(userName).addOnSuccessListener(this, aVoid ->
                    userAboutRef.setValue(about).addOnSuccessListener(this, aVoid1 -> {
                        toggleProgressUpdate(false);
                        Toast.makeText(this, R.string.profile_details_updated_successfully, Toast.LENGTH_SHORT).show();
                        startNewIntent();
                    }).addOnFailureListener(e -> showError(e.getMessage()))).addOnFailureListener(e -> showError(e.getMessage()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK && data != null) {
            CropImage.activity(data.getData()).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).setMinCropResultSize(300, 300).start(this);
        }

        // If the user is changing his Profile Pic
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                toggleProgressPhotoLoad(true);

                Uri resultUri = activityResult.getUri();

                StorageReference filePath = userProfileImagesRef.child(currentUserID + ".jpg");

                filePath.putFile(resultUri).addOnSuccessListener(taskSnapshot -> {
                    Toast.makeText(this, getString(R.string.profile_image_uploaded_successfully), Toast.LENGTH_SHORT).show();

                    filePath.getDownloadUrl().addOnSuccessListener(uri -> {
                        imageUri = uri.toString();
                        Picasso.get().load(imageUri).into(civProfileImage); // Put image to civProfileImage

                        userImageRef = rootRef.child("Users").child(currentUserID).child("image");
                        groupImageRef = rootRef.child("Groups").child(currentUserID).child("image");
                        // Put the image also in user UID top of database
                        userImageRef.setValue(imageUri).addOnSuccessListener(this, aVoid ->
                                groupImageRef.setValue(imageUri).addOnSuccessListener(this, aVoid1 -> {
                                    toggleProgressPhotoLoad(false);
                                    Toast.makeText(this, R.string.profile_image_uploaded_successfully, Toast.LENGTH_SHORT).show();
                                }).addOnFailureListener(e -> showError(e.toString()))).addOnFailureListener(e -> showError(e.toString()));
                    }).addOnFailureListener(e -> showError(e.toString()));
                }).addOnFailureListener(e -> showError(e.toString()));
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                showError(activityResult.getError().toString());
            }
        }
    }

    // Toggle progress bar while updating user details in database
    private void toggleProgressUpdate(boolean show) {
        if (updateProgressDialog == null) {
            updateProgressDialog = new ProgressDialog(this);
            updateProgressDialog.setTitle(getString(R.string.update_settings));
            updateProgressDialog.setMessage(getString(R.string.please_wait));
        }
        if (show)
            updateProgressDialog.show();
        else
            updateProgressDialog.dismiss();
    }

    // Toggle progress bar while updating user profile image in database
    final void toggleProgressPhotoLoad(boolean show) {
        if (photoProgressDialog == null) {
            photoProgressDialog = new ProgressDialog(this);
            photoProgressDialog.setTitle(getString(R.string.load_photo));
            photoProgressDialog.setMessage(getString(R.string.please_wait));
        }
        if (show)
            photoProgressDialog.show();
        else
            photoProgressDialog.dismiss();
    }

    // Showing alert message, in place of the progress dialogs of what failed
    final void showError(String errorMsg) {
        if (updateProgressDialog != null) updateProgressDialog.dismiss();
        if (photoProgressDialog != null) photoProgressDialog.dismiss();
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.ok, (dialog, which) -> {
        }).show();
    }

    // Function to set The Intents When go back the activity depends where we came from
    private void startNewIntent() {

        // If we came from GroupPage we want to go back to the GroupPage
        if (getIntent().getStringExtra("homePage") != null && getIntent().getStringExtra("homePage").equals("groupsPage")) {
            Intent goToGroupsActivity = new Intent(this, GroupsPageActivity.class);
            startActivity(goToGroupsActivity);
            finish();
        }
        // If we came from the TaskPage we want to go back to the TaskPage
        else if (getIntent().getStringExtra("homePage") != null && getIntent().getStringExtra("homePage").equals("tasksPage")) {
            String groupID = getIntent().getStringExtra("groupID");
            String groupName = getIntent().getStringExtra("groupName");
            Intent goToTasksActivity = new Intent(this, TasksPageActivity.class);
            goToTasksActivity.putExtra("groupID", groupID);
            goToTasksActivity.putExtra("groupName", groupName);
            startActivity(goToTasksActivity);
            finish();
        }
    }

    // When user press the Back arrow in header
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startNewIntent();
        }
        return super.onOptionsItemSelected(item);
    }

    // When the activity is going to background
    @Override
    protected void onStop() {
        super.onStop();
    }
}
