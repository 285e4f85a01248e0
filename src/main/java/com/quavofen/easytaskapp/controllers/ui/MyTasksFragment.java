/*
 * Shows the current user's accepted tasks in one group, live from Tasks/<groupID>/accepted
 * filtered on toID, and offers a button that opens CreateNewTaskActivity for that group. The group
 * ID, name and filter arrive through the arguments set by newInstance. onViewCreated builds the
 * adapter and the button's handler, onStart and onStop start and stop the adapter, and a scroll
 * listener hides the button while the list moves.
 */
package com.quavofen.easytaskapp.controllers.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.TaskAdapter;
import com.quavofen.easytaskapp.controllers.CreateNewTaskActivity;
import com.quavofen.easytaskapp.models.TaskEvent;

public class MyTasksFragment extends Fragment {

    private RecyclerView rvTasks;
    private FloatingActionButton fabAddTask;
    private DatabaseReference tasksRoot;
    private String currentUserID;
    private String groupID;
    private String groupName;
    private String filter;
    private static final String TAG = "MyTasks";
    private TextView tvNote;
    private FirebaseRecyclerAdapter<TaskEvent, TaskAdapter.TaskViewHolder> adapter;
    Query tasksRef;

    /**
     * Stores the three values under the keys that onViewCreated reads back.
     */
    public static MyTasksFragment newInstance(String groupID, String groupName, String filter) {

        Bundle args = new Bundle();
        args.putString("groupID", groupID);
        args.putString("groupName", groupName);
        args.putString("filter", filter);

        MyTasksFragment fragment = new MyTasksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_tasks, container, false);
        currentUserID = FirebaseAuth.getInstance().getUid();
        rvTasks = view.findViewById(R.id.myTasks_recycleView);
        tasksRoot = FirebaseDatabase.getInstance().getReference().child("Tasks");
        // While a group is set and its ID differs from the user's ID, the button hides during
        // scrolling and reappears once scrolling stops; otherwise its visibility is left
        // untouched.
        rvTasks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                if(groupID != null && !currentUserID.equals(groupID)) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        fabAddTask.show();
                    } else {
                        fabAddTask.hide();
                    }
                }
            }
        });
        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fabAddTask = view.findViewById(R.id.myTasks_fabAddTask);
        tvNote = view.findViewById(R.id.myTasks_tvNewTask);

        Bundle bundle = getArguments();
        // Arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        groupID = bundle.getString("groupID");
        groupName = bundle.getString("groupName");
        filter = bundle.getString("filter");

        // The personal group is recognised by comparing its name with the localized personal_group
        // string; it gets neither the add button nor the note.
        if (groupName != null && groupName.equals(getString(R.string.personal_group))) {
            fabAddTask.hide();
            tvNote.setVisibility(View.GONE);
        }

        // With no group ID there is no adapter and no click handler on the button.
        if (groupID == null) return;
        // Keeps only accepted tasks whose toID field equals the current user's ID.
        tasksRef = FirebaseDatabase.getInstance().getReference().child("Tasks")
                .child(groupID).child("accepted").orderByChild("toID").equalTo(currentUserID);

        FirebaseRecyclerOptions.Builder<TaskEvent>
                builder = new FirebaseRecyclerOptions.Builder<>();

        builder.setQuery(tasksRef, TaskEvent.class);
        FirebaseRecyclerOptions<TaskEvent> options = builder.build();
        adapter = new TaskAdapter(options, groupID);
        rvTasks.setAdapter(adapter);
        // Hides the note as soon as any task is inserted into the list.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                tvNote.setVisibility(View.GONE);
            }
        });
        rvTasks.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Passes the group ID and name on so the new task is created for this group.
        fabAddTask.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CreateNewTaskActivity.class);
            intent.putExtra("groupID", groupID);
            intent.putExtra("groupName", groupName);
            getActivity().startActivity(intent);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if(adapter == null) return;
        adapter.startListening();

        // After 100 ms the note is hidden if tasks are already shown; if the list is still empty
        // it stays visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adapter.getItemCount() > 0) {
                    tvNote.setVisibility(View.GONE);
                }
            }
        }, 100);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter == null) return;
        // Stops database updates to the list while the fragment is stopped.
        adapter.stopListening();
    }
}
