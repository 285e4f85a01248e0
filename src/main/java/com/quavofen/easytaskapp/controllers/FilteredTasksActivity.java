/*
 * Hosts a MyTasksFragment built from the launching intent's groupID and tasksFilter extras, under
 * the personal-group title. Both the up arrow and back start GroupsPageActivity and finish this
 * screen.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.ui.MyTasksFragment;

// the user's accepted tasks across all groups (the personal group)
public class FilteredTasksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtered_tasks);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.personal_group));

        // The fragment gets the personal-group title as its group name, not a name read from the
        // database. Either extra is null if the caller left it out.
        getSupportFragmentManager().beginTransaction().replace(R.id.filteredTasks_container,
                MyTasksFragment.newInstance(getIntent().getStringExtra("groupID"),
                        getString(R.string.personal_group), getIntent().getStringExtra("tasksFilter"))).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so both ways out share the same exit.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // back to the groups page
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, GroupsPageActivity.class));
        finish();
    }
}
