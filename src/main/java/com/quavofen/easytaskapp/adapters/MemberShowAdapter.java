/*
 * A RecyclerView adapter fed by a Firebase Realtime Database query lists a group's members, using
 * each row's key as a user id. Binding a row makes two single reads in turn: the member entry for
 * the status label, then Users/<id> for name and photo, after which the hidden row is revealed.
 * When the adapter is built with isManager true, tapping a row opens a dialog to promote that
 * member or remove them from the group. setAsManager and removeFromGroup each re-read
 * Groups/<groupID>/members/<id> before writing and report results with toasts shown on the stored
 * activity.
 */
package com.quavofen.easytaskapp.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.GroupDetailsActivity;
import com.quavofen.easytaskapp.models.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Member Show Adapter - Used to show all group members
 */
public class MemberShowAdapter extends FirebaseRecyclerAdapter<User, MemberShowAdapter.MemberShowViewHolder> {

    /**
     * Database root from which every path is built, both Users/<id> and
     * Groups/<groupID>/members/<id>.
     */
    private DatabaseReference rootRef;
    /**
     * Group whose member entries the promote and remove actions address; it also names the entry
     * removed from the user's own groups list.
     */
    private String groupID;
    /**
     * Gates the row click dialog; when false a row tap does nothing, though tapping the photo
     * still opens it.
     */
    Boolean isManager = false;
    /**
     * Host activity, used as the toast context and for reading the screen size that sizes the
     * member dialog.
     */
    Activity groupDetailsActivity;

    /**
     * Constructor
     * @param options
     * @param groupID
     * @param groupDetailsActivity
     * @param isManager is the user a manager?
     */
    public MemberShowAdapter(@NonNull FirebaseRecyclerOptions<User> options, String groupID, GroupDetailsActivity groupDetailsActivity, Boolean isManager) {
        // The options carry the query whose children become the rows; their keys are read below as
        // user ids.
        super(options);
        rootRef = FirebaseDatabase.getInstance().getReference();
        this.groupID = groupID;
        this.groupDetailsActivity = groupDetailsActivity;
        this.isManager = isManager;
    }


    @Override
    protected void onBindViewHolder(@NonNull MemberShowViewHolder holder, final int position, @NonNull User model) {

        // The row key doubles as the user id under Users, so member entries must be keyed by user
        // id for the profile lookup to find anything.
        final String key = getRef(position).getKey();
        DatabaseReference ref = getRef(position).getRef();
        final DatabaseReference reference = rootRef.child("Users").child(key);

        // A one-time read rather than a live listener, so the status label changes only when the
        // row is bound again, which setAsManager forces through notifyItemChanged.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                if (dataSnapshot.exists()){

                    String status = dataSnapshot.child("status").getValue().toString();
                    // Any status other than "manager" leaves the label empty, which also clears a
                    // label left over from a recycled holder.
                    String statusD = "";

                    if (status.equals("manager")){
                        statusD = holder.name.getContext().getString(R.string.group_manager);
                    }
                    holder.status.setText(statusD);

                    // The profile read is nested so it runs only after the member entry is found
                    // to exist.
                    reference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()){

                                //extracting data from the database
                                String name = dataSnapshot.child("name").getValue().toString();
                                holder.name.setText(name);

                                // Stays null when the profile has no image child; showUserImage
                                // then opens no dialog for a tap on the photo.
                                String imageSrc = null;
                                // Users without an image get the bundled default profile drawable
                                // instead.
                                if (dataSnapshot.hasChild("image")){
                                    imageSrc = dataSnapshot.child("image").getValue().toString();
                                    Picasso.get().load(imageSrc).into(holder.image);
                                } else Picasso.get().load(R.drawable.user_profile).into(holder.image);

                                // The holder starts hidden, so a fresh row becomes visible only
                                // when both the member entry and the user profile exist.
                                holder.constraintLayout.setVisibility(View.VISIBLE);

                                holder.constraintLayout.setOnClickListener(view -> {


                                    // Only a manager viewer gets the action dialog; for others the
                                    // listener returns without effect.
                                    if (isManager){
                                        // Item index i follows the array order: 0 promotes, 1 asks
                                        // to remove. The second item's text is the remove string
                                        // joined directly to the member's name.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                                                .setTitle(holder.name.getText().toString())
                                                .setItems(new String[]{holder.name.getContext().getString(R.string.set_as_manager), holder.name.getContext().getString(R.string.remove)
                                                        + holder.name.getText().toString()}, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        switch (i){
                                                            case 0:
                                                                // position is the one captured when this row was
                                                                // bound and is passed on for the later rebind.
                                                                setAsManager(key, position);
                                                                break;

                                                            case 1:

                                                                // Removal goes through a second confirmation dialog;
                                                                // the negative button only dismisses it.
                                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext())
                                                                        .setTitle(holder.name.getContext().getString(R.string.remove) + " " + holder.name.getText().toString())
                                                                        .setMessage(holder.name.getContext().getString(R.string.are_you_sure_remove) + " " + holder.name.getText().toString())
                                                                        .setPositiveButton(holder.name.getContext().getString(R.string.yes), (dialogInterface1, i1) -> {
                                                                            // The Users/<id> reference is passed along so the
                                                                            // user's own record of this group can be deleted
                                                                            // after the member entry.
                                                                            removeFromGroup(key, position, reference, name);
                                                                        })
                                                                        .setNegativeButton(holder.name.getContext().getString(R.string.no), (dialogInterface12, i12) -> {
                                                                        })
                                                                ;
                                                                alertDialog.show();
                                                                break;
                                                        }
                                                    }
                                                })
                                                .setOnDismissListener(dialogInterface -> {
                                                });

                                        // The dialog is sized from the activity's screen metrics:
                                        // 30% of height and 70% of width in portrait, half of each
                                        // in landscape. For a 1080 by 2340 portrait screen that
                                        // gives 702 pixels high and 756 wide.
                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                        groupDetailsActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                                        int height = 0;
                                        int width = 0;

                                        if (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
                                            height = (int) (displayMetrics.heightPixels * 0.30);
                                            width = (int) (displayMetrics.widthPixels * 0.70);

                                        } else { //landscape
                                            height = (int) (displayMetrics.heightPixels * 0.50);
                                            width = (int) (displayMetrics.widthPixels * 0.50);

                                        }
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        // The size is set on the window of the dialog once it is
                                        // showing.
                                        dialog.getWindow().setLayout(width, height);
                                    }

                                });

                                // An effectively final copy is needed because imageSrc is
                                // reassigned above and the lambda can only capture a final value.
                                String imageSrcFinal = imageSrc;
                                holder.image.setOnClickListener(view -> showUserImage(view, imageSrcFinal));

                            }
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
     * Remove member from the group
     * @param userId
     * @param position
     * @param usersIDRef
     * @param name
     */
    final void removeFromGroup(String userId, int position, DatabaseReference usersIDRef, String name){

        // Points at this user's entry in the group's members map.
        DatabaseReference ref = rootRef.child("Groups").child(groupID).child("members").child(userId);

        // The entry is read first and removal happens only when it has a status that is not
        // "manager"; otherwise nothing is written and no message appears.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //is the data exists?
                if (dataSnapshot.hasChild("status") && !dataSnapshot.child("status").getValue().toString().equals("manager")) {
                    // The member entry is deleted first, and the user's groups/<groupID> entry
                    // only after that succeeds; the toast appears only once both deletes succeed.
                    ref.removeValue()
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    usersIDRef.child("groups").child(groupID).removeValue().addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            Toast.makeText(groupDetailsActivity, name + " " + groupDetailsActivity.getString(R.string.removed_from_the_group),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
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
     * Set as manager to a specific group member
     * @param userId
     * @param position
     */
    final void setAsManager(String userId, int position){

        // Same member path as in removeFromGroup, built from groupID and the row's user id.
        DatabaseReference ref = rootRef.child("Groups").child(groupID).child("members").child(userId);

        // Promotion needs a status of exactly "member", so an existing manager or any other status
        // is left unchanged.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //is the data exists?
                if (dataSnapshot.hasChild("status") && dataSnapshot.child("status").getValue().toString().equals("member")) {
                    // Only the status child is overwritten, leaving the rest of the member entry
                    // as it was.
                    ref.child("status").setValue("manager").addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            //success
                            Toast.makeText(groupDetailsActivity, R.string.status_changed, Toast.LENGTH_SHORT).show();
                            // Rebinding the row re-runs onBindViewHolder, which reads the new
                            // status and shows the manager label.
                            notifyItemChanged(position);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The failure toast shows the exception text prefixed with a fixed
                            // label.
                            Toast.makeText(groupDetailsActivity, "Error: " + e.toString(), Toast.LENGTH_SHORT).show();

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
     * Open the member's image
     * @param view
     * @param imageSrc the image url path
     */
    public void showUserImage(View view, String imageSrc) {
        // The dialog and image view are built for every call, but the dialog is shown only when a
        // URL exists, with the image resized to 600 by 600 pixels.
        Dialog dialog = new Dialog(view.getContext());
        ImageView imageView = new ImageView(view.getContext());
        if (imageSrc != null) {
            Picasso.get().load(imageSrc).resize(600, 600).into(imageView);
            dialog.setContentView(imageView);
            dialog.show();
        }
    }

    @NonNull
    @Override
    public MemberShowViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without attaching, since the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.member_show_item, viewGroup, false);

        return new MemberShowViewHolder(view);
    }

    public class MemberShowViewHolder extends RecyclerView.ViewHolder {

        TextView name, status;
        CircleImageView image;
        ConstraintLayout constraintLayout;

        public MemberShowViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.memberShowItem_tvMemberName);
            image = itemView.findViewById(R.id.memberShowItem_civMemberImage);
            status = itemView.findViewById(R.id.memberShowItem_status);
            constraintLayout = itemView.findViewById(R.id.memberShowItem_constraintLayout);
            // Rows start hidden so a member without a profile never shows as a blank entry;
            // onBindViewHolder reveals it after both reads.
            constraintLayout.setVisibility(View.GONE);

            // A boolean resource picks the name's text direction, so right-to-left resource sets
            // render names right to left.
            if (name.getContext().getResources().getBoolean(R.bool.is_right_to_left)) {
                name.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                name.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        }

        /**
         * Hide the item
         */
        private void deleteItem() {
            // Hides the whole row without removing it from the adapter's data.
            itemView.setVisibility(View.GONE);
        }

    }

}
