/*
 * Binds each group in a Firebase-backed list to a card row, loading the group's name and image
 * from the Groups node and keeping a live count, by SLA, of the signed-in user's accepted tasks in
 * that group. A tap opens that group's tasks, or for the row whose key equals the user's ID, the
 * personal filtered task list, and finishes the hosting groups page. A long press reads the user's
 * membership status and offers an edit/delete menu only to managers of shared groups. Deleting
 * chains removals across the Notifications, Users, Chats and Groups nodes behind one progress
 * dialog. A static counter and each row's check overlay stop a second menu from opening while one
 * is active.
 */
package com.quavofen.easytaskapp.adapters;

import android.app.ProgressDialog;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.FilteredTasksActivity;
import com.quavofen.easytaskapp.controllers.GroupDetailsActivity;
import com.quavofen.easytaskapp.controllers.GroupsPageActivity;
import com.quavofen.easytaskapp.controllers.TasksPageActivity;
import com.quavofen.easytaskapp.models.Groups;
import com.squareup.picasso.Picasso;
import com.tooltip.Tooltip;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Row items come from the FirebaseRecyclerOptions given by the caller; every row's details are
 * read separately from Groups/<row key>.
 */
public class GroupAdapter extends FirebaseRecyclerAdapter<Groups, GroupAdapter.GroupViewHolder> {
    /**
     * The auth instance and user are read once in the constructor, so the adapter uses the UID of
     * whoever was signed in when it was created.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    /**
     * Root and top-level node references are built once and reused by every bind and delete
     * callback.
     */
    private DatabaseReference rootRef, chatRef, notificationsRef;
    private DatabaseReference usersRef;
    DatabaseReference tasksRef;
    DatabaseReference groupsRef;

    /**
     * Static, so it is shared by every GroupAdapter instance: 1 while a row's check overlay and
     * long-press menu are active, 0 otherwise; a long press opens the menu only while it is 0.
     */
    static int counter = 0;
    /**
     * Host activity, used to start the next screen and finish itself, to read strings and to
     * measure the display for the menu dialog.
     */
    Activity groupsPageActivity;
    /**
     * Created lazily by toggleProgress and then reused for every later deletion.
     */
    ProgressDialog progressDialog;
    String currentUserID;

    /**
     * Requires a signed-in user: getCurrentUser() returning null would make getUid() throw here.
     */
    public GroupAdapter(@NonNull FirebaseRecyclerOptions<Groups> options, GroupsPageActivity groupsPageActivity) {
        super(options);
        this.groupsPageActivity = groupsPageActivity;
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        currentUserID = currentUser.getUid();

        rootRef = FirebaseDatabase.getInstance().getReference();
        groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
        usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        chatRef = FirebaseDatabase.getInstance().getReference().child("Chats");
        tasksRef = FirebaseDatabase.getInstance().getReference().child("Tasks");
        notificationsRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
    }


    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);
        return new GroupViewHolder(view);
    }


    @Override
    protected void onBindViewHolder(@NonNull GroupViewHolder holder, int i, @NonNull Groups model) {

        // The row's database key is either a group ID or, for the personal row, the user's own
        // UID; the tap and long-press handlers below branch on this.
        String key = getRef(i).getKey();
        // Reads the row's own location once, then loads Groups/<that key>; the snapshot key at
        // this step equals key.
        getRef(i).getRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {      /// key = group
                groupsRef.child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // The card stays hidden from the holder's constructor until the name
                        // arrives, then is shown, so rows never appear blank.
                        String name = dataSnapshot.child("name").getValue().toString();
                        holder.name.setText(name);
                        holder.constraintLayout.setVisibility(View.VISIBLE);

                        String imageSrc = "";
                        if (dataSnapshot.hasChild("image")) {
                            imageSrc = dataSnapshot.child("image").getValue().toString();
                            Picasso.get().load(imageSrc)
                                    .placeholder(R.drawable.multiple_users)
                                    .into(holder.image);
                            // The spinner is hidden after a fixed 500 ms, whether or not Picasso
                            // has finished loading the image.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }, 500);
                        } else {
                            // Groups without an image get the default drawable and the spinner is
                            // hidden at once.
                            holder.image.setImageResource(R.drawable.multiple_users);
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        // Copied into an effectively final local so the lambda can capture it; it
                        // stays empty when the group has no image, and showGroupImage then opens
                        // nothing.
                        String finalImageSrc = imageSrc;
                        holder.image.setOnClickListener(view -> {
                            showGroupImage(view, finalImageSrc);
                        });

                        holder.itemView.setOnClickListener(view -> {
                            // A tap on a row that still shows the check overlay first clears it
                            // and resets the shared counter before navigating.
                            if (holder.civCheck.getVisibility() == View.VISIBLE) { // if long click is on then set visibility off
                                setVisibilityOff(holder);
                            }

                            Context context = holder.name.getContext();
                            // The personal row is the one whose key is the current UID; it opens a
                            // filtered list instead of a group's task page.
                            if (currentUserID.equals(key)) {   /// personal tasks

                                // Counts the user's own accepted tasks; with at least one,
                                // FilteredTasksActivity opens with the UID as groupID and filter
                                // "all", otherwise a toast tells the user to add a task.
                                DatabaseReference task = tasksRef.child(currentUserID).child("accepted");
                                task.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot != null) {
                                            int count = (int) dataSnapshot.getChildrenCount();
                                            System.out.println("Count " + count);
                                            if (count > 0) {
                                                System.out.println("groupAdapter To FilteredTasksActivity");
                                                Intent intent = new Intent(view.getContext(), FilteredTasksActivity.class);
                                                intent.putExtra("groupID", currentUserID);
                                                intent.putExtra("tasksFilter", "all");
                                                groupsPageActivity.startActivity(intent);
                                                groupsPageActivity.finish();
                                            } else {
                                                Toast.makeText(context, context.getString(R.string.dont_have_tasks)
                                                        + " " + context.getString(R.string.tap_the_plus), Toast.LENGTH_LONG).show();
                                            }
                                            // Removing the listener after its first callback makes
                                            // it one-shot; left attached, each later change to the
                                            // accepted tasks would launch the activity again.
                                            task.removeEventListener(this);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });
                            } else {    // open group tasks
                                // A shared group passes its key as groupID to TasksPageActivity,
                                // and the groups page is finished just as on the personal path.
                                Intent intent = new Intent(view.getContext(), TasksPageActivity.class);
                                intent.putExtra("groupID", key);
                                groupsPageActivity.startActivity(intent);
                                groupsPageActivity.finish();
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                //bind long Click to item
                holder.itemView.setLongClickable(true);
                // The long-press listener is set even before the group details load, since it
                // needs only the key and the current UID.
                holder.itemView.setOnLongClickListener(view -> {
                    // check if current user is a manager in the group before show
                    groupsRef.child(key).child("members").child(currentUserID).getRef()
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // A missing status becomes "none", so a user with no member
                                    // entry falls through to the "only a manager can edit" toast.
                                    String status;
                                    if (dataSnapshot.hasChild("status")) {
                                        status = dataSnapshot.child("status").getValue().toString();
                                    } else {
                                        status = "none";
                                    }
                                    // The menu opens only when this row's overlay is hidden, no
                                    // other menu is active (counter 0), the user's status is
                                    // "manager" in any letter case, and the row is not the
                                    // personal one.
                                    if (holder.civCheck.getVisibility() == View.GONE && counter == 0 && status.equalsIgnoreCase("manager") &&
                                            !key.equals(currentUserID)) {  // set visibility on
                                        // && user is manager && group != currentUserID
                                        setVisibilityOn(holder);
                                        // The menu lists two items whose positions map to the
                                        // switch below: 0 edits, 1 deletes.
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext())
                                                .setTitle(holder.name.getText().toString())
                                                .setItems(new String[]{view.getContext().getString(R.string.edit_group),
                                                        view.getContext().getString(R.string.delete_the_group)}, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case 0:
                                                                // Editing clears the overlay and opens
                                                                // GroupDetailsActivity with the group ID, its
                                                                // displayed name and the "groupsPage" extra; unlike
                                                                // a tap, the groups page stays open.
                                                                setVisibilityOff(holder);
                                                                Intent intent = new Intent(view.getContext(), GroupDetailsActivity.class);
                                                                intent.putExtra("groupID", key);
                                                                intent.putExtra("groupName", holder.name.getText().toString());
                                                                intent.putExtra("homePage", "groupsPage");
                                                                view.getContext().startActivity(intent);
                                                                break;
                                                            case 1:
                                                                // Deletion asks for confirmation with the group's
                                                                // name inserted into the message; "No" just closes
                                                                // the prompt.
                                                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(view.getContext())
                                                                        .setTitle(R.string.delete_group)
                                                                        .setMessage(holder.name.getContext().getString(R.string.are_you_sure_delete)
                                                                                + holder.name.getText().toString() + "' ?")
                                                                        .setPositiveButton(R.string.yes, ((dialog1, id) -> {
                                                                            // The group is read again to pick the deletion path:
                                                                            // invited members present means their invitations
                                                                            // are cleared first; members only means a direct
                                                                            // delete; if it has neither, nothing is removed and
                                                                            // no progress dialog is shown.
                                                                            groupsRef.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                @Override
                                                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                    if (dataSnapshot.hasChild("invitedMembers")) {
                                                                                        toggleProgress(true, view.getContext());
                                                                                        deleteGroupWithInvitedUsers(key, view);

                                                                                    } else if (dataSnapshot.hasChild("members")) {
                                                                                        toggleProgress(true, view.getContext());
                                                                                        deleteGroup(key, view);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                }
                                                                            });
                                                                        }))
                                                                        .setNegativeButton(R.string.no, ((dialog12, id) -> {
                                                                        })).setIcon(R.drawable.ic_delete_black);
                                                                alertBuilder.show();
                                                                break;
                                                        }
                                                    }
                                                })
                                                .setOnDismissListener(dialog -> setVisibilityOff(holder));
                                        // Dialog size as a share of the screen: portrait uses 70%
                                        // width by 30% height, landscape 50% by 50%; a 1080x2340
                                        // portrait screen gives (int)(1080*.7)=756 by
                                        // (int)(2340*.3)=702 pixels.
                                        int dialogHeight, dialogWidth;
                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                        // Measured through the host activity's display, so the
                                        // size follows the whole screen rather than the row.
                                        groupsPageActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                        if (view.getContext().getResources().getConfiguration().orientation
                                                == Configuration.ORIENTATION_PORTRAIT) {
                                            // In portrait
                                            dialogHeight = (int) (displayMetrics.heightPixels * .3);
                                            dialogWidth = (int) (displayMetrics.widthPixels * .7);
                                        } else {
                                            // In landscape
                                            dialogHeight = (int) (displayMetrics.heightPixels * .5);
                                            dialogWidth = (int) (displayMetrics.widthPixels * .5);
                                        }

                                        AlertDialog dialog = alertDialogBuilder.create();
                                        dialog.show();
                                        // The layout is set on the dialog window after show(),
                                        // once the window exists, so the computed size applies to
                                        // the visible dialog.
                                        dialog.getWindow().setLayout(dialogWidth, dialogHeight);

                                    } else {    // don't set visibility on
                                        // Any press that does not qualify also clears the overlay;
                                        // the personal row gets a "can't update" toast, everyone
                                        // else the manager-only message.
                                        setVisibilityOff(holder);
                                        if (key.equals(currentUserID))
                                            Toast.makeText(view.getContext(), R.string.cant_update_this_group, Toast.LENGTH_SHORT).show();
                                        else Toast.makeText(view.getContext(), R.string.only_manager_can_edit_this_group, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // count the current user's accepted tasks in this group by SLA (a rebound row drops the old group's listener)
        if (holder.tasksListener != null) holder.tasksQuery.removeEventListener(holder.tasksListener);
        // Matches tasks under Tasks/<key>/accepted whose toID is the current user; the query and
        // its listener live in the holder so the next bind of this recycled row can detach them
        // first.
        holder.tasksQuery = tasksRef.child(key).child("accepted").orderByChild("toID").equalTo(currentUserID);
        // A persistent listener, so the three counters refresh whenever matching tasks change
        // while the row is bound.
        holder.tasksListener = holder.tasksQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each task falls into exactly one bucket: sla "normal", sla "high", or
                        // any other value counted as "other"; sla values of normal, high, high and
                        // pending give 1, 2 and 1.
                        int countOther = 0;
                        int countHigh = 0;
                        int countNormal = 0;
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            String sla = ds.child("sla").getValue().toString();
                            if (sla.equals("normal")) {
                                countNormal++;
                                continue;
                            }
                            if (sla.equals("high")) {
                                countHigh++;
                                continue;
                            }
                            countOther++;
                        }
                        // Concatenating with "" turns each int into text, since setText with a
                        // bare int would be read as a resource ID.
                        holder.tvTaskCount.setText("" + countOther);
                        holder.tvTaskCountSlaHigh.setText("" + countHigh);
                        holder.tvTaskCountSlaNormal.setText("" + countNormal);

                        // Counts are copied into final locals so each tooltip lambda captures the
                        // value from this refresh.
                        int finalCountOther = countOther;
                        holder.tvTaskCount.setOnClickListener(view -> showToolTip(holder.tvTaskCount,
                                groupsPageActivity.getString(R.string.tasks_havent_started), finalCountOther));
                        int finalCountHigh = countHigh;
                        holder.tvTaskCountSlaHigh.setOnClickListener(view -> showToolTip(holder.tvTaskCountSlaHigh,
                                groupsPageActivity.getString(R.string.breached_tasks), finalCountHigh));
                        int finalCountNormal = countNormal;
                        holder.tvTaskCountSlaNormal.setOnClickListener(view -> showToolTip(holder.tvTaskCountSlaNormal,
                                groupsPageActivity.getString(R.string.task_that_started), finalCountNormal));
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Shows a dark-blue tooltip below the tapped counter with the label directly followed by the
     * count (count 3 appends "3"); a tap closes it, and a Handler closes it after 2500 ms.
     */
    private void showToolTip(View view, String text, int count) {
            Tooltip tooltip = new Tooltip.Builder(view)
                    .setBackgroundColor(Color.rgb(0, 0, 102))
                    .setText(text + count)
                    .setTextColor(Color.WHITE)
                    .setGravity(Gravity.BOTTOM)
                    .setCornerRadius(8f)
                    .setDismissOnClick(true)
                    .show();
            // Create Handler to dismiss the tooltip after some time.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tooltip.dismiss();
                }
            }, 2500);

    }


    /**
     * Clears every invitation before removing the group: for each invited member with child data,
     * it deletes Notifications/<user>/<notificationID>, then Users/<user>/invitedGroups/<group>,
     * and only after both complete calls deleteGroup.
     */
    public void deleteGroupWithInvitedUsers(String group, View view) {
        groupsRef.child(group).child("invitedMembers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {  ///  member
                    // Entries without children are skipped, as they have no notificationID to
                    // read.
                    if (ds.exists() && ds.hasChildren()) {
                        String userID = ds.getKey();
                        String notificationID = ds.child("notificationID").getValue().toString();
                        notificationsRef.child(userID).child(notificationID).removeValue().addOnCompleteListener(task -> {
                            usersRef.child(userID).child("invitedGroups").child(group).removeValue().addOnCompleteListener(task2 -> {
                                deleteGroup(group, view);
                            });
                        });

                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * For each member it removes Users/<member>/groups/<group>, then Chats/<group>, then
     * Groups/<group>, each step waiting for the previous one to complete; the progress dialog is
     * dismissed after the group node removal.
     */
    public void deleteGroup(String group, View view) {
        groupsRef.child(group).child("members").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The members list is read in full before any removal starts, so deleting the
                // group node later in the chain does not cut the loop short.
                for (DataSnapshot ds : dataSnapshot.getChildren()) {  ///  member
                    if (ds.exists()) {
                        String userID = ds.getKey();
                        usersRef.child(userID).child("groups").child(group).removeValue().addOnCompleteListener(task -> {
                            chatRef.child(group).removeValue().addOnCompleteListener(task1 -> {
                                groupsRef.child(group).removeValue().addOnCompleteListener(task2 -> {
                                    toggleProgress(false, view.getContext());
                                });
                            });
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


    /**
     * Opens the image in a plain dialog, scaled by Picasso to 600x600; an empty source opens
     * nothing.
     */
    public void showGroupImage(View view, String imageSrc) {
        Dialog builder = new Dialog(view.getContext());

        ImageView imageView = new ImageView(view.getContext());
        if (imageSrc.length() > 0) {
            Picasso.get().load(imageSrc).resize(600, 600).into(imageView);
            builder.setContentView(imageView);
            builder.show();

        }
    }


    /**
     * Resets the shared counter so another row may open its menu, and hides this row's check
     * marks.
     */
    public void setVisibilityOff(GroupAdapter.GroupViewHolder holder) {
        GroupAdapter.counter = 0;
        holder.civCheck.setVisibility(View.GONE);
        holder.tvCheck.setVisibility(View.GONE);
    }

    /**
     * Sets the shared counter to 1 so other long presses are refused until setVisibilityOff runs,
     * then shows this row's check marks.
     */
    public void setVisibilityOn(GroupAdapter.GroupViewHolder holder) {
        GroupAdapter.counter = 1;
        holder.civCheck.setVisibility(View.VISIBLE);
        holder.tvCheck.setVisibility(View.VISIBLE);
    }


    /**
     * The dialog is created once with the first context passed in; later calls only show or
     * dismiss that same instance.
     */
    final void toggleProgress(boolean loading, Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.deleting_group));
            progressDialog.setMessage(context.getString(R.string.please_wait));
        }
        if (loading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }


    /**
     * Caches the row's views plus the live task-count query and listener, so a rebind can detach
     * the previous group's listener before attaching the new one.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTaskCount, tvTaskCountSlaNormal, tvTaskCountSlaHigh;
        TextView name;
        CircleImageView image, civCheck;
        private TextView tvCheck;
        ProgressBar progressBar;
        ConstraintLayout constraintLayout;
        /**
         * Null until the first bind; onBindViewHolder checks the listener field before removing
         * it.
         */
        Query tasksQuery;
        ValueEventListener tasksListener;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.groupItem_tvGroupCardTitle);
            image = itemView.findViewById(R.id.groupItem_ivGroupImage);
            civCheck = itemView.findViewById(R.id.groupItem_civCheck);
            tvCheck = itemView.findViewById(R.id.groupItem_tvCheck);
            constraintLayout = itemView.findViewById(R.id.groupItem_ConstraintLayout);
            progressBar = itemView.findViewById(R.id.groupItem_progressBar);
            tvTaskCount = itemView.findViewById(R.id.groupItem_tvTaskCount);
            tvTaskCountSlaNormal = itemView.findViewById(R.id.groupItem_tvTaskCountNormal);
            tvTaskCountSlaHigh = itemView.findViewById(R.id.groupItem_tvTaskCountSlaHigh);
            // The card starts hidden and becomes visible only once onBindViewHolder has loaded the
            // group name.
            constraintLayout.setVisibility(View.GONE);

            // Text direction comes from a boolean resource, so the name follows the right-to-left
            // or left-to-right setting of the active resources.
            if (name.getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                name.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                name.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }


        /**
         * Hides the row's view in place; the adapter's data is left unchanged.
         */
        private void deleteItem() {
            itemView.setVisibility(View.GONE);
        }

    }

}
