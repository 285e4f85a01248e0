/*
 * Shows each entry under the signed-in user's node in the Firebase Realtime Database
 * "Notifications" tree as a row. For each entry it looks up the sender, group and task it points
 * to and builds a readable message and icon from them, then turns a tap on the row into the
 * matching action. onBindViewHolder attaches a live listener to the notification, which attaches
 * one to the sender's user node, which in turn reads the group (and, for pending tasks, the task)
 * to compose the text. The holder keeps the three live references and listeners so a rebind can
 * detach the old ones first. A tap calls handleNotification: invitations open an accept/reject
 * dialog whose database writes run one after another, each only after the previous one succeeds;
 * reply types are just rewritten with status "read". The two progress dialogs and the two checkbox
 * flags are adapter fields shared by every row.
 */
package com.quavofen.easytaskapp.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.TasksPageActivity;
import com.quavofen.easytaskapp.models.Notification;
import com.quavofen.easytaskapp.models.TaskEvent;
import com.quavofen.easytaskapp.notifications.APIService;
import com.quavofen.easytaskapp.notifications.Client;
import com.quavofen.easytaskapp.notifications.Data;
import com.quavofen.easytaskapp.notifications.Response;
import com.quavofen.easytaskapp.notifications.Sender;
import com.quavofen.easytaskapp.notifications.Token;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Rows come from the FirebaseRecyclerOptions the caller passes in, while every lookup and write
 * here uses paths fixed in the constructor and the signed-in user's id.
 */
public class NotificationAdapter extends FirebaseRecyclerAdapter<Notification, NotificationAdapter.NotificationViewHolder> {

    /**
     * Retrofit interface to the push-messaging service; only sendNotification uses it.
     */
    private APIService apiService;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    /**
     * Captured once when the adapter is built, so it stays the same user for the adapter's
     * lifetime, even if the sign-in changes.
     */
    private String currentUserID;
    /**
     * All five references are derived from the database root in the constructor; usersReference,
     * groupsReference and tasksReference take a user, group or task id as their next child.
     */
    private DatabaseReference databaseReference, notificationsRef, usersReference, groupsReference, tasksReference;
    /**
     * Shared across all rows and all task dialogs: they start as true and false, change only when
     * the dialog's checkboxes are toggled, and so keep whatever value the last dialog left.
     */
    private boolean addToCalenderChecked = true, addToAlarm = false;
    /**
     * Created lazily by the toggle methods and then reused for every later accept or reject.
     */
    ProgressDialog acceptProgressDialog, rejectProgressDialog;

    /**
     * Requires a signed-in user: if getCurrentUser() returns null, the getUid() call below throws
     * a NullPointerException.
     */
    public NotificationAdapter(@NonNull FirebaseRecyclerOptions<Notification> options) {
        super(options);
        // One Retrofit client per adapter instance, reused by every sendNotification call.
        apiService = Client.getRetrofit("https://fcm.googleapis.com/").create(APIService.class);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        currentUserID = currentUser.getUid();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Node of the current user's own notifications, keyed by the user id.
        notificationsRef = databaseReference.child("Notifications").child(currentUserID);
        usersReference = databaseReference.child("Users");
        groupsReference = databaseReference.child("Groups");
        tasksReference = databaseReference.child("Tasks");
    }

    @Override
    protected void onBindViewHolder(@NonNull NotificationViewHolder holder, int position, @NonNull Notification model) {
        // The row's context supplies the colors and strings below, and is the context the dialogs
        // and activities are started from.
        Context context = holder.tvNote.getContext();
        // Key of this notification under the user's node; it is handed to handleNotification with
        // the rest of the row's data.
        String list_Notification_id = getRef(position).getKey();
        // The same reference is listened to live here and overwritten whole by handleNotification
        // when the row is tapped.
        DatabaseReference notificationIDRef = getRef(position).getRef();

        // a rebound row drops the listeners of the notification it showed before
        if (holder.notificationListener != null) holder.notificationRef.removeEventListener(holder.notificationListener);
        // User and group listeners are nested inside the notification listener, so they must be
        // detached here too or they would keep updating this recycled row with another
        // notification's data.
        if (holder.userListener != null) holder.userRef.removeEventListener(holder.userListener);
        if (holder.groupListener != null) holder.groupRef.removeEventListener(holder.groupListener);
        // Stored so the next bind of this holder can remove exactly this listener.
        holder.notificationRef = notificationIDRef;
        // Live listener: any change to this notification, such as its status becoming "read" or
        // "done" after a tap, reruns the whole render below.
        holder.notificationListener = notificationIDRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An entry without fromID renders nothing, so the row keeps whatever text and
                // image it showed before.
                if(dataSnapshot.hasChild("fromID")) {
                    // fromID, type, toID, typeID and status are read without checks; if one is
                    // missing, getValue() returns null and toString() throws.
                    String fromID = dataSnapshot.child("fromID").getValue().toString();
                    String type = dataSnapshot.child("type").getValue().toString();
                    String toID = dataSnapshot.child("toID").getValue().toString();
                    String typeID = dataSnapshot.child("typeID").getValue().toString();
                    // groupID and note are optional and default to empty strings; the task and
                    // reply cases use groupID to find the group's name.
                    String groupID= "";
                    if (dataSnapshot.hasChild("groupID"))
                        groupID = dataSnapshot.child("groupID").getValue().toString();
                    String note = "";
                    if (dataSnapshot.hasChild("note"))
                        note = dataSnapshot.child("note").getValue().toString();
                    // Status decides both the background below and, per type, whether the text is
                    // composed live or taken from the stored note.
                    String status = dataSnapshot.child("status").getValue().toString();

                    // read and "done" notifications get a different background color than unread ones
                    if (status.equals("read") || status.equals("done"))
                        holder.constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.darkBlue));
                    else
                        holder.constraintLayout.setBackgroundColor(context.getResources().getColor(R.color.gradBg));

                    // Effectively final copies are needed because the inner listeners and lambdas
                    // below capture them.
                    String finalGroupID = groupID;
                    String finalNote = note;
                    // Every change to the notification reaches this point again, so the previous
                    // user listener is removed before a new one is added.
                    if (holder.userListener != null) holder.userRef.removeEventListener(holder.userListener);
                    holder.userRef = usersReference.child(fromID);
                    // Live listener on the sender's user node; a change of name or image reruns
                    // the type switch and reattaches the row's click listener.
                    holder.userListener = holder.userRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            String fromName;

                            // displaying the picture of the user who created the notification
                            if (dataSnapshot.hasChild("image")) {
                                String profileImage = dataSnapshot.child("image").getValue().toString();
                                // Picasso loads the URL asynchronously into the sender's avatar
                                // view.
                                Picasso.get().load(profileImage).into(holder.civNotificationImage);
                            } else {
                                // With no "image" child, the bundled default profile drawable is
                                // shown instead.
                                Picasso.get().load(R.drawable.user_profile).into(holder.civNotificationImage);
                            }

                            // The sender's "name" child is required in the same way as the
                            // notification fields above.
                            fromName = dataSnapshot.child("name").getValue().toString();

                            // A type not matched by any case leaves the text and icon untouched;
                            // its row still gets the click listener, but handleNotification has no
                            // case for it either.
                            switch (type) {
                                // notification of group request
                                case "group":
                                    // For a group invitation typeID is the group's id; the
                                    // listener stays live, so a rename updates the text and a
                                    // deleted group switches it to the "deleted" message.
                                    if (holder.groupListener != null) holder.groupRef.removeEventListener(holder.groupListener);
                                    holder.groupRef = groupsReference.child(typeID);
                                    holder.groupListener = holder.groupRef.addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                String groupName = dataSnapshot.child("name").getValue().toString();
                                                String note = fromName + " " + context.getString(R.string.sent_you_invitation_to_join_the_group) + " " + groupName;
                                                holder.tvNote.setText(note);
                                                // The same drawable is given as placeholder, so the
                                                // icon never shows empty while it loads.
                                                Picasso.get().load(R.drawable.multiple_users).placeholder(R.drawable.multiple_users).into(holder.civType);
                                            } else {
                                                String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                holder.tvNote.setText(message);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                        }
                                    });
                                    break;
                                // notification of task request
                                case "task":
                                    // Until the invitation is handled, the text is rebuilt from
                                    // the group name and the pending task's title; once it is
                                    // "done", the stored note is shown without any lookups.
                                    if (!status.equals("done")) {
                                        // These are one-off reads: the group is found by groupID
                                        // here, and the task is looked up under Tasks, then
                                        // groupID, then "pending", then typeID.
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    tasksReference.child(finalGroupID).child("pending").child(typeID).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot2) {
                                                            // The task has left "pending" (accepted or
                                                            // rejected), so the row is left as it was.
                                                            if (!dataSnapshot2.exists())
                                                                return;
                                                            String title = dataSnapshot2.child("title").getValue().toString();
                                                            String prevNote = fromName + " " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.sent_you_new_task) + " " + title;
                                                            holder.tvNote.setText(prevNote);
                                                            // Resets the toggle so each fresh render starts with
                                                            // the short text.
                                                            holder.flagMoreDetails = false;
                                                            holder.civType.setImageResource(R.drawable.ic_event_note_black);

                                                            // more details of the task request on click on the type (task icon)
                                                            holder.civType.setOnClickListener(view -> {
                                                                // Each tap on the icon flips between the full
                                                                // details and the one-line text; this listener is
                                                                // separate from the row's click listener, which
                                                                // opens the actions.
                                                                if (!holder.flagMoreDetails) {
                                                                    // The details are read at tap time from the snapshot
                                                                    // captured when the row was rendered, not fetched
                                                                    // again.
                                                                    String description = dataSnapshot2.child("description").getValue().toString();
                                                                    String startDate = dataSnapshot2.child("startDate").getValue().toString();
                                                                    String startTime = dataSnapshot2.child("startTime").getValue().toString();
                                                                    String finishDate = dataSnapshot2.child("finishDate").getValue().toString();
                                                                    String finishTime = dataSnapshot2.child("finishTime").getValue().toString();
                                                                    String moreDetails = fromName + " " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.sent_you_new_task) + "\n"
                                                                            + context.getString(R.string.task) + title + "\n" + context.getString(R.string.duration) + startDate + " " + startTime
                                                                            + " - " + finishDate + " " + finishTime + "\n" + context.getString(R.string.description) + " " + description;
                                                                    holder.tvNote.setText(moreDetails);
                                                                    holder.flagMoreDetails = true;
                                                                } else {
                                                                    String shortNote = fromName + " " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.sent_you_new_task) + " " + title;
                                                                    holder.tvNote.setText(shortNote);
                                                                    holder.flagMoreDetails = false;
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                                        }
                                                    });
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        // finalNote holds the exact text the row showed when the
                                        // invitation was accepted or rejected, because
                                        // handleNotification saves the displayed text as the note.
                                        holder.tvNote.setText(finalNote);
                                        holder.civType.setImageResource(R.drawable.ic_event_note_black);
                                    }
                                    break;
                                // notification of task request confirming
                                case "taskAccepting":
                                    // Reply types compose their text live while unread and show
                                    // the stored note once read. For example, a taskAccepting
                                    // entry sent with note "Report" from group "Team" renders as
                                    // "<sender> from 'Team' <accepted text> 'Report' "; after a
                                    // tap, that exact string becomes the note and the status
                                    // becomes "read".
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    // For task replies, finalNote is the task title,
                                                    // which handleNotification puts into the reply
                                                    // notification's note field.
                                                    String newNote = fromName + " " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.accepted_your_task) + " '" + finalNote + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "accept mark"
                                                    holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "accept mark"
                                        holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                    }
                                    break;
                                // notification of task request denial
                                case "taskRejecting":
                                    // Same pattern as accepting: live text until read, stored note
                                    // afterwards, with the red mark in both cases.
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    String newNote = fromName + " " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.rejected_your_task) + " '" + finalNote + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "reject mark"
                                                    holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "reject mark"
                                        holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                    }
                                    break;
                                // notification of group request confirming
                                case "groupAccepting":
                                    // Group replies are sent with an empty note, so the text below
                                    // uses only the sender and the group name read through
                                    // finalGroupID.
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    // finalNote is not part of this message; only the
                                                    // group's name is quoted.
                                                    String newNote = fromName + " " + context.getString(R.string.accepted_your_group_invitation) + " '" + group + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "accept mark"
                                                    holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "accept mark"
                                        holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                    }
                                    break;
                                // notification of group request denial
                                case "groupRejecting":
                                    // Mirrors groupAccepting with the rejection string and the red
                                    // mark.
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    String newNote = fromName + " " + context.getString(R.string.rejected_your_group_invitation) + " '" + group + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "reject mark"
                                                    holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "reject mark"
                                        holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                    }
                                    break;
                                // notification of confirming a task as done
                                case "taskDone":
                                    // taskDone follows the reply pattern, with the task title
                                    // carried in finalNote.
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    String newNote = fromName + "  " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.done_with_the_task) + " '" + finalNote + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "accept mark"
                                                    holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "accept mark"
                                        holder.civType.setImageResource(R.drawable.ic_check_circle_green);
                                    }
                                    break;
                                // notification of deleting a task
                                case "taskDeleted":
                                    // taskDeleted follows the reply pattern, quoting the removed
                                    // task's title from finalNote and showing the red mark.
                                    if (!status.equals("read")) {
                                        groupsReference.child(finalGroupID).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
                                                if (dataSnapshot1.exists()) {
                                                    String group = dataSnapshot1.child("name").getValue().toString();
                                                    String newNote = fromName + "  " + context.getString(R.string.from) + " '" + group + "' " + context.getString(R.string.removed_the_task) + " '" + finalNote + "' ";
                                                    holder.tvNote.setText(newNote);
                                                    // display "reject mark"
                                                    holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                                } else {
                                                    String message = context.getString(R.string.no_details_the_group_of) + " " + fromName + " " + context.getString(R.string.deleted);
                                                    holder.tvNote.setText(message);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                            }
                                        });
                                        break;
                                    } else {
                                        holder.tvNote.setText(finalNote);
                                        // display "reject mark"
                                        holder.civType.setImageResource(R.drawable.ic_cancel_red);
                                    }
                                    break;
                            }

                            // Reattached on every user-node update with the latest values. Only
                            // "done" blocks a tap, so an accepted invitation cannot be handled
                            // twice, while a group invitation rejected with status "read" still
                            // opens its dialog again.
                            holder.itemView.setOnClickListener(view -> {
                                if (!status.equals("done")) {
                                    handleNotification(view, holder, toID, type, typeID, list_Notification_id, finalGroupID, finalNote, fromID, notificationIDRef);
                                }
                            });
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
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
     * Dispatches on the notification type. notificationIDRef is overwritten whole with setValue,
     * so every field has to be passed back in; the text currently on screen is saved as the new
     * note, which later renders show verbatim.
     */
    private void handleNotification(View v, NotificationViewHolder holder, String toID, final String type, final String typeID, String notification_id, String groupID, String taskNote, String fromID, DatabaseReference notificationIDRef) {
        // Guard for a null type; a null type cannot be switched on.
        if (type == null)
            return;
        switch (type) {
            // enable actions on group invitation
            case "group":
                // Three choices: accept, reject, and exit, which only closes the dialog.
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.join_to_group)
                        .setMessage(R.string.do_you_want_to_join_the_group)
                        .setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                            // The accept progress dialog stays up until the last write of the
                            // chain below has succeeded.
                            toggleProgressAccept(true, v.getContext());
                            // The displayed sentence is frozen into the note so that the "done"
                            // row shows the same message without further lookups.
                            String newNote = holder.tvNote.getText().toString();
                            // Order of steps: mark the notification "done", remove the user from
                            // the group's invitedMembers, remove the group from the user's
                            // invitedGroups, add the user to members, add the group to the user's
                            // groups, push a reply, then open the tasks page. Each step runs only
                            // in the previous step's success listener, so a failure stops the
                            // rest.
                            notificationIDRef.setValue(new Notification(fromID, toID, type, typeID, groupID, newNote, "done")).addOnSuccessListener(aVoid -> {
                                // remove from "invitedMembers" of the group
                                groupsReference.child(typeID).child("invitedMembers").child(currentUserID).removeValue().addOnSuccessListener(aVoid1 -> {
                                    // remove from "invitedGroups" of the user
                                    usersReference.child(currentUserID).child("invitedGroups").child(typeID).removeValue().addOnSuccessListener(aVoid11 -> {
                                        // add to memberList with status "member"
                                        DatabaseReference memberRef = groupsReference.child(typeID).child("members").child(currentUserID);
                                        // The member node is replaced by a map holding only status
                                        // "member".
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("status", "member");
                                        memberRef.setValue(map).addOnSuccessListener(aVoid111 -> {
                                            // add the group into user's "groups"
                                            usersReference.child(currentUserID).child("groups").child(typeID).child("id").setValue(typeID).addOnSuccessListener(aVoid1111 -> {
                                                // send notification of confirmation to the request
                                                Notification notification = new Notification(currentUserID, fromID, "groupAccepting", "", groupID, "", "unread");
                                                // push() creates a new unique key under the
                                                // inviter's notifications; a failure only shows a
                                                // toast, and the steps after it do not wait for this
                                                // write.
                                                databaseReference.child("Notifications").child(fromID).push().setValue(notification).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                                toggleProgressAccept(false, v.getContext());
                                                // move to tasks page
                                                Intent intent = new Intent(v.getContext(), TasksPageActivity.class);
                                                // The tasks page is opened with the notification's
                                                // groupID extra.
                                                intent.putExtra("groupID", groupID);
                                                v.getContext().startActivity(intent);
                                            });
                                        });
                                    });
                                });
                            }).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                        })
                        .setNegativeButton(R.string.reject, (dialogInterface, i) -> {
                            // Reject marks the notification "read" rather than "done", removes
                            // both invitation entries and pushes a groupRejecting reply; it does
                            // not navigate anywhere.
                            toggleProgressReject(true, v.getContext());
                            String newNote = holder.tvNote.getText().toString();
                            notificationIDRef.setValue(new Notification(fromID, toID, type, typeID, groupID, newNote, "read")).addOnSuccessListener(aVoid -> {
                                // remove from "invitedMembers" of the group
                                groupsReference.child(typeID).child("invitedMembers").child(currentUserID).removeValue().addOnSuccessListener(aVoid1 -> {
                                    // remove from "invitedGroups" of the user
                                    usersReference.child(currentUserID).child("invitedGroups").child(typeID).removeValue().addOnSuccessListener(aVoid111 -> {
                                        // send denial notification
                                        Notification notification = new Notification(currentUserID, fromID, "groupRejecting", "", groupID, "", "unread");
                                        databaseReference.child("Notifications").child(fromID).push().setValue(notification).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                        toggleProgressReject(false, v.getContext());
                                    });
                                });
                            });
                        })
                        .setNeutralButton(R.string.exit, (dialogInterface, i) -> {
                        })
                        .show();
                break;
            // User side: enable actions on task invitation
            case "task":
                // The pending task is read again so the dialog shows its current data; if it is no
                // longer pending, the tap does nothing.
                tasksReference.child(groupID).child("pending").child(typeID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (!dataSnapshot.exists())
                            return;
                        // These locals shadow the method's toID and fromID, so the notification
                        // rewrite and the replies below use the task's own sender and recipient.
                        String toID = dataSnapshot.child("toID").getValue().toString();
                        String toName = dataSnapshot.child("toName").getValue().toString();
                        String fromID = dataSnapshot.child("fromID").getValue().toString();
                        String fromName = dataSnapshot.child("fromName").getValue().toString();
                        String startDate = dataSnapshot.child("startDate").getValue().toString();
                        String finishDate = dataSnapshot.child("finishDate").getValue().toString();
                        String startTime = dataSnapshot.child("startTime").getValue().toString();
                        String finishTime = dataSnapshot.child("finishTime").getValue().toString();
                        String title = dataSnapshot.child("title").getValue().toString();
                        String description = dataSnapshot.child("description").getValue().toString();
                        // Date and time are joined with a space for the dialog text; the parse
                        // below needs the same layout plus seconds.
                        String fullStartDate = startDate + " " + startTime;
                        String fullFinishDate = finishDate + " " + finishTime;

                        // the view
                        View calendarCheckBoxes = View.inflate(v.getContext(), R.layout.calendar_checkbox, null);
                        CheckBox addToCalender = calendarCheckBoxes.findViewById(R.id.taskAccepting_cbAddToCalendar);
                        // Writes straight into the adapter-wide flag, which the accept chain reads
                        // after its writes complete.
                        addToCalender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                if (checked) {
                                    addToCalenderChecked = true;
                                } else {
                                    addToCalenderChecked = false;
                                }
                            }
                        });

                        CheckBox setAlarm = calendarCheckBoxes.findViewById(R.id.taskAccepting_cbAddToAlarm);
                        setAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                if (checked) {
                                    addToAlarm = true;
                                } else {
                                    addToAlarm = false;
                                }
                            }
                        });

                        // setCancelable(false) means only the three buttons close this dialog.
                        AlertDialog.Builder taskAcceptingDialog = new AlertDialog.Builder(v.getContext())
                                .setTitle(R.string.task_accepting)
                                .setMessage(v.getResources().getString(R.string.title) + " " + title + "\n"
                                        + v.getResources().getString(R.string.description) + " " + description + "\n"
                                        + v.getResources().getString(R.string.start_time) + " " + fullStartDate + "\n"
                                        + v.getResources().getString(R.string.finish_time) + " " + fullFinishDate)
                                .setView(calendarCheckBoxes)
                                .setCancelable(false)
                                .setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                                    toggleProgressAccept(true, v.getContext());
                                    String newNote = holder.tvNote.getText().toString();
                                    // Accept order: mark "done", remove from pending, write to the
                                    // group's accepted list, write to the user's accepted list,
                                    // push a taskAccepting reply with the title as note, send a
                                    // push message, then open the group and optionally set the
                                    // alarm and the calendar event.
                                    notificationIDRef.setValue(new Notification(fromID, toID, type, typeID, groupID, newNote, "done")).addOnSuccessListener(aVoid -> {
                                        // remove from pending
                                        tasksReference.child(groupID).child("pending").child(typeID).removeValue().addOnSuccessListener(aVoid1 -> {
                                            // add task to accepted list
                                            DatabaseReference acceptedTaskRef = tasksReference.child(groupID).child("accepted").child(typeID);
                                            // The per-user copy lives in the same "Tasks" root,
                                            // keyed by the user id instead of a group id.
                                            DatabaseReference acceptedTasksByUserRef = FirebaseDatabase.getInstance().getReference().child("Tasks").child(currentUserID);
                                            // The same TaskEvent object is written to both the
                                            // group's and the user's accepted lists.
                                            TaskEvent acceptedTaskEvent = new TaskEvent(toID, toName, fromID, fromName, startDate, finishDate, startTime, finishTime, title, description, "low", "false", groupID, "started");
                                            acceptedTaskRef.setValue(acceptedTaskEvent).addOnSuccessListener(aVoid11 -> {
                                                // add task to the accepted tasks of the user
                                                acceptedTasksByUserRef.child("accepted").child(typeID).setValue(acceptedTaskEvent).addOnSuccessListener(aVoid111 -> {
                                                    // send notification to the original owner of the task
                                                    Notification notification = new Notification(currentUserID, fromID, "taskAccepting", "", groupID, title, "unread");
                                                    databaseReference.child("Notifications").child(fromID).push().setValue(notification).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                                    // The push message goes to the task's sender, using
                                                    // the task's toName in the body.
                                                    sendNotification(fromID, v.getContext().getString(R.string.task_accepted), toName + " " + v.getContext().getString(R.string.accepted_your_task) + " " + title, groupID, v);
                                                    toggleProgressAccept(false, v.getContext());
                                                    // Pattern for dd/MM/yyyy dates and HH:mm times;
                                                    // ":00" is appended below to supply the seconds
                                                    // field.
                                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                                    Date date = null, date2 = null;
                                                    try {
                                                        // A ParseException is only printed, and the date
                                                        // variable keeps its null value.
                                                        date = simpleDateFormat.parse(startDate + " " + startTime + ":00");
                                                        date2 = simpleDateFormat.parse(finishDate + " " + finishTime + ":00");
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // duration of the task
                                                    long beginTime = date.getTime();
                                                    long endTime = date2.getTime();
                                                    Calendar beginTimeCalendar = Calendar.getInstance();
                                                    Calendar endTimeCalendar = Calendar.getInstance();
                                                    // beginTimeCalendar holds the finish and
                                                    // endTimeCalendar the start; the same-day test uses
                                                    // both, and the alarm below reads endTimeCalendar,
                                                    // so the alarm is set at the task's start time.
                                                    beginTimeCalendar.setTime(date2);
                                                    endTimeCalendar.setTime(date);
                                                    // flag is to show if the task is held in the same day
                                                    boolean isItSameDay = beginTimeCalendar.get(Calendar.DAY_OF_YEAR) == endTimeCalendar.get(Calendar.DAY_OF_YEAR)
                                                            && beginTimeCalendar.get(Calendar.YEAR) == endTimeCalendar.get(Calendar.YEAR);

                                                    // move to the group
                                                    Intent intent = new Intent(v.getContext(), TasksPageActivity.class);
                                                    intent.putExtra("groupID", groupID);
                                                    v.getContext().startActivity(intent);

                                                    // add task to alarm (if "add to alarm" is checked)
                                                    if (addToAlarm && isItSameDay) {
                                                        ArrayList<Integer> days = new ArrayList<>();
                                                        // Calendar.DAY_OF_WEEK values are the Calendar day
                                                        // constants that AlarmClock.EXTRA_DAYS expects, so
                                                        // the alarm repeats on the weekday of the start.
                                                        days.add(endTimeCalendar.get(Calendar.DAY_OF_WEEK));
                                                        // ACTION_SET_ALARM hands the title, day and start
                                                        // hour and minute to the device's alarm app.
                                                        Intent intent2 = new Intent(AlarmClock.ACTION_SET_ALARM);
                                                        intent2.putExtra(AlarmClock.EXTRA_MESSAGE, title);
                                                        intent2.putExtra(AlarmClock.EXTRA_DAYS, days);
                                                        intent2.putExtra(AlarmClock.EXTRA_HOUR, endTimeCalendar.get(Calendar.HOUR_OF_DAY));
                                                        intent2.putExtra(AlarmClock.EXTRA_MINUTES, endTimeCalendar.get(Calendar.MINUTE));
                                                        v.getContext().startActivity(intent2);
                                                    }
                                                    // add task to calendar (if "add to calendar" is checked)
                                                    if (addToCalenderChecked) {
                                                        // open the calendar after a 200 milliseconds delay
                                                        new Handler().postDelayed(() -> {
                                                            // No location is passed, so the calendar form opens
                                                            // with that field empty.
                                                            addEvent(v.getContext(), title, null, description, beginTime, endTime);
                                                        }, 200);
                                                    }
                                                }).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                            }).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                        }).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                    }).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                })
                                .setNegativeButton(R.string.reject, (dialogInterface, i) -> {
                                    // Rejecting also marks the notification "done", then removes
                                    // the task from pending, pushes a taskRejecting reply with the
                                    // title and sends a push message to the task's sender.
                                    toggleProgressReject(true, v.getContext());
                                    String newNote = holder.tvNote.getText().toString();
                                    notificationIDRef.setValue(new Notification(fromID, toID, type, typeID, groupID, newNote, "done")).addOnSuccessListener(aVoid -> {
                                        // remove from pending
                                        tasksReference.child(groupID).child("pending").child(typeID).removeValue().addOnSuccessListener(aVoid1 -> {
                                            // send denial notification to the original owner of the task
                                            Notification notification = new Notification(currentUserID, fromID, "taskRejecting", "", groupID, title, "unread");
                                            databaseReference.child("Notifications").child(fromID).push().setValue(notification).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
                                            sendNotification(fromID, v.getContext().getString(R.string.task_rejected), toName + " " + v.getContext().getString(R.string.rejected_your_task) + " " + title, groupID, v);
                                            toggleProgressReject(false, v.getContext());
                                        });
                                    });
                                })
                                .setNeutralButton(R.string.exit, (dialogInterface, i) -> {
                                });
                        // Shown only after the pending task was found and the dialog was built
                        // from it.
                        taskAcceptingDialog.show();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                break;
            // mark the notification as read
            case "taskAccepting":
            case "taskRejecting":
            case "taskDone":
            case "taskDeleted":
            case "groupAccepting":
            case "groupRejecting":
                String newNote = holder.tvNote.getText().toString();
                // A failed write only shows a toast; the row keeps its unread look.
                notificationIDRef.setValue(new Notification(fromID, toID, type, typeID, groupID, newNote, "read")).addOnFailureListener(e -> Toast.makeText(v.getContext(), e.toString(), Toast.LENGTH_SHORT).show());
        }
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new NotificationViewHolder(view);
    }

    /**
     * Besides the views, the holder keeps the live database references and listeners of its
     * current binding so that onBindViewHolder can detach them on rebind.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        private TextView tvNote, tvType;
        private CircleImageView civType, civNotificationImage;
        private ConstraintLayout constraintLayout;
        // flag is to hide or show more details on the notification
        private boolean flagMoreDetails = false;
        /**
         * Null until the first bind; onBindViewHolder checks the matching listener before removing
         * it.
         */
        private DatabaseReference notificationRef, userRef, groupRef;
        private ValueEventListener notificationListener, userListener, groupListener;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            findViews(itemView);

            // Text direction comes from a boolean resource, so the direction follows the resource
            // configuration rather than the text content.
            if (tvNote.getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                tvNote.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else
                tvNote.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        private void deleteItem() {
            // Hides the row's view only; the database entry is not touched.
            itemView.setVisibility(View.GONE);
        }

        private void findViews(View itemView) {
            tvNote = itemView.findViewById(R.id.notificationItem_tvNote);
            tvType = itemView.findViewById(R.id.notificationItem_tvType);
            civType = itemView.findViewById(R.id.notificationItem_civType);
            civNotificationImage = itemView.findViewById(R.id.notificationItem_civNotificationImage);
            constraintLayout = itemView.findViewById(R.id.notificationItem_constraintLayout);
        }
    }

    /**
     * Looks up the recipient's device token under "Tokens" and posts one push message per match;
     * neither Retrofit callback acts on the result.
     */
    private void sendNotification(String toID, String title, String body, String groupID, View view) {
        // orderByKey().equalTo(toID) matches at most the single child keyed by toID; if there is
        // none, the loop does not run and nothing is sent.
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo(toID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Token token = snapshot.getValue(Token.class);
                    // The payload carries the current user as sender, the body and title, the
                    // recipient, the launcher icon resource and the group id.
                    Data data = new Data(currentUserID, body, title, toID, R.mipmap.ic_launcher, groupID, "nothing");
                    Sender sender = new Sender(data, token.getToken());
                    apiService.sendNotification(sender)
                            .enqueue(new Callback<Response>() {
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
     * Opens the system calendar's insert screen prefilled with the given fields and leaves saving
     * to the user; if no app handles the intent, nothing happens.
     */
    public void addEvent(Context context, String title, String location, String description, long beginTime, long endTime) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        // Checking resolveActivity first avoids an ActivityNotFoundException on devices without a
        // calendar app.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * The dialog is created once, with the context of the first call, and that instance is shown
     * or dismissed by every later call.
     */
    private void toggleProgressAccept(boolean show, Context context) {
        if (acceptProgressDialog == null) {
            acceptProgressDialog = new ProgressDialog(context);
            acceptProgressDialog.setTitle(context.getString(R.string.accepting));
            acceptProgressDialog.setMessage(context.getString(R.string.please_wait));
        }
        if (show)
            acceptProgressDialog.show();
        else
            acceptProgressDialog.dismiss();
    }

    /**
     * Same lazy creation as the accept dialog, with the rejecting title; reject flows show it and
     * hide it once their last write succeeds.
     */
    private void toggleProgressReject(boolean show, Context context) {
        if (rejectProgressDialog == null) {
            rejectProgressDialog = new ProgressDialog(context);
            rejectProgressDialog.setTitle(context.getString(R.string.rejecting));
            rejectProgressDialog.setMessage(context.getString(R.string.please_wait));
        }
        if (show)
            rejectProgressDialog.show();
        else
            rejectProgressDialog.dismiss();
    }
}
