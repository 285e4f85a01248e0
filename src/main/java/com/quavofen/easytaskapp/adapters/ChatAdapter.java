/*
 * Shows one group's chat messages from a Firebase-backed list, drawing each row either as the
 * signed-in user's own bubble or as another member's bubble with a colored name and an avatar.
 * Each bind puts a listener on the message node, which reads the date, time, text and sender ID. A
 * second listener on that sender's user node then picks the layout by comparing the user's uid
 * with the current user's ID. Each holder keeps both references and listeners, so a rebind
 * detaches the old ones first. Name colors come from a member list and index held in static
 * fields, so the order in which senders are first bound, across every instance, decides their
 * colors.
 */
package com.quavofen.easytaskapp.adapters;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.quavofen.easytaskapp.models.MessageItem;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatAdapter extends FirebaseRecyclerAdapter<MessageItem, ChatAdapter.ChatViewHolder> {
    /**
     * Palette for other members' names, indexed by each sender's position in membersIDArray.
     */
    private int[] androidColors;

    /**
     * Always reassigned from the sender's list position before it is read, so the value left after
     * a bind is not used by the next one.
     */
    private static int colorPointer = 0;        // index into androidColors
    private String groupID;

    private static int countFlag = 0;

    /**
     * Sender uids in the order they were first bound, shared by all adapters in the process and
     * never cleared here. For example, if A binds before B, A gets color 0 and B gets color 1, and
     * a member who leaves and rejoins finds the same slot.
     */
    private static ArrayList<String> membersIDArray = new ArrayList<>();

    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    /**
     * Compared with each sender's uid to decide whether a row is the user's own message.
     */
    private String currentUserID;
    private DatabaseReference rootRef, groupsRef, usersRef;

    //constructor
    public ChatAdapter(@NonNull FirebaseRecyclerOptions<MessageItem> options,
                       String groupID, int[] androidColors) {
        // A user must already be signed in, otherwise getCurrentUser gives null and getUid throws.
        super(options);
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        currentUserID = currentUser.getUid();

        rootRef = FirebaseDatabase.getInstance().getReference();
        groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
        usersRef = FirebaseDatabase.getInstance().getReference().child("Users");

        this.groupID = groupID;
        this.androidColors = androidColors;
    }

    @Override
    protected void onBindViewHolder(@NonNull ChatViewHolder holder, int i, @NonNull MessageItem messageItem) {

        // Message key, captured for the delete path used by the long-press dialog.
        final String list_chat_id = getRef(i).getKey();

        // a rebound row drops the listeners of the message it showed before
        if (holder.messageListener != null) holder.messageRef.removeEventListener(holder.messageListener);
        if (holder.userListener != null) holder.userRef.removeEventListener(holder.userListener);
        holder.messageRef = getRef(i).getRef();
        // The listener fires once with the current data and again on every change, so edits to the
        // message redraw the row.
        holder.messageListener = holder.messageRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshotMessage) {
                // A removed node or one without a message field leaves the row showing whatever it
                // had before.
                if(dataSnapshotMessage.exists() && dataSnapshotMessage.hasChild("message")) {
                    // The date, time and fromID children must exist as well, or getValue returns
                    // null and toString throws.
                    final String timeDate = dataSnapshotMessage.child("date").getValue().toString() + " " +
                                            dataSnapshotMessage.child("time").getValue().toString();
                    final String message = dataSnapshotMessage.child("message").getValue().toString();
                    String fromID = dataSnapshotMessage.child("fromID").getValue().toString();

                    // A changed message can have a different sender, so the previous user listener
                    // is dropped to keep one per holder.
                    if (holder.userListener != null) holder.userRef.removeEventListener(holder.userListener);
                    holder.userRef = usersRef.child(fromID);
                    holder.userListener = holder.userRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshotUser) {
                            if (dataSnapshotUser.exists() && dataSnapshotUser.hasChild("name")) {
                                // The stored uid field is compared, not fromID or the node key.
                                String friendID = dataSnapshotUser.child("uid").getValue().toString();
                                String fromName = dataSnapshotUser.child("name").getValue().toString();

                                // check who is the sender and who is the receiver of the message
                                if(friendID.equals(currentUserID)){
                                    holder.tvSenderMessage.setText(message);
                                    holder.tvTimeDateSender.setText(timeDate);
                                    holder.relativeLayoutSender.setVisibility(View.VISIBLE);
                                    holder.relativeLayoutReceiver.setVisibility(View.GONE);
                                    holder.civImage.setVisibility(View.GONE);
                                }
                                else {
                                    /*
                                    Following logic provides that if a new member join the group
                                    he will get a fresh color.

                                    If the member has quit then rejoined, returns the color he had before.
                                     */
                                    final int searchPlace = membersIDArray.indexOf(friendID);
                                    if (searchPlace != -1){
                                        if (androidColors.length > searchPlace){
                                            colorPointer = searchPlace;
                                        }
                                        else {
                                            colorPointer = 0;
                                        }
                                    }
                                    else {
                                        membersIDArray.add(friendID);
                                        colorPointer = membersIDArray.size() - 1;
                                        if (colorPointer >= androidColors.length) {
                                            colorPointer = 0;
                                        }
                                    }

                                    holder.tvFromName.setText(fromName);
                                    holder.tvFromName.setTextColor(androidColors[colorPointer]);
                                    holder.tvTimeDateReceiver.setText(timeDate);
                                    holder.tvReceiverMessage.setText(message);
                                    holder.civImage.setVisibility(View.VISIBLE);
                                    holder.relativeLayoutSender.setVisibility(View.GONE);
                                    holder.relativeLayoutReceiver.setVisibility(View.VISIBLE);
                                    colorPointer++;

                                    // The avatar URL is loaded by Picasso, and senders without one
                                    // get the default drawable so a reused row never keeps another
                                    // user's picture.
                                    if (dataSnapshotUser.hasChild("image")) {
                                        String image = dataSnapshotUser.child("image").getValue().toString();
                                        Picasso.get().load(image).into(holder.civImage);
                                    } else {
                                        holder.civImage.setImageResource(R.drawable.user_profile);
                                    }
                                }

                                // Attached in both branches but only to the sender bubble, which
                                // is visible only for the user's own messages, so only those can
                                // be deleted this way.
                                holder.relativeLayoutSender.setOnLongClickListener((view) ->{
                                    AlertDialog dialog = new AlertDialog.Builder(view.getContext())
                                            .setTitle(R.string.delete_message)
                                            .setMessage(R.string.are_you_sure_delete_message)
                                            .setPositiveButton(R.string.yes, (dialog1, which) -> {
                                                // Deletes Chats/groupID/key; the Firebase list then
                                                // drops the row.
                                                rootRef.child("Chats").child(groupID).child(list_chat_id).removeValue();
                                            })
                                            .setNegativeButton(R.string.no, (dialog12, which) -> {})
                                            .create();
                                    dialog.show();
                                    return true;
                                });
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) { }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        });

    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView adds
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public int getItemCount() { return super.getItemCount(); }

    /**
     * Inner, non-static class, so its listeners can reach the adapter's fields; it holds views and
     * live listener state per row.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSenderMessage, tvReceiverMessage, tvTimeDateReceiver, tvTimeDateSender, tvFromName;
        private RelativeLayout relativeLayoutSender, relativeLayoutReceiver;
        private CircleImageView civImage;
        /**
         * Kept so a later bind can detach these exact listeners; both stay null until the first
         * bind.
         */
        private DatabaseReference messageRef, userRef;
        private ValueEventListener messageListener, userListener;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);

            // text direction follows the language direction:
            // RTL (right to left) languages (Hebrew, Arabic) get RTL text, all others LTR
            tvSenderMessage = itemView.findViewById(R.id.messageItem_tvSenderMessage);
            tvReceiverMessage = itemView.findViewById(R.id.messageItem_tvReceiverMessage);
            tvFromName = itemView.findViewById(R.id.messageItem_tvFromName);

            tvTimeDateSender = itemView.findViewById(R.id.messageItem_timeDateSender);
            tvTimeDateReceiver = itemView.findViewById(R.id.messageItem_timeDateReceiver);
            relativeLayoutReceiver = itemView.findViewById(R.id.messageItem_relativeLayoutReceiver);
            relativeLayoutSender = itemView.findViewById(R.id.messageItem_relativeLayoutSender);
            civImage = itemView.findViewById(R.id.messageItem_civImage);

            // A bool resource picks the direction, and RTL also swaps both bubble backgrounds,
            // while LTR keeps the layout's default drawables.
            if (tvFromName.getContext().getResources().getBoolean(R.bool.is_right_to_left)){
                tvFromName.setTextDirection(View.TEXT_DIRECTION_RTL);
                tvReceiverMessage.setTextDirection(View.TEXT_DIRECTION_RTL);
                tvSenderMessage.setTextDirection(View.TEXT_DIRECTION_RTL);
                relativeLayoutReceiver.setBackgroundResource(R.drawable.receiver_messages_layout_rtl);      // set different message bubble for RTL language
                relativeLayoutSender.setBackgroundResource(R.drawable.sender_messages_layout_rtl);
            }
            else {
                tvFromName.setTextDirection(View.TEXT_DIRECTION_LTR);
                tvReceiverMessage.setTextDirection(View.TEXT_DIRECTION_LTR);
                tvSenderMessage.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }
}
