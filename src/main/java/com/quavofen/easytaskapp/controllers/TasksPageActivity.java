/*
 * Shows one group's work: a horizontal strip of member pictures from Groups/{groupID}/members, and
 * a bottom navigation that swaps my-tasks, group-tasks and chat fragments in one container. The
 * intent must carry groupID, and it may carry groupName. When the name is missing, it is read once
 * from the database before the title and navigation are set up, because MyTasksFragment needs it.
 * Menu items open notifications, profile settings, group details and add members, each given
 * groupID and groupName. Back always goes to the groups page.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.MemberImageAdapter;
import com.quavofen.easytaskapp.controllers.ui.GroupChatFragment;
import com.quavofen.easytaskapp.controllers.ui.GroupTasksFragment;
import com.quavofen.easytaskapp.controllers.ui.MyTasksFragment;
import com.quavofen.easytaskapp.models.User;

public class TasksPageActivity extends AppCompatActivity {

    /**
     * groupName may start null and is then filled by the name read; groupID is not reassigned
     * after onCreate.
     */
    private String groupID, groupName;
    private MemberImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_page);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        groupID = getIntent().getStringExtra("groupID");
        groupName = getIntent().getStringExtra("groupName");
        DatabaseReference groupRef = FirebaseDatabase.getInstance().getReference().child("Groups").child(groupID);

        // members strip
        FirebaseRecyclerOptions<User> options = new FirebaseRecyclerOptions.Builder<User>()
                .setQuery(groupRef.child("members"), User.class).build();
        adapter = new MemberImageAdapter(options);
        RecyclerView rvMembers = findViewById(R.id.tasksPage_rvMembers);
        // HORIZONTAL with reverseLayout false lays member pictures out left to right in query
        // order.
        rvMembers.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        rvMembers.setAdapter(adapter);

        // the name is needed before my tasks is made
        if (groupName != null) showGroup();
        else groupRef.child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // String.valueOf makes a missing name the text "null" rather than a null
                // reference, so showGroup still runs.
                groupName = String.valueOf(dataSnapshot.getValue());
                showGroup();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Runs only once groupName is known. It sets the title, wires the bottom navigation, then
     * opens my tasks as the first page.
     */
    private void showGroup() {
        getSupportActionBar().setTitle(groupName);
        BottomNavigationView navView = findViewById(R.id.tasksPage_navView);
        navView.setOnNavigationItemSelectedListener(item -> {
            showFragment(item.getItemId());
            return true;
        });
        // The first page is shown here directly; the listener only reacts to later selections.
        showFragment(R.id.tasksPage_navMyTasks);
    }

    private void showFragment(int itemId) {
        // Any id that is neither group tasks nor chat, including my tasks, gives a MyTasksFragment
        // with no filter. For example, R.id.tasksPage_navChat gives a GroupChatFragment for
        // groupID.
        Fragment fragment = itemId == R.id.tasksPage_navGroupTasks ? GroupTasksFragment.newInstance(groupID)
                : itemId == R.id.tasksPage_navChat ? GroupChatFragment.newInstance(groupID)
                : MyTasksFragment.newInstance(groupID, groupName, null);
        // replace drops the previous page's fragment, so one page sits in the container at a time,
        // and each selection builds a new fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.tasksPage_container, fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        adapter.startListening();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tasks_page_menu, menu);
        // Needs the inflated notifications item, so it runs here rather than in onCreate.
        new NotificationsAsyncTask(menu.findItem(R.id.tasksPage_menuNotifications), this).execute();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = null;
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.tasksPage_menuNotifications) {
            intent = new Intent(this, NotificationsActivity.class).putExtra("homePage", "tasksPage");
        } else if (id == R.id.tasksPage_menuProfileSettings) {
            intent = new Intent(this, ProfileSettingsActivity.class).putExtra("homePage", "tasksPage");
        } else if (id == R.id.tasksPage_menuGroupDetails) {
            // homePage "tasksPage" is the value GroupDetailsActivity checks to come back here with
            // this group.
            intent = new Intent(this, GroupDetailsActivity.class).putExtra("homePage", "tasksPage");
        } else if (id == R.id.tasksPage_menuAddMembers) {
            intent = new Intent(this, AddMembersActivity.class);
        }
        // Only unmatched ids reach the superclass. Every matched item gets groupID and groupName
        // added in the one place below.
        if (intent == null) return super.onOptionsItemSelected(item);
        startActivity(intent.putExtra("groupID", groupID).putExtra("groupName", groupName));
        return true;
    }

    // back to the groups page
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, GroupsPageActivity.class));
        finish();
    }
}
