/*
 * Shows each user of a FirebaseUI list as a name and a round picture. Each bind does a one-time
 * read of Users/<row key>; the model object passed in is not read.
 */
package com.quavofen.easytaskapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.User;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class MemberImageAdapter extends FirebaseRecyclerAdapter<User, MemberImageAdapter.MemberImageViewHolder> {


    public MemberImageAdapter(FirebaseRecyclerOptions<User> options) {
        super(options);
    }

    @Override
    protected void onBindViewHolder(@NonNull MemberImageViewHolder holder, int position, @NonNull User model) {
        // The row's node key is used as the user id under Users.
        final String key = getRef(position).getKey();

        FirebaseDatabase.getInstance().getReference().child("Users").child(key)
                .addListenerForSingleValueEvent(new ValueEventListener(){
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The name is set only when the node exists and has children, while the
                        // picture branch runs either way, so a missing node still gets the default
                        // profile picture.
                        if(snapshot.exists() && snapshot.hasChildren()){
                            String userName = snapshot.child("name").getValue().toString();
                            holder.name.setText(userName);
                        }
                        if(snapshot.hasChild("image")){
                            String image = snapshot.child("image").getValue().toString();
                            // multiple_users shows while the remote image loads; a user with no
                            // image child gets the user_profile drawable.
                            Picasso.get().load(image).placeholder(R.drawable.multiple_users).into(holder.image);
                        } else
                            Picasso.get().load(R.drawable.user_profile).into(holder.image);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });


        // Prints each bound key to standard output.
        System.out.println("list_User_ID " + key);
    }

    @NonNull
    @Override
    public MemberImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.member_image_item, parent, false);
        return new MemberImageViewHolder(view);
    }

    /**
     * Holds the name label and round image of one row.
     */
    public class MemberImageViewHolder extends RecyclerView.ViewHolder
    {
        private TextView name;
        private CircleImageView image;

        public MemberImageViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.memberImage_tvMember);
            image = itemView.findViewById(R.id.memberImage_civImage);
        }
    }
}
