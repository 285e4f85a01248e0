/*
 * Shows the signed-in user's notifications from the Realtime Database node Notifications/<uid> in
 * a RecyclerView driven by a FirebaseUI adapter. onCreate resolves the user and reference, then
 * builds the adapter. onStart starts the adapter after a short delay, scrolls to the far end, and
 * attaches a child listener that refreshes the list on any change; onStop undoes both. The home
 * arrow returns either to the tasks page of a given group or to the groups page, depending on
 * extras passed in the launching intent.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.NotificationAdapter;
import com.quavofen.easytaskapp.models.Notification;

public class NotificationsActivity extends AppCompatActivity {

    DatabaseReference notificationsRef;
    private ChildEventListener notificationsListener;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    private String currentUserID;

    private RecyclerView rvNotifications;
    private FirebaseRecyclerAdapter<Notification, NotificationAdapter.NotificationViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        //show back arrow icon in the action bar and change its title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.notifications));

        // Must run before the options are built, because it sets notificationsRef and
        // rvNotifications, which are used below. It needs a signed-in user, since getUid() is
        // called on the current user.
        initializedFields();

        //prepare database recycler view content
        FirebaseRecyclerOptions.Builder<Notification> builder = new FirebaseRecyclerOptions.Builder<>();
        FirebaseRecyclerOptions<Notification> options = builder.setQuery(notificationsRef, Notification.class).build();
        adapter = new NotificationAdapter(options);
        rvNotifications.setAdapter(adapter);
        // Reverse layout lays items out from the bottom, so adapter position 0 sits at the bottom
        // and the last position at the top of the list.
        rvNotifications.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adapter == null)
            return;

        // start listening and scroll to the end of the list after short delays
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter fills from the query only after startListening, and the outer
                // handler posts this call to run 100 ms later on the main thread.
                adapter.startListening();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Waits another 100 ms for items to arrive, then scrolls to the last
                        // position; with 5 items that is position 4. With 0 or 1 items, nothing
                        // scrolls.
                        if (adapter.getItemCount() > 1)
                            rvNotifications.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }, 100);
            }
        }, 100);

        // The returned listener is kept so onStop can detach it. Each callback, including
        // onCancelled, just redraws all rows.
        notificationsListener = notificationsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // notificationsListener stays null if onStart returned early because adapter was null,
        // hence both checks.
        if (adapter != null)
            adapter.stopListening();
        if (notificationsListener != null)
            notificationsRef.removeEventListener(notificationsListener);
    }

    private void initializedFields() {
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        currentUserID = currentUser.getUid();
        notificationsRef = FirebaseDatabase.getInstance().getReference()
                .child("Notifications")
                .child(currentUserID);
        rvNotifications = findViewById(R.id.notificationsActivity_rvContainerNotifications);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            //if the user entered to this page from a certain group clicking the notifications icon, he will get back to the same group
            if (getIntent().getStringExtra("homePage") != null && getIntent().getStringExtra("homePage").equals("tasksPage")) {
                String groupId = getIntent().getStringExtra("groupID");
                String groupName = getIntent().getStringExtra("groupName");
                // Passes along the same groupID and groupName extras this activity received, so
                // the tasks page opens on that group.
                Intent intent = new Intent(this, TasksPageActivity.class);
                intent.putExtra("groupID", groupId);
                intent.putExtra("groupName", groupName);
                startActivity(intent);
            }
            //if user came here by groups page, just go back there
            else {
                startActivity(new Intent(this, GroupsPageActivity.class));
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
