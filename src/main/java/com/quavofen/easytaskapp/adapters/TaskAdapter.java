/*
 * Shows one card per task from a Firebase Realtime Database list and lets the signed-in user flag,
 * finish or delete each task. For each row it reads the task node once, fills the text, SLA icon,
 * finished background and flag marker, then looks up the sender in Users to show their image and
 * current name. The flag, done and delete buttons write copies under Tasks, store a record under
 * Notifications, and push a message through the API service after looking up the recipient's
 * token. A single progress dialog, shared by every row, is shown when an action starts and
 * dismissed when its last step runs. Whether a step touches the user's subtree, the group's
 * subtree or both depends on whether the group ID equals the current user's ID.
 */
package com.quavofen.easytaskapp.adapters;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Notification;
import com.quavofen.easytaskapp.models.TaskEvent;
import com.quavofen.easytaskapp.notifications.APIService;
import com.quavofen.easytaskapp.notifications.Client;
import com.quavofen.easytaskapp.notifications.Data;
import com.quavofen.easytaskapp.notifications.Response;
import com.quavofen.easytaskapp.notifications.Sender;
import com.quavofen.easytaskapp.notifications.Token;
import com.squareup.picasso.Picasso;
import com.tooltip.Tooltip;

import java.util.Objects;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Items are TaskEvent values supplied through FirebaseRecyclerOptions, and each position also
 * exposes its DatabaseReference through getRef, which the actions use to write back to the same
 * node.
 */
public class TaskAdapter extends FirebaseRecyclerAdapter<TaskEvent, TaskAdapter.TaskViewHolder> {

    /**
     * Created once in the constructor and used only by sendNotification to enqueue push requests.
     */
    private APIService apiService;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    private String currentUserID;
    private DatabaseReference groupsRef;
    private DatabaseReference usersRef;
    private DatabaseReference tasksRef;
    private DatabaseReference notificationsRef;
    /**
     * Created lazily by toggleProgress and reused for every row, so any two overlapping actions
     * share one dialog.
     */
    ProgressDialog progressDialog;
    /**
     * The adapter's group ID. Inside onBindViewHolder a local groupID read from the task node
     * shadows it, which is why some code there writes TaskAdapter.this.groupID explicitly.
     */
    private String groupID;

    /**
     * Requires a signed-in user, because getCurrentUser() returns null when nobody is signed in
     * and the getUid call would then throw. The four references are fixed children of the database
     * root and are built once for all rows.
     */
    public TaskAdapter(@NonNull FirebaseRecyclerOptions<TaskEvent> options, @NonNull String groupID) {
        super(options);
        apiService = Client.getRetrofit("https://fcm.googleapis.com/").create(APIService.class);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        currentUserID = currentUser.getUid();
        groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
        usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        tasksRef = FirebaseDatabase.getInstance().getReference().child("Tasks");
        notificationsRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
        this.groupID = groupID;
    }

    @Override
    protected void onBindViewHolder(@NonNull TaskViewHolder holder, int position, @NonNull TaskEvent model) {
        // The row's database key. It names the task's entries under Tasks/<id>/accepted and
        // Tasks/<id>/finished and travels in notifications.
        String taskKey = getRef(position).getKey();
        final DatabaseReference taskRef = getRef(position).getRef();

        // Reads the whole node once instead of using the model argument, so changes made after
        // this read do not reach the listeners bound below until the row is bound again.
        taskRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // When the node no longer exists nothing is set, and a recycled holder keeps the
                // views and listeners from its previous row.
                if (dataSnapshot.exists()) {

                    // Each requireNonNull throws a NullPointerException inside this callback if
                    // that child is missing, so all thirteen children must be present for the row
                    // to bind.
                    String toID = Objects.requireNonNull(dataSnapshot.child("toID").getValue()).toString();
                    String toName = Objects.requireNonNull(dataSnapshot.child("toName").getValue()).toString();
                    String fromID = Objects.requireNonNull(dataSnapshot.child("fromID").getValue()).toString();
                    String fromName = Objects.requireNonNull(dataSnapshot.child("fromName").getValue()).toString();
                    String startDate = Objects.requireNonNull(dataSnapshot.child("startDate").getValue()).toString();
                    String finishDate = Objects.requireNonNull(dataSnapshot.child("finishDate").getValue()).toString();
                    String startTime = Objects.requireNonNull(dataSnapshot.child("startTime").getValue()).toString();
                    String finishTime = Objects.requireNonNull(dataSnapshot.child("finishTime").getValue()).toString();
                    String title = Objects.requireNonNull(dataSnapshot.child("title").getValue()).toString();
                    String description = Objects.requireNonNull(dataSnapshot.child("description").getValue()).toString();
                    String status = Objects.requireNonNull(dataSnapshot.child("status").getValue()).toString();
                    // This is the task's own group ID, not the adapter's field. Every bare groupID
                    // below, in the done and delete handlers, refers to this value.
                    String groupID = Objects.requireNonNull(dataSnapshot.child("groupID").getValue()).toString();
                    String sla = Objects.requireNonNull(dataSnapshot.child("sla").getValue()).toString();
                    Context context = holder.civSLA.getContext();

                    // The message depends on the sla read at bind time: "high" gives
                    // task_time_passed, "normal" gives task_time_started, and any other value
                    // gives task_time_not_started.
                    holder.civSLA.setOnClickListener(v -> {
                        if (sla.equals("high"))
                            showToolTip(holder.civSLA, context.getString(R.string.task_time_passed));
                        else if (sla.equals("normal"))
                            showToolTip(holder.civSLA, context.getString(R.string.task_time_started));
                        else
                            showToolTip(holder.civSLA, context.getString(R.string.task_time_not_started));
                    });

                    holder.tvFrom.setText(fromName);
                    holder.tvTitle.setText(title);
                    holder.tvDescription.setText(description);
                    // Joined as "<startDate> <startTime> - <finishDate> <finishTime>", so a task
                    // starting and ending on the same day still shows its date twice.
                    holder.tvDate.setText(startDate + " " + startTime + " - " + finishDate + " " + finishTime);

                    // A finished task always shows the green check and the green background,
                    // whatever its sla. Otherwise the background is hidden explicitly, because a
                    // recycled holder may still show it from a finished row.
                    if (status.equals("finished")) {
                        holder.civSLA.setImageResource(R.drawable.ic_check_circle_green);
                        holder.clGreenBackground.setVisibility(View.VISIBLE);

                    } else {
                        holder.clGreenBackground.setVisibility(View.GONE);
                        // Only the three listed values set an image. Any other sla leaves civSLA
                        // showing whatever it showed before.
                        switch (sla) {
                            case "high":
                                holder.civSLA.setImageResource(R.drawable.ic_sla_high);
                                break;
                            case "normal":
                                holder.civSLA.setImageResource(R.drawable.ic_sla_normal);
                                break;
                            case "low":
                                holder.civSLA.setImageResource(R.drawable.ic_sla_low);
                                break;
                        }
                    }

                    // The user record overrides the task's stored sender details. The image is
                    // loaded through Picasso with a placeholder, and the stored fromName is kept
                    // only when the user has no name child.
                    usersRef.child(fromID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                            if (dataSnapshot1.hasChild("image")) {
                                final String imageUrl = Objects.requireNonNull(dataSnapshot1.child("image").getValue()).toString();
                                Picasso.get().load(imageUrl).placeholder(R.drawable.user_profile).into(holder.civFromImage);
                            } else
                                holder.civFromImage.setImageResource(R.drawable.user_profile);
                            String name = dataSnapshot1.hasChild("name") ? Objects.requireNonNull(dataSnapshot1.child("name").getValue()).toString() : fromName;
                            holder.tvFrom.setText(name);

                            // Attached only after the user lookup returns, so until then a tap on
                            // a freshly created holder does nothing.
                            holder.constraintLayout.setOnClickListener(view -> {
                                // The collapsed height of the description, 50dp in pixels. At
                                // density 2.0 this is 100 pixels.
                                int dpHeight = (int) (50 * view.getResources().getDisplayMetrics().density);
                                ViewGroup.LayoutParams layoutParams = holder.tvDescription.getLayoutParams();
                                // flagMoreDetails belongs to the holder, not to the task.
                                // Expanding first measures the description at WRAP_CONTENT with
                                // measure(0, 0), which is an unspecified spec, and raises it to
                                // the collapsed height if it is shorter. For example, text
                                // measuring 60 pixels at density 2.0 is set to 100, so expanding
                                // never shrinks the view.
                                if (!holder.flagMoreDetails) { //open options
                                    holder.llButtons.setVisibility(View.VISIBLE);
                                    holder.flagMoreDetails = true;
                                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    holder.tvDescription.setLayoutParams(layoutParams);
                                    holder.tvDescription.measure(0, 0);
                                    if (holder.tvDescription.getMeasuredHeight() < dpHeight) {
                                        layoutParams.height = dpHeight;
                                        holder.tvDescription.setLayoutParams(layoutParams);
                                    }
                                } else { //close options
                                    // Collapsing runs after 200 ms and clears the flag only then.
                                    // A second tap inside that window still sees the flag set and
                                    // posts another collapse instead of expanding.
                                    Handler handler = new Handler();
                                    handler.postDelayed(() -> {
                                        holder.flagMoreDetails = false;
                                        layoutParams.height = dpHeight;
                                        holder.tvDescription.setLayoutParams(layoutParams);
                                        holder.llButtons.setVisibility(View.GONE);
                                    }, 200);
                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });


                    // Acts only when the node had both flagged and groupID children. The flag is
                    // stored as the string "true" or "false", and the direction is taken from the
                    // snapshot read at bind time.
                    holder.ivFlag.setOnClickListener(view -> {
                        toggleProgress(true, view.getContext());
                        // a failed write ends the progress
                        OnFailureListener onFailure = e -> { toggleProgress(false, view.getContext()); Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show(); };
                        if (dataSnapshot.hasChild("flagged") && dataSnapshot.hasChild("groupID")) {
                            if (Objects.requireNonNull(dataSnapshot.child("flagged").getValue()).toString().equals("true")) { //remove flag
                                // The row's own node is written first, and the accepted copy is
                                // written only if that succeeds. The copy sits under the task's
                                // group when the adapter's group ID equals the user's ID, and
                                // under the user otherwise. Progress is dismissed after the second
                                // write or by onFailure.
                                taskRef.child("flagged").setValue("false").addOnSuccessListener(aVoid ->
                                        (TaskAdapter.this.groupID.equals(currentUserID) ?
                                                tasksRef.child(groupID).child("accepted").child(taskKey) :
                                                tasksRef.child(currentUserID).child("accepted").child(taskKey))
                                                .child("flagged").setValue("false").addOnSuccessListener(aVoid1 ->
                                                toggleProgress(false, view.getContext()))
                                                .addOnFailureListener(onFailure))
                                        .addOnFailureListener(onFailure);
                            } else { //add flag
                                taskRef.child("flagged").setValue("true").addOnSuccessListener(aVoid ->
                                        (TaskAdapter.this.groupID.equals(currentUserID) ?
                                                tasksRef.child(groupID).child("accepted").child(taskKey) :
                                                tasksRef.child(currentUserID).child("accepted").child(taskKey))
                                                .child("flagged").setValue("true").addOnSuccessListener(aVoid1 ->
                                                toggleProgress(false, view.getContext()))
                                                .addOnFailureListener(onFailure))
                                        .addOnFailureListener(onFailure);
                            }
                        }
                    });

                    // Acts only when the status read at bind time is "started", so finished or
                    // other tasks ignore the tap.
                    holder.ivDone.setOnClickListener(view -> {
                        if (status.equals("started")) { // finish task
                            toggleProgress(true, view.getContext());
                            // When the task's group is not the user's own ID, the finished copy is
                            // also written under the user. The group copy is written in every
                            // case.
                            if (!groupID.equals(currentUserID)) { //send to current user finished
                                // The copy is a new TaskEvent built from the fields read at bind
                                // time plus the literals "false" and "finished". These writes are
                                // not awaited; only the status write below gates the removal
                                // steps.
                                tasksRef.child(currentUserID).child("finished").child(taskKey).setValue(
                                        new TaskEvent(toID, toName, fromID, fromName, startDate, finishDate, startTime,
                                                finishTime, title, description, sla, "false", groupID, "finished"))
                                        .addOnFailureListener(e -> Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());
                            }
                            tasksRef.child(groupID).child("finished").child(taskKey).setValue(//send to group finished
                                    new TaskEvent(toID, toName, fromID, fromName, startDate, finishDate, startTime,
                                            finishTime, title, description, sla, "false", groupID, "finished"))
                                    .addOnFailureListener(e -> Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());

                            // The sender is told only when sender and assignee differ. One record
                            // goes under Notifications/<fromID> with a push() key, and one push
                            // message goes through sendNotification.
                            if (!fromID.equals(toID)) {//prevent from sending to itself if same user
                                Notification notification = new Notification(currentUserID, fromID, "taskDone", taskKey, TaskAdapter.this.groupID, title, "unread");
                                notificationsRef.child(fromID).push().setValue(notification).addOnFailureListener(e ->
                                        Toast.makeText(view.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                sendNotification(fromID, context.getString(R.string.task_finished),
                                        (toName + " " + context.getString(R.string.finished_the_task) + " " + title), TaskAdapter.this.groupID, view);
                            }
                            // The accepted copies are removed only after the status write
                            // succeeds, and then 1000 ms later. If the status write fails, the
                            // task stays in accepted and the progress is dismissed at once.
                            taskRef.child("status").setValue("finished").addOnSuccessListener(aV -> {
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    Toast.makeText(context, R.string.task_completed, Toast.LENGTH_SHORT).show();
                                    if (!groupID.equals(currentUserID))//remove task from currentUser
                                        tasksRef.child(currentUserID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());
                                    tasksRef.child(groupID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());//remove task from group
                                    toggleProgress(false, view.getContext());
                                }, 1000);
                            }).addOnFailureListener(e -> { toggleProgress(false, view.getContext()); Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show(); });
                        }
                    });

                    holder.ivDelete.setOnClickListener(view -> {
                        // A task assigned by someone else needs a reason. The note typed in the
                        // dialog is appended to both the stored notification and the push message.
                        // A task the user gave to themselves skips the dialog and the
                        // notifications.
                        if (!toID.equals(fromID)) { //use notes field to explain why you cancel the task
                            View viewInflated = View.inflate(context, R.layout.delete_dialog_editext, null);
                            EditText etNote = viewInflated.findViewById(R.id.deleteDialog_etNote);
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.add_note)
                                    .setView(viewInflated)
                                    .setMessage(R.string.sure_delete_this_task)
                                    .setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                                        toggleProgress(true, view.getContext());
                                        // The stored text reads "<title> <because> <note>", using
                                        // the shared title field of the notification record.
                                        Notification notification = new Notification(currentUserID, fromID, "taskDeleted", taskKey, TaskAdapter.this.groupID, title + " " + context.getString(R.string.because) + " " + etNote.getText().toString(), "unread");
                                        notificationsRef.child(fromID).push().setValue(notification).addOnFailureListener(e ->
                                                Toast.makeText(view.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                        sendNotification(fromID, context.getString(R.string.task_deleted), (toName + " " + context.getString(R.string.deleted_the_task) + " " + title +
                                                context.getString(R.string.because) + etNote.getText().toString()), TaskAdapter.this.groupID, view);//send notification

                                        // Removal runs 1000 ms later whatever the outcome of the
                                        // notification write. Each removal reports its own failure
                                        // in a toast but does not stop the other.
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> {
                                            Toast.makeText(context, R.string.task_deleted, Toast.LENGTH_SHORT).show();
                                            if (!groupID.equals(currentUserID)) //remove task from currentUser
                                                tasksRef.child(currentUserID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());
                                            tasksRef.child(groupID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());//remove task from group
                                            toggleProgress(false, view.getContext());
                                        }, 1000);
                                    })
                                    .setNegativeButton(R.string.exit, (dialog, which) -> {

                                    }).show();
                        } else {
                            // The same timed removal as the dialog path, but no notification is
                            // stored or pushed.
                            toggleProgress(true, view.getContext());
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                Toast.makeText(context, R.string.task_deleted, Toast.LENGTH_SHORT).show();
                                if (!groupID.equals(currentUserID)) //remove task from currentUser
                                    tasksRef.child(currentUserID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());
                                tasksRef.child(groupID).child("accepted").child(taskKey).removeValue().addOnFailureListener(e ->
                                        Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show());//remove task from group
                                toggleProgress(false, view.getContext());
                            }, 1000);
                        }

                    });

                    // The flag is drawn at the end of the title. Clearing it in the else branch
                    // matters, because a recycled holder may still carry the icon from a flagged
                    // row.
                    if (dataSnapshot.hasChild("flagged") && Objects.requireNonNull(dataSnapshot.child("flagged").getValue()).toString().equals("true"))
                        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flag_red, 0);
                    else
                        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Looks up the recipient's device token under Tokens by key and enqueues one push request per
     * match. Because keys are unique, the query yields at most one child. The calls are
     * asynchronous, and their responses and failures are not acted on.
     */
    private void sendNotification(String toID, String title, String message, String groupID, View view) {
        DatabaseReference tokens = FirebaseDatabase.getInstance().getReference("Tokens");
        Query query = tokens.orderByKey().equalTo(toID);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    Token token = ds.getValue(Token.class);
                    // The payload carries the current user as sender, the recipient ID, the
                    // launcher icon resource, the group ID and the literal "nothing" as its last
                    // field.
                    Data data = new Data(currentUserID, message, title, toID, R.mipmap.ic_launcher, groupID, "nothing");
                    Sender sender = new Sender(data, token.getToken());
                    apiService.sendNotification(sender).enqueue(new Callback<Response>() {
                        @Override
                        public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {

                        }

                        @Override
                        public void onFailure(Call<Response> call, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Animates a view's layout height from currentHeight to newHeight over 500 ms with an
     * accelerate-decelerate curve. The view must already have layout params, since each frame
     * writes its height and calls requestLayout.
     */
    public static void slideView(View view, int currentHeight, int newHeight) {
        final int durationMillis = 500;
        ValueAnimator slideAnimator = ValueAnimator.ofInt(currentHeight, newHeight).setDuration(durationMillis);
        slideAnimator.addUpdateListener(animation -> {
            Integer value = (Integer) animation.getAnimatedValue();
            view.getLayoutParams().height = value;
            view.requestLayout();
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();
    }

    /**
     * The dialog is built with the first context passed in and reused after that. A dismiss from
     * any action hides it even while another action started from a different row is still running.
     */
    private void toggleProgress(boolean show, Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.loading_process));
            progressDialog.setMessage(context.getString(R.string.please_wait));
        }
        if (show)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the item view itself.
     */
    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(view);
    }

    /**
     * Caches the card's views so binding does not repeat findViewById. flagMoreDetails starts
     * false for each new holder and is not reset when a holder is rebound.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvFrom, tvDescription, tvDate;
        CircleImageView civFromImage, civSLA;
        ImageView ivDelete, ivDone, ivFlag;
        LinearLayout llButtons;
        ConstraintLayout constraintLayout, clGreenBackground;
        boolean flagMoreDetails;

        public TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.taskItem_tvTitle);
            tvFrom = itemView.findViewById(R.id.taskItem_tvFrom);
            tvDescription = itemView.findViewById(R.id.taskItem_tvDescription);
            tvDate = itemView.findViewById(R.id.taskItem_tvDate);
            civFromImage = itemView.findViewById(R.id.taskItem_civFromImage);
            civSLA = itemView.findViewById(R.id.taskItem_civSLA);
            ivDelete = itemView.findViewById(R.id.taskItem_ivDelete);
            ivDone = itemView.findViewById(R.id.taskItem_ivDone);
            llButtons = itemView.findViewById(R.id.taskItem_llButtons);
            ivFlag = itemView.findViewById(R.id.taskItem_ivFlag);
            constraintLayout = itemView.findViewById(R.id.taskItem_constraintLayout);
            clGreenBackground = itemView.findViewById(R.id.taskItem_clGreenBackground);

            // The is_right_to_left resource sets the text direction of the title and description
            // only. The other text views keep their default direction.
            boolean isRightToLeft = tvTitle.getContext().getResources().getBoolean(R.bool.is_right_to_left);
            if (isRightToLeft) {
                tvTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
                tvDescription.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                tvTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
                tvDescription.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }

    /**
     * Returns the parent's count of items in the Firebase snapshot, unchanged.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Shows the message below the view on a dark blue background. It closes when tapped or after
     * 2500 ms, whichever comes first. Each tap on the SLA icon shows a new tooltip, so repeated
     * taps can stack several at once.
     */
    private void showToolTip(View view, String message) {
        Tooltip tooltip = new Tooltip.Builder(view)
                .setBackgroundColor(Color.rgb(0, 0, 102))
                .setText(message)
                .setTextColor(Color.WHITE)
                .setGravity(Gravity.BOTTOM)
                .setCornerRadius(8f)
                .setDismissOnClick(true)
                .show();
        Handler handler = new Handler();
        handler.postDelayed(() -> tooltip.dismiss(), 2500);

    }
}
