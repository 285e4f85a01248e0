/*
 * Lists the signed-in user's groups live from Users/{uid}/groups through a GroupAdapter, and
 * starts a sport-news task for the ticker. The menu starts a notifications task and opens group
 * creation, notifications and profile settings. The adapter listens only between onStart and
 * onStop. On the first visit, which PreferenceManagerGeneral records, a tooltip points at the
 * create-group item.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.GroupAdapter;
import com.quavofen.easytaskapp.models.Groups;
import com.tooltip.Tooltip;

public class GroupsPageActivity extends AppCompatActivity {

    /**
     * Built in onCreate, so it is never null in onStart or onStop.
     */
    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_page);

        // the groups of the current user
        String currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference groupsRef = FirebaseDatabase.getInstance().getReference()
                .child("Users").child(currentUserID).child("groups");
        // Each child of the user's groups node is mapped onto a Groups object.
        FirebaseRecyclerOptions<Groups> options = new FirebaseRecyclerOptions.Builder<Groups>()
                .setQuery(groupsRef, Groups.class).build();
        adapter = new GroupAdapter(options, this);
        RecyclerView rvGroups = findViewById(R.id.groupsPage_rvGroups);
        rvGroups.setAdapter(adapter);
        rvGroups.setLayoutManager(new LinearLayoutManager(this));

        // sport news ticker, shown when the news come
        new SportNewsAsyncTask(findViewById(R.id.groupsPage_tvSportNews)).execute();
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
        getMenuInflater().inflate(R.menu.groups_page_menu, menu);
        // Runs in the menu callback because it needs the inflated notifications item, which does
        // not yet exist during onCreate.
        new NotificationsAsyncTask(menu.findItem(R.id.groupsPage_menuNotifications), this).execute();

        // one-time hint on the first visit, on the create-group item once it is shown
        PreferenceManagerGeneral preferences = new PreferenceManagerGeneral(this);
        // The preference is written right after the tooltip is scheduled, not once it shows. So
        // the hint is tried only once, even if the activity closes within the delay.
        if (!preferences.checkPreference("groupsPage")) {
            // The 500 ms delay gives the toolbar time to lay out the menu item view that
            // findViewById looks up. The tooltip then closes on a tap or after 4000 ms.
            new Handler().postDelayed(() -> {
                Tooltip tooltip = new Tooltip.Builder((View) findViewById(R.id.groupsPage_menuCreateGroup))
                        .setBackgroundColor(Color.rgb(0, 0, 102))
                        .setText(getString(R.string.page_create_group_hint))
                        .setTextColor(Color.WHITE)
                        .setGravity(Gravity.BOTTOM)
                        .setCornerRadius(8f)
                        .setDismissOnClick(true)
                        .show();
                new Handler().postDelayed(tooltip::dismiss, 4000);
            }, 500);
            preferences.writePreference("groupsPage");
        }
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.groupsPage_menuCreateGroup) {
            startActivity(new Intent(this, CreateNewGroup.class));
            return true;
        }
        if (item.getItemId() == R.id.groupsPage_menuNotifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.groupsPage_menuProfileSettings) {
            // The homePage extra marks the groups page as the caller.
            startActivity(new Intent(this, ProfileSettingsActivity.class).putExtra("homePage", "groupsPage"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
