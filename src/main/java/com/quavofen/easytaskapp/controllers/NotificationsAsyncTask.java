package com.quavofen.easytaskapp.controllers;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.R;

//This is an Async Task class in order to use it in the AppCompatActivity that inflates the notifications icon in it's menu
public class NotificationsAsyncTask extends AsyncTask<Void, Void, Void> {
    //This field represents the number of unread notifications of the user
    private static long notificationsCount = -1;
    //The menu item containing the icon which I want to blink
    private MenuItem notificationsIcon;
    private boolean flagBlink = false;
    //Thread used to change the icon color after a delay
    private Thread thread;
    //The resources of the "calling" AppCompatActaivty
    private Resources resources;

    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    Query notificationsRef;
    private ValueEventListener notificationsListener;

    //A constructor which sets the notifications icon and the resources
    public NotificationsAsyncTask(MenuItem notificationsIcon, AppCompatActivity activity) {
        this.notificationsIcon = notificationsIcon;
        resources = activity.getResources();
        //stop watching the notifications when the "calling" activity is destroyed
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && notificationsListener != null)
                notificationsRef.removeEventListener(notificationsListener);
        });
    }

    @Override
    protected Void doInBackground(Void... voids) {
        //find the reference of all of the current user's unread notifications
        firebaseAuth = FirebaseAuth.getInstance();
        currentUser = firebaseAuth.getCurrentUser();
        notificationsRef = FirebaseDatabase.getInstance().getReference()
                .child("Notifications")
                .child(currentUser.getUid())
                .orderByChild("status")
                .equalTo("unread");
        //a this value event listener is designed to watch for every change of notifications made to the database
        //my purpose is to trigger the icon "blink" if a user got a notification while still using the app
        notificationsListener = notificationsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    long tempCount = dataSnapshot.getChildrenCount();
                    //if the notificationsCount has increased and it's not the first time this data listener has been triggered, blink
                    if (tempCount > notificationsCount && notificationsCount >= 0)
                        blink(notificationsIcon, 5000);
                    else
                        notificationsIcon.setIcon(R.drawable.ic_notifications_active_red);
                    notificationsCount = tempCount;
                }
                //if there are no notifications, set the icon gold
                else {
                    notificationsIcon.setIcon(R.drawable.ic_notifications_gold);
                    notificationsCount = 0;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return null;
    }

    //the following method recursively changes the icon between gold and red every 0.8 seconds (to create a blink effect)
    //each step takes 1000 off miliSeconds, and when it reaches 0 the icon is left red
    private void blink(MenuItem notificationsIcon, int miliSeconds) {
        final Handler handler = new Handler();
        if (miliSeconds != 0) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (notificationsIcon.getIcon().getConstantState()
                                    .equals(resources.getDrawable(R.drawable.ic_notifications_active_red).getConstantState()))
                                notificationsIcon.setIcon(R.drawable.ic_notifications_gold);
                            else
                                notificationsIcon.setIcon(R.drawable.ic_notifications_active_red);
                            blink(notificationsIcon, miliSeconds - 1000);
                        }
                    });
                }
            });
            thread.start();
        } else
            notificationsIcon.setIcon(R.drawable.ic_notifications_active_red);
    }
}
