/*
 * Binds each user row of a group's member-management list to live data in the Firebase Realtime
 * Database, and lets the current user invite that user to the group or take them out of it.
 * onBindViewHolder reads the row's user node once. For users already in or invited to the group,
 * it attaches a lasting listener on the group node that keeps the status label current. The add
 * and remove buttons re-read the group node before writing anything. An invite writes the group's
 * invitedMembers entry, the user's invitedGroups entry and a notification record in that order,
 * then looks up the sender's name and pushes a message through the FCM endpoint via
 * sendNotification. The two progress dialogs are shared by every row.
 */
package com.quavofen.easytaskapp.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Notification;
import com.quavofen.easytaskapp.models.User;
import com.quavofen.easytaskapp.notifications.APIService;
import com.quavofen.easytaskapp.notifications.Client;
import com.quavofen.easytaskapp.notifications.Data;
import com.quavofen.easytaskapp.notifications.Sender;
import com.quavofen.easytaskapp.notifications.Token;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;

public class MemberAdapter extends FirebaseRecyclerAdapter<User, MemberAdapter.MemberViewHolder> {

    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * These point at the top-level Groups and Notifications nodes; every path below them is built
     * from groupID and a user key.
     */
    DatabaseReference groupsRef, notificationsRef;
    /**
     * Created lazily by toggleProgressAdd and toggleProgressRemove and reused for every row, so
     * each one keeps the context of the first click that created it.
     */
    ProgressDialog addProgressDialog, removeProgressDialog;
    /**
     * currentUserID is set here and reassigned before each invite; sendNotification reads it as
     * the sender id.
     */
    String groupID, currentUserID, groupName;
    private APIService apiService;

    public MemberAdapter(FirebaseRecyclerOptions<User> options, String groupID, String groupName) {
        super(options);
        groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
        this.groupID = groupID;
        notificationsRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
        // A user must be signed in before the adapter is built, because getUid is called directly
        // on the current user.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        this.groupName = groupName;
        // Retrofit client bound to the FCM base URL; APIService defines the request that
        // sendNotification enqueues.
        apiService = Client.getRetrofit("https://fcm.googleapis.com/").create(APIService.class);
    }

    @Override
    protected void onBindViewHolder(@NonNull MemberViewHolder holder, int position, @NonNull User model) {
        // key is the row's node key and serves as the user id in the group's member lists and in
        // Notifications/<key>; ref is the row's own node, which is read here and gets the
        // invitedGroups and groups writes.
        final String key = getRef(position).getKey();
        final DatabaseReference ref = getRef(position).getRef();

        // All three icons are hidden first so a recycled holder does not keep icons from the user
        // it showed before; the asynchronous read below shows the right ones.
        holder.civAddMember.setVisibility(View.GONE);
        holder.civRemoveMember.setVisibility(View.GONE);
        holder.civManagerMember.setVisibility(View.GONE);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // a rebound row drops the status listener of the user it showed before
                if(holder.statusListener != null) groupsRef.child(groupID).removeEventListener(holder.statusListener);
                // When the user node is absent, nothing is bound and no click handlers are set.
                if(snapshot.exists()){
                    final String userName = snapshot.child("name").getValue().toString();
                    holder.name.setText(userName);

                    holder.about.setText(snapshot.child("about").getValue().toString());

                    // An empty URL marks a user with no picture; showUserImage then opens nothing.
                    String imageUrl = "";
                    if(snapshot.hasChild("image")){
                        imageUrl = snapshot.child("image").getValue().toString();
                        Picasso.get().load(imageUrl).placeholder(R.drawable.user_profile).into(holder.image);
                    }else {
                        holder.image.setImageResource(R.drawable.user_profile);
                    }

                    final String finalImageUrl = imageUrl;
                    holder.image.setOnClickListener(view -> showUserImage(view, finalImageUrl));


                    // A user is tied to the group if either their groups or their invitedGroups
                    // list holds groupID; such rows get the remove icon, and all others get the
                    // add icon.
                    if(snapshot.child("groups").hasChild(groupID) || snapshot.child("invitedGroups").hasChild(groupID)){
                        final String snapshotKey = snapshot.getKey();
                        holder.civRemoveMember.setVisibility(View.VISIBLE);
                        holder.status.setText("");

                        // Keeps the member's status label in sync with the group's member lists
                        ValueEventListener eventListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // A manager gets the manager icon and loses the remove icon, so
                                // this row offers no removal for a manager; any other member
                                // status shows as friend. An invited entry whose status is not
                                // "sent" leaves the label as it was.
                                if(snapshot.child("members").hasChild(snapshotKey)){
                                    if(snapshot.child("members").child(snapshotKey).child("status").getValue().toString().equalsIgnoreCase("manager")){
                                        holder.status.setText(R.string.manager);
                                        holder.civManagerMember.setVisibility(View.VISIBLE);
                                        holder.civRemoveMember.setVisibility(View.GONE);
                                    }else{
                                        holder.status.setText(R.string.friend);
                                    }
                                }else if(snapshot.child("invitedMembers").hasChild(snapshotKey)){
                                    if(snapshot.child("invitedMembers").child(snapshotKey).child("status").getValue().toString().equalsIgnoreCase("sent")){
                                        holder.status.setText(R.string.sent);
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {}
                        };
                        // The handle is kept in the holder so the next bind of this holder can
                        // detach it before attaching a new one.
                        holder.statusListener = groupsRef.child(groupID).addValueEventListener(eventListener);
                    }
                    else {
                        holder.civAddMember.setVisibility(View.VISIBLE);
                        holder.status.setText("");
                    }

                    holder.civAddMember.setOnClickListener(v ->{
                        // The icon stays disabled and the dialog stays up until the chain below
                        // succeeds or fails, which blocks repeated taps.
                        holder.civAddMember.setEnabled(false);
                        toggleProgressAdd(true, v.getContext());

                        final DatabaseReference groupRef = groupsRef.child(groupID);

                        groupRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Checked against fresh group data; a user who is already a member
                                // or already invited gets a short "error1" toast and nothing is
                                // written.
                                if(snapshot.child("members").hasChild(key) || snapshot.child("invitedMembers").hasChild(key)){
                                    Toast.makeText(holder.about.getContext(),"error1", Toast.LENGTH_SHORT).show();
                                    toggleProgressAdd(false, v.getContext());
                                    holder.civAddMember.setEnabled(true);
                                }else{
                                    // push() makes the notification key locally before any write,
                                    // so the invitedMembers entry can store it up front as
                                    // {status: "sent", notificationID: <key>}; the remove flow
                                    // later uses that id to delete the notification.
                                    DatabaseReference membersRef = groupRef.child("invitedMembers").child(key);
                                    final DatabaseReference notificationRef = notificationsRef.child(key).push();
                                    final String notificationKey = notificationRef.getKey();
                                    Map<String, String> map = new HashMap<>();
                                    map.put("status", "sent");
                                    map.put("notificationID", notificationKey);
                                    // a failed write ends the progress and enables the button again
                                    OnFailureListener onFailure = e -> {
                                        toggleProgressAdd(false, v.getContext());
                                        holder.civAddMember.setEnabled(true);
                                        Toast.makeText(holder.about.getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                                    };
                                    membersRef.setValue(map)
                                            .addOnSuccessListener(unused -> ref.child("invitedGroups").child(groupID).child("id").setValue(groupID).addOnSuccessListener(unused1 -> {
                                                // Refreshed here because sendNotification reads this
                                                // field as the sender id.
                                                currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                                Notification notification = new Notification(currentUserID, key, "group", groupID,
                                                        groupID, "", "unread");

                                                notificationRef.setValue(notification).addOnSuccessListener(unused2 -> {
                                                    // The sender's display name is read from
                                                    // Users/<currentUserID>, and the push is sent only
                                                    // if that node exists.
                                                    FirebaseDatabase.getInstance().getReference().child("Users").child(currentUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                            if(dataSnapshot.exists()) {
                                                                String currentUserName = dataSnapshot.child("name").getValue().toString();
                                                                sendNotification(key, currentUserName, groupName, holder.name);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                        }
                                                    });
                                                    // The dialog closes once the notification record is
                                                    // written; the name lookup and the push go on
                                                    // without it.
                                                    toggleProgressAdd(false, v.getContext());
                                                    holder.civAddMember.setEnabled(true);
                                                }).addOnFailureListener(onFailure);

                                            }).addOnFailureListener(onFailure))
                                            .addOnFailureListener(onFailure);
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // A cancelled read of the group node ends the progress, re-enables
                                // the icon and shows the error text.
                                toggleProgressAdd(false, v.getContext());
                                holder.civAddMember.setEnabled(true);
                                Toast.makeText(holder.about.getContext(), error.toException().toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    });


                    holder.civRemoveMember.setOnClickListener(v ->{
                        toggleProgressRemove(true,v.getContext());
                        holder.civRemoveMember.setEnabled(false);

                        final DatabaseReference groupRef = groupsRef.child(groupID);

                        groupRef.addListenerForSingleValueEvent(new ValueEventListener(){
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists() || snapshot.child("members").exists() ||
                                        snapshot.child("invitedMembers").exists()){
                                    // For a member, the group is removed from the user's groups
                                    // list and then the user from the group's members. For an
                                    // invitee with a stored notificationID, the notification, then
                                    // the user's invitedGroups entry, then the group's
                                    // invitedMembers entry are deleted, each only after the one
                                    // before succeeds.
                                    if(snapshot.child("members").hasChild(key) || snapshot.child("invitedMembers").hasChild(key)){
                                        if(snapshot.child("members").hasChild(key)){
                                            ref.child("groups").child(groupID).removeValue()
                                                    .addOnSuccessListener(unused -> groupRef.child("members").child(key).removeValue()
                                                            .addOnSuccessListener(unused1 -> {
                                                                toggleProgressRemove(false, v.getContext());
                                                                holder.civRemoveMember.setEnabled(true);
                                                            }));
                                        }else if(snapshot.child("invitedMembers").hasChild(key)){
                                            if(snapshot.child("invitedMembers").child(key).hasChild("notificationID")){
                                                String notificationID = snapshot.child("invitedMembers").child(key).child("notificationID")
                                                        .getValue().toString();
                                                notificationsRef.child(key).child(notificationID).removeValue()
                                                        .addOnSuccessListener(unused -> ref.child("invitedGroups").child(groupID).removeValue()
                                                                .addOnSuccessListener(unused1 -> groupRef.child("invitedMembers").child(key).removeValue()
                                                                        .addOnSuccessListener(unused2 -> {
                                                                            toggleProgressRemove(false, v.getContext());
                                                                            holder.civRemoveMember.setEnabled(true);
                                                                        })));
                                            }
                                        }
                                    }else{
                                        // When the user is neither a member nor invited, only the
                                        // dialog is closed.
                                        toggleProgressRemove(false, v.getContext());
                                    }
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        holder.civRemoveMember.setEnabled(true);
                    });
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * Queries Tokens by key equal to toUserID, so at most the invited user's token node comes
     * back; with no token, no message is sent. For each match it builds a payload with the sender
     * id, a body of "<fromUserName> <invite text> <groupName>", a title, the target id, the
     * launcher icon and groupID, then enqueues the FCM request asynchronously and ignores the
     * reply. view only supplies a context for the strings.
     */
    final void sendNotification(String toUserID, String fromUserName, String groupName, final View view) {

        DatabaseReference tokenRef = FirebaseDatabase.getInstance().getReference("Tokens");
        Query query = tokenRef.orderByKey().equalTo(toUserID);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for(DataSnapshot snapshot1 : snapshot.getChildren()){
                    Token token = snapshot1.getValue(Token.class);
                    Data data = new Data(currentUserID,
                            fromUserName + " " +
                                    view.getContext().getString(R.string.invted_you_to_group) +
                                    " " + groupName,
                            view.getContext().getString(R.string.group_invitation),
                            toUserID, R.mipmap.ic_launcher,
                            groupID,"nothing");

                    Sender sender = new Sender(data, token.getToken());
                    apiService.sendNotification(sender).enqueue(new Callback<com.quavofen.easytaskapp.notifications.Response>() {
                        @Override
                        public void onResponse(Call<com.quavofen.easytaskapp.notifications.Response> call, retrofit2.Response<com.quavofen.easytaskapp.notifications.Response> response) {

                        }

                        @Override
                        public void onFailure(Call<com.quavofen.easytaskapp.notifications.Response> call, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Loads the picture into a bare ImageView, resized to 600 by 600, and shows it in a dialog;
     * with an empty URL, the dialog is built but never shown.
     */
    final void showUserImage(View view, String imageUrl){
        Dialog dialog = new Dialog(view.getContext());
        ImageView userImage = new ImageView(view.getContext());
        if(imageUrl.length()>0){
            Picasso.get().load(imageUrl).resize(600,600).into(userImage);
            dialog.setContentView(userImage);
            dialog.show();
        }
    }


    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_item, parent, false);
        return new MemberViewHolder(view);
    }

    /**
     * Caches the row's views and the live status listener of the user currently bound.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder
    {
        TextView name, status, about;
        CircleImageView image, civAddMember, civRemoveMember, civManagerMember;
        private ConstraintLayout constraintLayout;
        /**
         * Listener on this row's group node, set in onBindViewHolder and removed at the holder's
         * next bind.
         */
        private ValueEventListener statusListener;


        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.memberItem_tvMemberName);
            image = itemView.findViewById(R.id.memberItem_civMemberImage);
            status = itemView.findViewById(R.id.memberItem_status);
            civAddMember = itemView.findViewById(R.id.memberItem_civAddMember);
            civRemoveMember = itemView.findViewById(R.id.memberItem_civRemoveMember);
            civManagerMember = itemView.findViewById(R.id.memberItem_civManagerMember);
            about = itemView.findViewById(R.id.memberItem_tvAbout);
            constraintLayout = itemView.findViewById(R.id.memberItem_constraintLayout);

            // Text direction of name and about follows the is_right_to_left resource boolean, so
            // it switches with the resource qualifiers in use.
            if(name.getContext().getResources().getBoolean(R.bool.is_right_to_left)){
                name.setTextDirection(View.TEXT_DIRECTION_RTL);
                about.setTextDirection(View.TEXT_DIRECTION_RTL);
            }else {
                name.setTextDirection(View.TEXT_DIRECTION_LTR);
                about.setTextDirection(View.TEXT_DIRECTION_LTR);
            }

        }

        /**
         * Hides the whole row view without removing its item from the adapter.
         */
        private void deleteItem(){
            itemView.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the dialog on first use with that call's context; later calls reuse it whatever
     * context they pass, then show or dismiss it according to show.
     */
    final void toggleProgressAdd(boolean show, Context context){
        if(addProgressDialog == null){
            addProgressDialog = new ProgressDialog(context);
            addProgressDialog.setTitle(context.getString(R.string.add_user));
            addProgressDialog.setMessage(context.getString(R.string.please_wait));
        }

        if(show)addProgressDialog.show();
        else addProgressDialog.dismiss();
    }

    /**
     * Works like toggleProgressAdd but for the remove flow, with its own lazily built dialog and
     * the remove_user title.
     */
    final void toggleProgressRemove(boolean show, Context context){
        if(removeProgressDialog == null){
            removeProgressDialog = new ProgressDialog(context);
            removeProgressDialog.setTitle(context.getString(R.string.remove_user));
            removeProgressDialog.setMessage(context.getString(R.string.please_wait));
        }

        if(show)removeProgressDialog.show();
        else removeProgressDialog.dismiss();
    }

}
