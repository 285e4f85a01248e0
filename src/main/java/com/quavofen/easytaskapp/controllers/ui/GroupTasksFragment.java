/*
 * Lists all accepted tasks of one group from Tasks/<groupID>/accepted through a live adapter,
 * hiding the "no tasks" note once any task is shown. The group ID comes from the arguments set by
 * newInstance; onViewCreated builds the adapter, and onStart and onStop start and stop its
 * listening.
 */
package com.quavofen.easytaskapp.controllers.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.GroupTaskAdapter;
import com.quavofen.easytaskapp.models.TaskEvent;

public class GroupTasksFragment extends Fragment {

    private RecyclerView rvGroupTasks, rvMembers;
    private DatabaseReference tasksRoot;
    private String currentUserID;
    private String groupID;
    private TextView tvNote;
    DatabaseReference groupMembersRef;
    private FirebaseRecyclerAdapter<TaskEvent, GroupTaskAdapter.GroupTaskViewHolder> adapter;
    Query tasksRef;

    /**
     * Stores the group ID under the "groupID" key read in onViewCreated.
     */
    public static GroupTasksFragment newInstance(String groupID) {

        Bundle args = new Bundle();
        args.putString("groupID", groupID);
        GroupTasksFragment fragment = new GroupTasksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_group_tasks, container, false);

        currentUserID = FirebaseAuth.getInstance().getUid();
        rvGroupTasks = view.findViewById(R.id.groupTasks_recycleView);
        tasksRoot = FirebaseDatabase.getInstance().getReference().child("Tasks");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvNote = view.findViewById(R.id.groupTasks_tvNoTasks);

        Bundle bundle = getArguments();
        // Without arguments no adapter is built, and onStart and onStop then return early.
        if (bundle == null) return;

        groupID = bundle.getString("groupID");
        // Every accepted task of the group is included, whoever it is assigned to.
        tasksRef = FirebaseDatabase.getInstance().getReference().child("Tasks")
                .child(groupID).child("accepted");

        FirebaseRecyclerOptions.Builder<TaskEvent>
                builder = new FirebaseRecyclerOptions.Builder<>();

        builder.setQuery(tasksRef, TaskEvent.class);
        FirebaseRecyclerOptions<TaskEvent> options = builder.build();
        adapter = new GroupTaskAdapter(options, groupID);
        rvGroupTasks.setAdapter(adapter);
        // Hides the note on any insertion; nothing here shows it again if the list later becomes
        // empty.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                tvNote.setVisibility(View.GONE);
            }
        });
        rvGroupTasks.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
        if(adapter == null) return;
        adapter.startListening();
        adapter.startListening();

        // A second check 400 ms after listening starts, so the note is hidden if items have
        // already loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(adapter.getItemCount() > 0) {
                    tvNote.setVisibility(View.GONE);
                }
            }
        }, 400);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(adapter == null) return;
        // Stops database updates to the list while the fragment isn't visible.
        adapter.stopListening();
    }
}
