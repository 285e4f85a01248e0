package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Groups;
import com.quavofen.easytaskapp.notifications.Token;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    String mUID;
    FirebaseUser user;
    FirebaseAuth.AuthStateListener authStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        authStateListener = firebaseAuth -> checkUserStatus(mAuth.getCurrentUser());
        mAuth.addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }

    // method to verify that the user is logged in and from that move to the groups page
    private boolean checkUserStatus(FirebaseUser fUser) {
        if (fUser == null) {
            new Handler().postDelayed(() -> {
                //show login screen after 1 second
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }, 1000);
            return false;
        }
        mUID = fUser.getUid();
        //updates token
        updateToken(FirebaseInstanceId.getInstance().getToken());
        // saving user in shared preferences
        SharedPreferences.Editor editor = getSharedPreferences("SP_USER", MODE_PRIVATE).edit();
        editor.putString("Current_USERID", mUID);
        editor.apply();
        //There are 2 cases - you are either logged in for the first time and the personal group doesn't exist
        //or the personal group exists, so you can treat it as if you logged in from a different session
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference groupsRef = rootRef.child("Groups").child(mUID);

        groupsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot groupDataSnapshot) {
                if (!groupDataSnapshot.exists() || !groupDataSnapshot.hasChildren()) {
                    //first login - create a personal group
                    Groups groups = new Groups(getString(R.string.personal_group), null);
                    groupsRef.setValue(groups).addOnSuccessListener(aVoid ->
                    {
                        // then add the user as the manager of the group
                        Map<String, String> member = new HashMap<>();
                        member.put("status", "manager");
                        rootRef.child("Groups").child(mUID).child("members").child(mUID)
                                .setValue(member).addOnSuccessListener(aVoid1 -> toGroupsPageActivity());
                    });
                } else {
                    groupsRef.removeEventListener(this);
                    toGroupsPageActivity();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return true;
    }

    private void toGroupsPageActivity() {
        //move to groups page after 0.1 sec
        new Handler().postDelayed(() -> {
            startActivity(new Intent(this, GroupsPageActivity.class));
            finish();
        }, 100);
    }

    public void updateToken(String token) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("Tokens");
        Token token1 = new Token(token);
        reference.child(mUID).setValue(token1);
    }
}
