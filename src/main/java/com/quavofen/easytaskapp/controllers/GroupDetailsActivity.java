/*
 * Shows one group's name, picture and member list, and shows the add-members button only to
 * managers. The group ID and name come from intent extras. A single read of Groups/{groupID} picks
 * the picture and decides whether the signed-in user is a manager, and the member adapter is built
 * only after that read returns, so onStart and onStop must cope with a null adapter. Leaving the
 * screen goes either to this group's tasks page or to the groups page, depending on the homePage
 * extra.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.MemberShowAdapter;
import com.quavofen.easytaskapp.models.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupDetailsActivity extends AppCompatActivity {

    /**
     * Kept from the intent so the add-members button and back navigation can pass them on.
     */
    private String groupID, groupName;
    /**
     * Null until the group read returns.
     */
    private MemberShowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.page_group_details));

        groupID = getIntent().getStringExtra("groupID");
        groupName = getIntent().getStringExtra("groupName");
        // Precondition: a user is signed in.
        String currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference groupRef = FirebaseDatabase.getInstance().getReference().child("Groups").child(groupID);

        TextView tvGroupName = findViewById(R.id.groupDetails_tvGroupName);
        CircleImageView civGroupImage = findViewById(R.id.groupDetails_civGroupImage);
        RecyclerView rvMembers = findViewById(R.id.groupDetails_rvMembers);
        FloatingActionButton fabAddMembers = findViewById(R.id.groupDetails_fabAddMembers);
        tvGroupName.setText(groupName);
        rvMembers.setLayoutManager(new LinearLayoutManager(this));
        fabAddMembers.setOnClickListener(view -> startActivity(new Intent(this, AddMembersActivity.class)
                .putExtra("groupID", groupID).putExtra("groupName", groupName)));

        // image, and the members list once we know if the user is a manager
        groupRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("image"))
                    Picasso.get().load(dataSnapshot.child("image").getValue().toString()).into(civGroupImage);
                else civGroupImage.setImageResource(R.drawable.multiple_users);

                // String.valueOf turns a missing status into the text "null". So a stored
                // "member", or no node for this user, gives false, and only the exact text
                // "manager" gives true.
                boolean isManager = "manager".equals(String.valueOf(dataSnapshot.child("members")
                        .child(currentUserID).child("status").getValue()));
                if (isManager) fabAddMembers.setVisibility(View.VISIBLE);

                FirebaseRecyclerOptions<User> options = new FirebaseRecyclerOptions.Builder<User>()
                        .setQuery(groupRef.child("members"), User.class).build();
                // The manager flag comes from this one read only, so a later change of role shows
                // only after the activity is created again.
                adapter = new MemberShowAdapter(options, groupID, GroupDetailsActivity.this, isManager);
                rvMembers.setAdapter(adapter);
                // Started here because onStart already ran while adapter was still null. Later
                // returns to the screen go through onStart.
                adapter.startListening();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check covers the first onStart, which runs before the group read has created
        // the adapter.
        if (adapter != null) adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adapter != null) adapter.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // back to the page we came from
    @Override
    public void onBackPressed() {
        // Only the exact extra "tasksPage" returns to TasksPageActivity, which is given groupID
        // and groupName again. A missing or other value goes to the groups page.
        if ("tasksPage".equals(getIntent().getStringExtra("homePage")))
            startActivity(new Intent(this, TasksPageActivity.class)
                    .putExtra("groupID", groupID).putExtra("groupName", groupName));
        else startActivity(new Intent(this, GroupsPageActivity.class));
        finish();
    }
}
