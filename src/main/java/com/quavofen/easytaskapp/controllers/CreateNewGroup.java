/*
 * Lets a signed-in user name a new group, optionally give it an image, store it in Firebase and
 * then open or share it. Picking an image starts a chain: gallery, then a square crop, then an
 * upload to Firebase Storage, whose download URL is kept in photoDownloadUri. createGroup later
 * reads that URL when it writes the group. createGroup writes the group, the creator's manager
 * membership and a link under the user. Once the link write succeeds, it opens the group, opens
 * member search or shares an invite. groupID and isCreating carry state between createGroup, its
 * callbacks and onActivityResult.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Groups;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class CreateNewGroup extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    private String currentUserID;
    private DatabaseReference rootRef;
    private Button btnCreateGroup, btnAddMembers;
    private EditText etGroupName;
    private FloatingActionButton fabSetImage;
    CircleImageView civGroupImage;
    /**
     * GALLERY_PICK tags the image-picker request so onActivityResult can route its result to the
     * cropper.
     */
    private static final int GALLERY_PICK = 1, TAKE_PHOTO=2;
    private StorageReference groupImagesRef;
    /**
     * Stays null until an upload and URL lookup both finish; createGroup stores whatever value it
     * holds at the moment of the tap.
     */
    String photoDownloadUri;
    ProgressDialog progressDialog;
    /**
     * Set only after the user's group link is written, so onActivityResult treats a non-null value
     * as proof that a group exists to open.
     */
    private String groupID;
    /**
     * Set when creation starts and cleared only on failure, so repeated taps after a success
     * cannot push a second group.
     */
    private boolean isCreating;
    /**
     * Tags the share chooser so its return can be told apart from the image requests.
     */
    private static int REQUEST_LINK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_group);

        //custom action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.create_new_group));

        // Must run before the listeners below, which read the views and Firebase references it
        // assigns.
        initializedFields();

        // click for the pick image button
        fabSetImage.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, GALLERY_PICK);
        });


        // Mode 0 creates the group and then opens it directly.
        btnCreateGroup.setOnClickListener(view -> createGroup(0));

        //open a dialog to choose send link or search for friends
        btnAddMembers.setOnClickListener(view -> {
            // Builds the chooser dialog; its two buttons call createGroup with modes 1 (search
            // friends) and 2 (share link).
            View view1 = View.inflate(this, R.layout.alertdialog_add_members, null);
            Button btnSearchFriends = view1.findViewById(R.id.createGroup_btnSearchFriends);
            Button btnSendLinkInvitation = view1.findViewById(R.id.createGroup_btnSendLinkInvitation);
            btnSearchFriends.setOnClickListener(view2 -> createGroup(1));
            btnSendLinkInvitation.setOnClickListener(view2 -> createGroup(2));

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.add_members))
                    .setView(view1)
                    .show();
        });
    }

    private void initializedFields() {
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        rootRef = FirebaseDatabase.getInstance().getReference();
        // Requires a signed-in user, because getCurrentUser returns null when nobody is signed in.
        currentUserID = currentUser.getUid();

        btnCreateGroup = findViewById(R.id.createGroup_btnCreateGroup);
        btnAddMembers = findViewById(R.id.createGroup_btnAddMembers);

        etGroupName = findViewById(R.id.createGroup_etGroupName);

        fabSetImage = findViewById(R.id.createGroup_fabSetImage);
        civGroupImage = findViewById(R.id.createGroup_civGroupImage);

        // Storage folder that receives every cropped group image.
        groupImagesRef = FirebaseStorage.getInstance().getReference().child("Groups Images");
    }

    /**
     * Shares a plain-text invitation with the store link through the system chooser. It uses
     * REQUEST_LINK so that, on return, onActivityResult opens the newly created group.
     */
    private void onInviteClicked() {

        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "EasyTask");
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.let_me_recommend_you) + " https://play.google.com/store/apps/details?id=com.quavofen.easytaskapp" + "\n\n");
            startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.choose_one)), REQUEST_LINK);
        } catch (Exception e) {
        }
    }


    // check which btn clicked and act behavior
    private void createGroup(int btnClicked) {
        // An empty name only flags the field; nothing is written and isCreating stays unchanged.
        String groupName = etGroupName.getText().toString();
        if (TextUtils.isEmpty(groupName)) {
            etGroupName.setError(getString(R.string.write_group_name_first));
        } else if (!isCreating) {
            isCreating = true;
            Groups groups = new Groups(groupName, photoDownloadUri);

            // push() generates a unique key on the client, so the id is known before any write
            // reaches the server and can be reused for all three writes.
            DatabaseReference refPush = rootRef.child("Groups").push();
            String groupIdGenerated = refPush.getKey();

            // This write is not awaited; only the user-link write below decides success.
            refPush.setValue(groups);

            Map memberStatus = new HashMap();
            memberStatus.put("status", "manager");
            // The creator is recorded under the group's members with status "manager".
            rootRef.child("Groups").child(groupIdGenerated).child("members").child(currentUserID).setValue(memberStatus);

            // Navigation waits for this write, which links the group id under the current user's
            // groups.
            rootRef.child("Users").child(currentUserID).child("groups").child(groupIdGenerated).child("id").setValue(groupIdGenerated).addOnSuccessListener(aVoid -> {

                groupID = groupIdGenerated;

                switch (btnClicked) {

                    // Mode 0 waits 1000 ms before opening TasksPageActivity with the new id, then
                    // closes this screen.
                    case 0:

                        // open group immediately
                        new Handler().postDelayed(() -> {
                            Intent intent = new Intent(this, TasksPageActivity.class);
                            intent.putExtra("groupID", groupID);
                            startActivity(intent);
                            finish();
                            Toast.makeText(this, R.string.group_created_successfully, Toast.LENGTH_SHORT).show();
                        }, 1000);
                        break;

                    case 1:
                        // search friends
                        Intent intent = new Intent(this, AddMembersActivity.class);
                        // AddMembersActivity receives both the id and the typed name, and this
                        // screen closes.
                        intent.putExtra("groupID", groupIdGenerated);
                        intent.putExtra("groupName", groupName);
                        startActivity(intent);
                        finish();
                        Toast.makeText(this, R.string.group_created_successfully, Toast.LENGTH_SHORT).show();
                        break;

                    case 2:
                        // send link for invite group
                        onInviteClicked();
                        Toast.makeText(this, R.string.group_created_successfully, Toast.LENGTH_SHORT).show();
                        break;
                }

            }).addOnFailureListener(error -> {
                // Clears the guard so the user can tap again after a failed link write.
                isCreating = false;
                Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    // activity result for the invite link and for the crop image when set image group
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code from the chooser, including a cancel, opens the group once groupID has
        // been set.
        if(requestCode == REQUEST_LINK) {
            if (groupID != null) {
                Intent intent = new Intent(this, TasksPageActivity.class);
                intent.putExtra("groupID", groupID);
                startActivity(intent);
                finish();
                Toast.makeText(this, R.string.group_created_successfully, Toast.LENGTH_SHORT).show();
            }
        }

        // Forwards the picked image to the cropper with a 1:1 ratio and a minimum of 300 by 300
        // pixels. Its result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE below.
        if (requestCode == GALLERY_PICK && resultCode == RESULT_OK && data != null) {
            CropImage.activity(data.getData())
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setMinCropResultSize(300, 300)
                    .start(this);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                toggleProgress(true);
                Uri uri = result.getUri();
                // A fresh database push key serves only as a unique file name, giving "<key>.jpg"
                // inside the group images folder.
                StorageReference filePath = groupImagesRef.child(rootRef.push().getKey() + ".jpg");

                // Uploading and fetching the download URL are two separate steps. The progress
                // dialog stays up until the second one succeeds, or until either step fails.
                filePath.putFile(uri).addOnSuccessListener(taskSnapshot -> {
                    Toast.makeText(this, R.string.profile_image_uploaded_successfully, Toast.LENGTH_SHORT).show();
                    filePath.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // Kept for createGroup, which writes it into the Groups record.
                            photoDownloadUri = uri.toString();
                            Picasso.get().load(photoDownloadUri).into(civGroupImage);
                            toggleProgress(false);
                            Toast.makeText(CreateNewGroup.this, R.string.image_uploaded, Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(exception -> {
                        toggleProgress(false);
                        showError(exception.toString());
                    });
                }).addOnFailureListener(exception -> {
                    toggleProgress(false);
                    showError(exception.toString());
                });

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                showError(error.toString());
            }
        }


    }

    // set progress for showing the image update while updating outside
    final void toggleProgress(boolean toggle) {
        // The dialog is built once and then reused for every later show and dismiss.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getString(R.string.set_group_image));
            progressDialog.setMessage(getString(R.string.your_group_image_is_updating));
        }
        if (toggle) progressDialog.show(); else progressDialog.dismiss();
    }

    /**
     * Shows a modal error whose OK button only closes it.
     */
    private void showError(String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(errorMessage)
                .setPositiveButton("OK", (dialogInterface, i) -> { })
                .show();
    }

}
