/*
 * Shows a group's chat as a live list of messages read from Chats/<groupID> in the realtime
 * database, and posts new messages there. newInstance stores the group ID in the arguments, and
 * onViewCreated reads it back to build the list adapter and the send button's handler. onStart and
 * onStop start and stop that adapter together with a child listener that scrolls to the newest
 * message. A send writes the message, then records its key under the group's "chats" node, then
 * reads the group's members and calls sendNotification for each member other than the sender. The
 * static isClicked flag ignores further taps while that chain runs.
 */
package com.quavofen.easytaskapp.controllers.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.adapters.ChatAdapter;
import com.quavofen.easytaskapp.models.MessageItem;
import com.quavofen.easytaskapp.notifications.APIService;
import com.quavofen.easytaskapp.notifications.Client;
import com.quavofen.easytaskapp.notifications.Data;
import com.quavofen.easytaskapp.notifications.Response;
import com.quavofen.easytaskapp.notifications.Sender;
import com.quavofen.easytaskapp.notifications.Token;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;

public class GroupChatFragment extends Fragment {

    private ImageButton ibSendMessage;
    private EditText etWriteMessage;
    private String groupID;
    private RecyclerView rvChat;
    private boolean isRightToLeft;
    /**
     * Static, so it is shared by every instance; set when a send starts and cleared on empty
     * input, after the member read finishes or fails, or after a sender-name read succeeds.
     */
    static boolean isClicked = false;
    String currentUserID;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    APIService apiService;
    /**
     * chatsGroupIDRef and groupChatRef both point at Chats/<groupID>; the first is used for
     * writes, the second backs the adapter and the scroll listener.
     */
    private DatabaseReference chatsGroupIDRef, groupRef, groupIdRef, groupChatRef;
    DatabaseReference usersRef;
    FirebaseRecyclerAdapter<MessageItem, ChatAdapter.ChatViewHolder> adapter;

    /**
     * Colour values from the androidcolors resource array, handed to ChatAdapter.
     */
    private int[] androidColors;
    private ChildEventListener chatListener;

    /**
     * Puts the group ID under the "groupID" key that onViewCreated reads back; created any other
     * way, the fragment builds no chat list.
     */
    public static GroupChatFragment newInstance(String groupID) {

        Bundle args = new Bundle();
        args.putString("groupID", groupID);
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_group_chat, container, false);
        BottomNavigationView navView = view.findViewById(R.id.tasksPage_navView);
        // Retrofit service aimed at the FCM endpoint, used only by sendNotification.
        apiService = Client.getRetrofit("https://fcm.googleapis.com/").create(APIService.class);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, none of the views, references or the adapter are set up.
        if (bundle != null) {
            groupID = bundle.getString("groupID");
            usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
            ibSendMessage = view.findViewById(R.id.groupChat_ibSendMessage);

            // Check the device language (RTL / LTR) to adjust the image button to the right side
            isRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
            if(isRightToLeft) ibSendMessage.setImageResource(R.drawable.ic_send_gray_rtl);

            etWriteMessage = view.findViewById(R.id.groupChat_etWriteMessage);
            rvChat = view.findViewById(R.id.groupChat_rvChat);

            FirebaseRecyclerOptions.Builder<MessageItem>
                    builder = new FirebaseRecyclerOptions.Builder<>();

            // The query is the whole Chats/<groupID> node, and each child is mapped to a
            // MessageItem.
            groupChatRef = FirebaseDatabase.getInstance().getReference().child("Chats").child(groupID);
            builder.setQuery(groupChatRef, MessageItem.class);
            FirebaseRecyclerOptions<MessageItem> options = builder.build();
            androidColors = getResources().getIntArray(R.array.androidcolors);

            adapter = new ChatAdapter(options, groupID, androidColors);
            rvChat.setAdapter(adapter);
            rvChat.setLayoutManager(new LinearLayoutManager(view.getContext()));

            // Listening starts here as well as in onStart, so messages begin loading as soon as
            // the view exists.
            adapter.startListening();

            // Waits one second for the first batch of messages, then scrolls to the last item;
            // with 10 messages it scrolls to position 9, while three or fewer are left at the top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(adapter.getItemCount() > 3) {
                        rvChat.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 1000);
        }

        ibSendMessage.setOnClickListener(v -> {
            if(!isClicked) {
                isClicked = true;
                String message = etWriteMessage.getText().toString();
                if (bundle != null & groupID != null & message.length() > 0) {
                    // The input is cleared at once, before the write completes.
                    etWriteMessage.setText("");
                    groupRef = FirebaseDatabase.getInstance().getReference().child("Groups");
                    firebaseAuth = FirebaseAuth.getInstance();
                    currentUser = firebaseAuth.getCurrentUser();
                    currentUserID = currentUser.getUid();
                    chatsGroupIDRef = FirebaseDatabase.getInstance().getReference().child("Chats").child(groupID);
                    groupIdRef = groupRef.child(groupID);

                    // Date is formatted as day/month/four-digit year and time as 24-hour
                    // hours:minutes, e.g. "14:07", using the device's default time zone.
                    Calendar dateCalendar = Calendar.getInstance();
                    SimpleDateFormat currentDate = new SimpleDateFormat("dd/MM/yyyy");
                    String saveCurrentDate = currentDate.format(dateCalendar.getTime());

                    Calendar timeCalendar = Calendar.getInstance();
                    SimpleDateFormat currentTime = new SimpleDateFormat("HH:mm");
                    String saveCurrentTime = currentTime.format(timeCalendar.getTime());

                    MessageItem messageItem = new MessageItem(currentUserID, message, saveCurrentDate, saveCurrentTime);

                    // push() generates a unique, time-ordered key locally; the same key names the
                    // message under Chats and its entry under Groups/<groupID>/chats.
                    String messageID = chatsGroupIDRef.push().getKey();
                    // The index entry is written only after the message write succeeds, and the
                    // member lookup runs only after the index write completes, whether or not that
                    // write succeeded.
                    chatsGroupIDRef.child(messageID).setValue(messageItem).addOnSuccessListener(task -> {

                        DatabaseReference chatsChild = groupIdRef.child("chats");
                        chatsChild.child(messageID).child("id").setValue(messageID).addOnCompleteListener(task2 -> {

                            // One-time read of the member list; each child key is taken as a user
                            // ID.
                            groupIdRef.child("members").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for(DataSnapshot memberSnapshot : dataSnapshot.getChildren()) {
                                        String memberID = memberSnapshot.getKey();
                                        // The sender is skipped, so only the other members are
                                        // notified.
                                        if(!memberID.equals(currentUserID)) {
                                            DatabaseReference currentUserRef = usersRef.child(currentUserID);
                                            // The sender's name is read again for each other
                                            // member; each read sends one notification and clears
                                            // isClicked.
                                            currentUserRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    if(dataSnapshot.exists()) {
                                                        String currentUserName = dataSnapshot.child("name").getValue().toString();
                                                        sendNotification(memberID, currentUserName, message);
                                                        isClicked = false;
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                    }
                                    // Runs as soon as the loop has started the name reads, without
                                    // waiting for any of them to return.
                                    isClicked = false;
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // Clearing the flag on failure lets the user try sending
                                    // again.
                                    isClicked = false;
                                }
                            });
                        });
                    });
                }
                else if (message.length() == 0) {
                    // Flag is cleared so the user can type and send again.
                    Toast.makeText(getContext(), R.string.you_cant_send_empty_message, Toast.LENGTH_SHORT).show();
                    isClicked = false;
                }
            }
        });
    }

    /**
     * Looks up the member's device token under Tokens and posts one FCM message through apiService
     * with "<sender name>:<message>" as text, the new_message string as title, and the group ID
     * and "chat" in the payload. Responses and failures are ignored, so a message that fails to
     * arrive leaves no trace here.
     */
    final void sendNotification(final String memberID, final String currentUserName, final String message) {

        // Keys are unique, so orderByKey().equalTo matches at most one child and the loop runs
        // zero or one time; a member with no stored token gets no notification.
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo(memberID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot snapshot : dataSnapshot.getChildren()){
                    Token token = snapshot.getValue(Token.class);
                    // currentUserID is the field set during the send that started this call.
                    Data data = new Data(
                            currentUserID, currentUserName + ":" + message, getString(R.string.new_message), //Title - Message
                            memberID, R.mipmap.ic_launcher, groupID, "chat");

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

    @Override
    public void onStart() {
        super.onStart();
        // Both exist only when arguments were present in onViewCreated.
        if(adapter != null && rvChat != null) {
            adapter.startListening();
            // onChildAdded fires for each message already stored when the listener is attached and
            // for each new one, and every call schedules a scroll to the last item 200 ms later.
            chatListener = groupChatRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter.getItemCount() > 3) {
                                rvChat.smoothScrollToPosition(adapter.getItemCount() - 1);
                            }
                        }
                    }, 200);
                }

                @Override
                public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart so no list updates or scroll callbacks arrive while the fragment is
        // stopped.
        if(adapter != null) adapter.stopListening();
        if(chatListener != null) groupChatRef.removeEventListener(chatListener);
    }
}
