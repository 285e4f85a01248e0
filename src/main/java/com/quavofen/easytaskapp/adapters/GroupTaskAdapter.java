/*
 * Shows task records from Firebase Realtime Database as cards in a RecyclerView, one card per row
 * of the adapter's query. For each bound row, onBindViewHolder reads the task node once, fills in
 * the title, description and date range, and works out an SLA level by comparing the current time
 * with the task's start and finish. It writes that level back to two database locations and picks
 * a status icon. Two more one-off reads of Users nodes replace the stored sender and receiver
 * names with current profile names and load the receiver's avatar. Tapping a card expands or
 * collapses the description and action buttons, tracked per holder by flagMoreDetails.
 */
package com.quavofen.easytaskapp.adapters;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.TaskEvent;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GroupTaskAdapter extends FirebaseRecyclerAdapter<TaskEvent, GroupTaskAdapter.GroupTaskViewHolder> {

    private String groupID;

    //Firebase instances
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * A user must be signed in before the adapter is built, because getUid() is called on this
     * result while the fields are initialized.
     */
    private FirebaseUser currentUser = firebaseAuth.getCurrentUser();
    private String currentUserID = currentUser.getUid();
    private DatabaseReference groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
    private DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
    private DatabaseReference tasksRef = FirebaseDatabase.getInstance().getReference().child("Tasks");
    private DatabaseReference notificationsRef = FirebaseDatabase.getInstance().getReference().child("Notifications");

    public GroupTaskAdapter(@NonNull FirebaseRecyclerOptions<TaskEvent> options, String groupID) {
        super(options);
        this.groupID = groupID;
    }

    @Override
    protected void onBindViewHolder(@NonNull GroupTaskViewHolder holder, final int position, @NonNull final TaskEvent model) {
        // The context comes from the holder's view so the async callbacks below can resolve string
        // resources.
        final Context context = holder.tvDate.getContext();

        // The row key is reused below to build the mirror path under Tasks/<toID>/accepted.
        final String list_task_id = getRef(position).getKey();
        DatabaseReference taskIDRef = getRef(position).getRef();
        // A single-value read, so this card is not refreshed live by this listener; each rebind
        // issues a new read.
        taskIDRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // Each of these twelve children must be present, since getValue() returns null
                    // for a missing child and toString() would then throw inside the callback.
                    String toID = snapshot.child("toID").getValue().toString();
                    String toName = snapshot.child("toName").getValue().toString();
                    String fromID = snapshot.child("fromID").getValue().toString();
                    String fromName = snapshot.child("fromName").getValue().toString();
                    String startDate = snapshot.child("startDate").getValue().toString();
                    String finishDate = snapshot.child("finishDate").getValue().toString();
                    String startTime = snapshot.child("startTime").getValue().toString();
                    String finishTime = snapshot.child("finishTime").getValue().toString();
                    String title = snapshot.child("title").getValue().toString();
                    String description = snapshot.child("description").getValue().toString();
                    String status = snapshot.child("status").getValue().toString();
                    String groupID = snapshot.child("groupID").getValue().toString();

                    // When sender and receiver are the same user, the task is self-assigned and
                    // the sender line is hidden.
                    if (fromID.equals(toID))
                        holder.tvFrom.setVisibility(View.GONE);
                    else
                        holder.tvFrom.setVisibility(View.VISIBLE);

                    // This text is provisional: the Users lookup below replaces it, using a space
                    // instead of a newline.
                    holder.tvFrom.setText(context.getResources().getString(R.string.from_name) + "\n" + fromName);
                    holder.tvTitle.setText(title);
                    holder.tvDescription.setText(description);
                    holder.tvDate.setText(startDate + " " + startTime + " - " + finishDate + " " + finishTime);
                    String sla = "";
                    //Check Task SLA - Service Level Agreement
                    String pattern = "dd/MM/yyyy HH:mm:ss";
                    // Parsing uses the device's default locale and time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                    // Seconds are appended to fit the pattern, for example a time of "14:30"
                    // becomes "14:30:00".
                    String startTaskDate = startDate + " " + startTime + ":00";
                    String finishTaskDate = finishDate + " " + finishTime + ":00";
                    try {
                        Date _startTaskDate = simpleDateFormat.parse(startTaskDate);
                        Date _finishTaskDate = simpleDateFormat.parse(finishTaskDate);
                        Calendar startTaskCalendar = Calendar.getInstance();
                        startTaskCalendar.setTime(_startTaskDate);
                        Calendar finishTaskCalendar = Calendar.getInstance();
                        finishTaskCalendar.setTime(_finishTaskDate);
                        Date today = Calendar.getInstance().getTime();
                        // Second copy of the task, stored under the receiver's accepted tasks,
                        // which gets the same sla value.
                        DatabaseReference activeTasksRef = FirebaseDatabase.getInstance().getReference()
                                .child("Tasks").child(toID).child("accepted").child(list_task_id);
                        // Strict comparisons: after finish gives high, strictly between start and
                        // finish gives normal, and before start gives low. A current time exactly
                        // equal to the start or finish also falls through to low.
                        if (today.after(finishTaskCalendar.getTime())) {
                            sla = "high";//חרוג
                        } else if (today.after(startTaskCalendar.getTime()) && today.before(finishTaskCalendar.getTime())) {
                            sla = "normal";
                        } else {
                            sla = "low";
                        }
                        // Both writes happen on every bind, even when the level has not changed. A
                        // failed write is only reported in a Toast.
                        taskIDRef.child("sla").setValue(sla).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(holder.tvDescription.getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        activeTasksRef.child("sla").setValue(sla).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(holder.tvDescription.getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // A finished task gets the green check and background whatever its SLA,
                        // although the computed level is still written above.
                        if (status.equals("finished")) {
                            holder.civSLA.setImageResource(R.drawable.ic_check_circle_green);
                            holder.clGreenBackground.setVisibility(View.VISIBLE);
                        } else {
                            holder.clGreenBackground.setVisibility(View.GONE);
                            switch (sla) {
                                case "high":
                                    holder.civSLA.setImageResource(R.drawable.ic_sla_high);//חרוג
                                    break;
                                case "normal":
                                    holder.civSLA.setImageResource(R.drawable.ic_sla_normal);//בהתאם
                                    break;
                                case "low":
                                    holder.civSLA.setImageResource(R.drawable.ic_sla_low);//לא חרוג
                                    break;
                            }
                        }
                    } catch (ParseException e) {
                        // If either date fails to parse, sla stays empty and nothing is written.
                        // The icon and green background keep whatever this recycled holder last
                        // showed.
                        e.printStackTrace();
                    }

                    final DatabaseReference fromRef = usersRef.child(fromID);
                    final DatabaseReference toRef = usersRef.child(toID);

                    fromRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Falls back to the name stored on the task when the user's profile
                            // has no name child.
                            String name = snapshot.hasChild("name") ? snapshot.child("name").getValue().toString() : fromName;
                            holder.tvFrom.setText(context.getResources().getString(R.string.from_name) + " " + name);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                    toRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            // Picasso shows the default profile image until the URL loads; users
                            // with no image get that drawable directly.
                            if (snapshot.hasChild("image")) {
                                String image = snapshot.child("image").getValue().toString();
                                Picasso.get().load(image).placeholder(R.drawable.user_profile).into(holder.civToImage);
                            } else {
                                holder.civToImage.setImageResource(R.drawable.user_profile);
                            }

                            String name = snapshot.hasChild("name") ? snapshot.child("name").getValue().toString() : toName;

                            // A self-assigned task shows the bare name. Otherwise the to_name
                            // prefix is joined directly to the name, with no separator added here.
                            if (fromID.equals(toID))
                                holder.tvTo.setText(name);
                            else
                                holder.tvTo.setText(context.getResources().getString(R.string.to_name) + name);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                    holder.constraintLayout.setOnClickListener(view -> {

                        // 70 dp converted to pixels, for example 140 px at a density of 2.0. This
                        // is the collapsed height of the description.
                        int moreDetailsHeight = (int) (70 * view.getResources().getDisplayMetrics().density);
                        ViewGroup.LayoutParams params = holder.tvDescription.getLayoutParams();
                        if (!holder.flagMoreDetails) {
                            holder.flagMoreDetails = true;
                            holder.llButtons.setVisibility(View.VISIBLE);
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.tvDescription.setLayoutParams(params);
                            // measure(0, 0) passes UNSPECIFIED for both dimensions, so the
                            // measured height is the text's natural height.
                            holder.tvDescription.measure(0, 0);
                            // Expanding never shrinks the box: text shorter than 70 dp keeps the
                            // collapsed height as a minimum.
                            if (holder.tvDescription.getMeasuredHeight() < moreDetailsHeight) {
                                params.height = moreDetailsHeight;
                                holder.tvDescription.setLayoutParams(params);
                            }

                        } else {
                            // Collapsing waits 200 ms. Handler() binds to the looper of the thread
                            // running the click listener, the main thread, so the view changes run
                            // there.
                            new Handler().postDelayed(() -> {

                                holder.flagMoreDetails = false;
                                params.height = moreDetailsHeight;
                                holder.tvDescription.setLayoutParams(params);
                                holder.llButtons.setVisibility(View.GONE);

                            }, 200);
                        }
                    });

                    // The string comparison accepts both a Boolean true and the string "true". The
                    // else branch clears the right-hand drawable so a recycled holder does not
                    // keep a flag from an earlier row.
                    if (snapshot.hasChild("flagged") && snapshot.child("flagged").getValue().toString().equals("true"))
                        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_flag_red, 0);
                    else
                        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @NonNull
    @Override
    public GroupTaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself; parent is passed
        // only so the layout params resolve.
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_task_item, parent, false);
        return new GroupTaskViewHolder(layout);
    }

    public class GroupTaskViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvFrom, tvTo, tvDescription, tvDate;
        CircleImageView civToImage, civSLA;
        LinearLayout llFromDetails, llButtons;
        ConstraintLayout clGreenBackground, constraintLayout;
        boolean flagMoreDetails;

        public GroupTaskViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.groupTaskItem_tvTitle);
            tvFrom = itemView.findViewById(R.id.groupTaskItem_tvFrom);
            tvTo = itemView.findViewById(R.id.groupTaskItem_tvTo);
            tvDescription = itemView.findViewById(R.id.groupTaskItem_tvDescription);
            tvDate = itemView.findViewById(R.id.groupTaskItem_tvDate);
            civToImage = itemView.findViewById(R.id.groupTaskItem_civToImage);
            civSLA = itemView.findViewById(R.id.groupTaskItem_civSLA);
            llButtons = itemView.findViewById(R.id.groupTaskItem_llButtons);
            clGreenBackground = itemView.findViewById(R.id.groupTaskItem_clGreenBackground);
            constraintLayout = itemView.findViewById(R.id.groupTaskItem_constraintLayout);
            clGreenBackground = itemView.findViewById(R.id.groupTaskItem_clGreenBackground);

            // The is_right_to_left boolean resource decides the text direction of the title and
            // description, instead of relying on each view's default.
            if (itemView.getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                tvTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
                tvDescription.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                tvTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
                tvDescription.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from FirebaseRecyclerAdapter's snapshot list, so it follows the query
        // results as they arrive.
        return super.getItemCount();
    }
}
