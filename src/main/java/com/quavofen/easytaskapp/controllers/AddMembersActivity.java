/*
 * Shows users from the Firebase "Users" node in a RecyclerView through MemberAdapter, so that
 * members can be added to the group whose ID and name arrive as intent extras. onCreate must call
 * initializedFields before it builds the first query, because that query and the adapter read the
 * fields it sets. Typing in the toolbar SearchView replaces the adapter with one bound to a query
 * on user names. onStart and onStop pair adapter listening with two child listeners that refresh
 * the list. The Done button and the up arrow both return to TasksPageActivity with the same group
 * ID.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.MemberAdapter;
import com.quavofen.easytaskapp.models.User;

public class AddMembersActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Reassigned on every search text change, so the Firebase listeners always refresh whichever
     * adapter is currently attached.
     */
    private FirebaseRecyclerAdapter<User, MemberAdapter.MemberViewHolder> adapter;
    private FloatingActionButton fabDone;
    private String filter;
    private FirebaseAuth firebaseAuth;
    private String groupID;
    private String groupName;
    private DatabaseReference groupsRef;
    private Query membersRootRef;
    private RecyclerView rvMembers;
    /**
     * The returned listener instances are kept so that onStop can detach exactly the ones that
     * onStart registered.
     */
    private ChildEventListener groupListener, usersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_members);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.add_members_to_group));
        initializedFields();
        FirebaseRecyclerOptions.Builder<User> options = new FirebaseRecyclerOptions.Builder<>();
        // Lists only users whose isVerify child equals the string "true", ordered by that child.
        options.setQuery(this.membersRootRef.orderByChild("isVerify").equalTo("true"), User.class);
        // The group ID and name are handed to the adapter together with the query options.
        this.adapter = new MemberAdapter(options.build(), this.groupID, this.groupName);
        this.rvMembers.setAdapter(this.adapter);
        this.rvMembers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Opens the task page for the same group, and finish() keeps this screen out of the back
        // stack.
        this.fabDone.setOnClickListener(view -> {
            Intent intent = new Intent(this, TasksPageActivity.class);
            intent.putExtra("groupID", this.groupID);
            startActivity(intent);
            finish();
        });
        this.rvMembers.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The button is shown only while the list is idle and is hidden during any drag or
                // fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AddMembersActivity.this.fabDone.show();
                } else {
                    AddMembersActivity.this.fabDone.hide();
                }
            }
        });
    }

    private void initializedFields() {
        // Both values come from the launching intent, and groupID is later used as the child key
        // under "Groups".
        this.groupID = getIntent().getStringExtra("groupID");
        this.groupName = getIntent().getStringExtra("groupName");
        this.rvMembers = findViewById(R.id.addMembers_rvContainerMembers);
        this.fabDone = findViewById(R.id.addMembers_fabDone);
        this.firebaseAuth = FirebaseAuth.getInstance();
        this.membersRootRef = FirebaseDatabase.getInstance().getReference().child("Users");
        this.groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start listening only when an adapter exists, since the adapter is built in onCreate.
        if (this.adapter != null) {
            this.adapter.startListening();
        }
        // Any add, change, move or removal under this group's node, and also cancellation, forces
        // a full rebind of the visible rows.
        this.groupListener = this.groupsRef.child(this.groupID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }
        });
        // Watches the whole "Users" node, so a change to any user refreshes the list even if it is
        // outside the current query.
        this.usersListener = this.membersRootRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AddMembersActivity.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.adapter != null) {
            this.adapter.stopListening();
        }
        // The same group path and the stored instance must be used, or the listener stays attached
        // after the activity stops.
        this.groupsRef.child(this.groupID).removeEventListener(this.groupListener);
        this.membersRootRef.removeEventListener(this.usersListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_member_menu, menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit to the SearchView's default action, because filtering
        // already runs on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The old adapter stops listening before it is replaced, so two queries do not feed the
        // list at once.
        this.adapter.stopListening();
        if (this.adapter != null) {
            FirebaseRecyclerOptions.Builder<User> options = new FirebaseRecyclerOptions.Builder<>();
            // "\uf8ff" closes the range so every name starting with the typed text matches
            options.setQuery(FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("name").startAt(newText).endAt(newText + "\uf8ff"), User.class);
            this.adapter = new MemberAdapter(options.build(), this.groupID, this.groupName);
            this.rvMembers.setAdapter(this.adapter);
            // Attaches a fresh vertical layout manager with each new adapter.
            this.rvMembers.setLayoutManager(new LinearLayoutManager(this));
            this.adapter.startListening();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow does the same thing as the Done button and returns to this group's
        // tasks.
        if (android.R.id.home == item.getItemId()) {
            Intent intent = new Intent(this, TasksPageActivity.class);
            intent.putExtra("groupID", this.groupID);
            startActivity(intent);
            finish();
        }
        // The superclass result is returned for every item, including home.
        return super.onOptionsItemSelected(item);
    }
}
