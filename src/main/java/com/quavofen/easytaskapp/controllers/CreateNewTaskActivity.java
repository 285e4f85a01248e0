/*
 * Builds one task from a form (title, description, start and finish date and time, assignee) and
 * stores it in the Firebase Realtime Database under Tasks/<groupID>. When the screen opens, it
 * links the views, fills the date and time fields with now and now plus one hour, loads the
 * group's members into the spinner in the background, and then attaches the click listeners. If
 * the assignee is the current user (spinner slot 0, shown as "me"), a dialog offers calendar and
 * alarm options. The task is then saved as accepted under both the group and the user, taskOptions
 * starts the chosen apps, and onResume moves on once they return. For any other member, the task
 * is saved as pending, a record is written under Notifications, and a push message is sent through
 * the Retrofit APIService.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Screen for creating a single group task; its fields are shared by the Firebase callbacks, the
 * dialog listeners and onResume, which run at different times.
 */
public class CreateNewTaskActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    /**
     * References to the Groups and Users nodes at the database root, set in initialization.
     */
    private DatabaseReference usersRef, groupsRef;
    /**
     * groupID and groupName come from the launching Intent; currentUserName stays null until
     * showSpinner has run.
     */
    private String currentUserID, groupID, groupName, currentUserName;
    EditText etStartDate, etFinishDate, etStartTime, etFinishTime;
    private EditText etDescription;
    private FloatingActionButton fabDone;
    private EditText etTitle;
    private CheckBox checkBoxStay;
    private Spinner spinner;
    /**
     * memberIDs and membersName are parallel lists: the same index in both belongs to one member,
     * and a spinner position is used directly as an index into memberIDs. Both stay null until the
     * members query returns.
     */
    private ArrayList<String> memberIDs;
    private ArrayList<String> membersName;
    /**
     * Created lazily by toggleProgress and then reused for every later show or dismiss.
     */
    ProgressDialog progressDialog;

    /**
     * Retrofit service built in onCreate and used by sendNotification to post push messages.
     */
    APIService apiService;
    boolean notify = false;


    /**
     * Mirrors the "stay on page" checkbox. When true, after a task is created the activity
     * restarts itself with the title and description so the form keeps them.
     */
    private Boolean checkBoxFlag = false;

    /**
     * Calendar starts as true and alarm as false. The dialog's checkboxes change these only when
     * the user toggles them, so untouched boxes leave the defaults or the values from an earlier
     * click.
     */
    boolean addToCalenderChecked = true;
    boolean addToAlarm = false;
    /**
     * Set once the done button passes validation; onResume navigates only while this is true, so
     * an ordinary resume before any submit does nothing.
     */
    private boolean checkClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_task);

        // Shows the up arrow and the screen title; these calls need the theme to provide an action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.create_new_task));

        // Order matters: initialization must assign the views and currentUserID before
        // retrieveInfo writes to the fields and before the listeners are attached.
        initialization();
        // Retrofit client rooted at the Firebase Cloud Messaging base URL; the APIService
        // endpoints resolve relative to it.
        apiService = Client.getRetrofit("https://fcm.googleapis.com/").create(APIService.class);
        retrieveInfo();
        startOnClickListeners();
    }


    /**
     * Looks up every form view and the database references; this has to happen before any other
     * method touches the fields.
     */
    private void initialization() {
        etStartDate = findViewById(R.id.createTask_etStartDate);
        etFinishDate = findViewById(R.id.createTask_etFinishDate);
        etStartTime = findViewById(R.id.createTask_etStartTime);
        etFinishTime = findViewById(R.id.createTask_etFinishTime);
        fabDone = findViewById(R.id.createTask_fabDone);
        checkBoxStay = findViewById(R.id.createTask_checkBox);
        etTitle = findViewById(R.id.createTask_etTitle);
        etDescription = findViewById(R.id.createTask_etDescription);
        groupsRef = FirebaseDatabase.getInstance().getReference().child("Groups");
        usersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        spinner = findViewById(R.id.createTask_sTo);
        firebaseAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user, because getCurrentUser returns null when nobody is signed in
        // and getUid would then throw.
        currentUserID = firebaseAuth.getCurrentUser().getUid();

    }

    /**
     * Prefills the form and starts loading the members. For example, at 14:30 the start time shows
     * 14:30 and the finish time shows 15:30, both dates show today, and the text is in the same
     * dd/MM/yyyy and HH:mm shape that checkFields later parses.
     */
    private void retrieveInfo() {

        //set current date\time
        Calendar calendar = Calendar.getInstance();  //add 1 hour from current time
        // Adding through Calendar rolls the hour over past midnight, so 23:30 becomes 00:30
        // instead of an invalid 24:30.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        Date datePlusHour = calendar.getTime();
        Date d = new Date();
        // These patterns match the parser in checkFields and in the done handler, which append
        // ":00" and parse with dd/MM/yyyy HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
        String currentDate = sdf.format(d);
        String currentTime = stf.format(d);
        String currentTimePlusHr = stf.format(datePlusHour);
        etStartDate.setText(currentDate);
        etStartTime.setText(currentTime);
        etFinishDate.setText(currentDate);
        etFinishTime.setText(currentTimePlusHr);


        Intent intent = getIntent();
        this.groupID = intent.getStringExtra("groupID");
        this.groupName = intent.getStringExtra("groupName");

        // These extras appear when the activity has restarted itself on the stay-on-page path;
        // both must be non-null for either one to be applied.
        if (intent.getStringExtra("title") != null && intent.getStringExtra("description") != null) {
            etTitle.setText(intent.getStringExtra("title"));
            etDescription.setText(intent.getStringExtra("description"));
        }


        // With no groupID the members are never loaded, the spinner has no selection, and the done
        // button returns early.
        if (groupID != null) {
            groupsRef.child(groupID).child("members").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        membersName = new ArrayList<>();
                        memberIDs = new ArrayList<>();
                        // count is the number of member keys. Each member's user record is fetched
                        // by its own listener and the results can arrive in any order, so the
                        // spinner is built only once the names list reaches count.
                        int count = (int) snapshot.getChildrenCount();
                        for (DataSnapshot snap : snapshot.getChildren()) {
                            String memberID = snap.getKey();

                            usersRef.child(memberID).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if (snapshot.exists()) {
                                        // Name and uid are read from the user node. A member whose
                                        // user node is missing adds nothing, so the size never
                                        // reaches count and the spinner is not filled.
                                        membersName.add(snapshot.child("name").getValue().toString());
                                        memberIDs.add(snapshot.child("uid").getValue().toString());
                                        if (membersName.size() == count)
                                            showSpinner();
                                    }
                                }
                                @Override
                                public void onCancelled(DatabaseError error) {
                                }
                            });
                        }
                    }
                }
                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Puts the current user first in both lists so that position 0 always means "me". For example,
     * IDs [a, b, u] with names [Ann, Bob, Cy], where u is the current user, become [u, a, b] and
     * [Cy, Ann, Bob], currentUserName becomes Cy, and slot 0 is then shown as the "me" string.
     */
    private void showSpinner() {

        //set current user at the top of list
        int index = memberIDs.indexOf(currentUserID);
        // The same remove-then-insert at index 0 is done on both lists, so their index pairing
        // survives the move.
        membersName.add(0, membersName.remove(index));  //move ID and name of current user to the top
        memberIDs.add(0, memberIDs.remove(index));
        currentUserName = membersName.get(0);

        // The real name is saved in currentUserName before being replaced. The done handler
        // compares the selected text with this same "me" string to choose the self-assignment
        // path.
        this.membersName.set(0, getResources().getString(R.string.me)); //present current user name as "me" on spinner
        // The adapter is backed by membersName, so the spinner shows this list in its current
        // order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.to_spinner_item, membersName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
    }

    /**
     * Opens the calendar app's insert screen, filled in with the title, description, location, and
     * begin and end times as epoch milliseconds. The resolveActivity check means nothing starts,
     * and no exception is thrown, when no app handles ACTION_INSERT.
     */
    public void addEvent(String title, String location, String description, long beginTime, long endTime) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    @Override
    protected void onResume() {
        // Also runs when the user comes back from the alarm or calendar app that taskOptions
        // started; checkClick limits the navigation below to after a submit.
        super.onResume();

        // The first branch returns to TasksPageActivity for this group; the second restarts this
        // screen with the typed title and description when stay-on-page is checked. Both depend on
        // at least one of the calendar or alarm flags, because taskOptions handles the case with
        // neither.
        if ((addToCalenderChecked || addToAlarm) && checkClick && checkBoxFlag == false) {
            // This Handler binds to the main looper because onResume runs on the main thread; the
            // runnable runs 2000 ms later.
            new Handler().postDelayed(
                    () -> {
                        Intent intent = new Intent(this, TasksPageActivity.class);
                        intent.putExtra("groupID", groupID);
                        intent.putExtra("groupName", groupName);
                        startActivity(intent);
                        finish();
                    }, 2000);
        } else if ((addToCalenderChecked || addToAlarm) && checkClick && checkBoxFlag == true) {
            // The current Intent is reused after finishing, with the current text added, so that
            // retrieveInfo in the new instance puts the title and description back.
            finish();
            Intent itn = getIntent();
            itn.putExtra("title", etTitle.getText().toString());
            itn.putExtra("description", etDescription.getText().toString());
            itn.putExtra("groupID", groupID);
            itn.putExtra("groupName", groupName);
            startActivity(itn);
        }
    }


    private void startOnClickListeners() {
        //checkbox of stay on the page after task
        checkBoxStay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked == true) {
                checkBoxFlag = true;
            } else {
                checkBoxFlag = false;
            }
        });

        fabDone.setOnClickListener(v -> {
            // Validation comes first. A null selected item means the member list has not been
            // loaded into the spinner yet.
            if (checkFields() == false || spinner.getSelectedItem() == null) {
                return;
            }
            // Set before any dialog or database write, so onResume may navigate as soon as an
            // external app returns.
            checkClick = true;

            // A fresh options view is inflated on each click. Its checkboxes start from the
            // layout's state, while the flags they feed keep whatever value they already had.
            View view1 = View.inflate(this, R.layout.calendar_checkbox, null);
            CheckBox checkBoxAddCal = view1.findViewById(R.id.taskAccepting_cbAddToCalendar);

            checkBoxAddCal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked == true) {
                        addToCalenderChecked = true;
                    } else {
                        addToCalenderChecked = false;
                    }
                }
            });

            CheckBox checkBoxAddAlarm = view1.findViewById(R.id.taskAccepting_cbAddToAlarm);

            checkBoxAddAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked == true) {
                        addToAlarm = true;
                    } else {
                        addToAlarm = false;
                    }
                }
            });

            // The spinner position indexes memberIDs thanks to the pairing kept in showSpinner.
            // Position 0 is the current user, whose real name must come from currentUserName
            // because the list shows "me" there.
            final String toID = memberIDs.get(spinner.getSelectedItemPosition()); //get to id
            final String toName;
            if (spinner.getSelectedItemPosition() == 0) { //check if sending to yourself
                toName = currentUserName;
            } else {
                toName = spinner.getSelectedItem().toString();
            }
            final String fromID = currentUserID;
            final String fromName = currentUserName;

            final String startDate = etStartDate.getText().toString();
            final String endDate = etFinishDate.getText().toString();
            final String startTime = etStartTime.getText().toString();
            final String endTime = etFinishTime.getText().toString();
            final String title = etTitle.getText().toString();
            final String description = etDescription.getText().toString();

            // The form values fill most TaskEvent fields; the literals "low", "false" and
            // "started" fill the rest for every new task.
            TaskEvent req = new TaskEvent(toID, toName, fromID, fromName, startDate,
                    endDate, startTime, endTime, title, description,
                    "low", "false", groupID, "started");

            // groupRef is the group's node under Tasks and toMeRef is the current user's node
            // under Tasks; each path below adds an "accepted" or "pending" child.
            DatabaseReference groupRef = FirebaseDatabase.getInstance().getReference().child("Tasks").child(groupID);
            DatabaseReference toMeRef = FirebaseDatabase.getInstance().getReference().child("Tasks").child(currentUserID);

            // The self path is chosen by comparing the displayed text with the "me" string, not by
            // checking for position 0.
            if (spinner.getSelectedItem().toString().equals(getResources().getString(R.string.me))) { //add to my tasks and asked if want to add further more

                // The dialog cannot be cancelled by tapping outside; Exit closes it without saving
                // anything, while Accept does the save.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.choose)
                        .setView(view1)
                        .setCancelable(false)
                        .setPositiveButton(R.string.accept, (dialogInterface, i) -> {
                            toggleProgress(true, getString(R.string.creating_task));

                            SimpleDateFormat sdformat;
                            Date sDate = null, eDate = null;
                            // The seconds suffix is added so the text fits the pattern; for
                            // example "14:30" is parsed as 14:30:00 on the chosen date.
                            sdformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            try {
                                sDate = sdformat.parse(startDate + " " + startTime + ":00");
                                eDate = sdformat.parse(endDate + " " + endTime + ":00");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            long startTimeMillis = sDate.getTime();
                            long endTimeMillis = eDate.getTime();

                            // startCalendar supplies the weekday, hour and minute that taskOptions
                            // passes to the alarm app.
                            Calendar startCalendar = Calendar.getInstance();
                            startCalendar.setTime(sDate);

                            // push creates a unique key. The same key is reused under the user's
                            // node so both copies share one task ID.
                            DatabaseReference groupTaskRef = groupRef.child("accepted").push();
                            String taskID = groupTaskRef.getKey();
                            // The writes are chained: the user's copy is written only after the
                            // group copy succeeds, and taskOptions runs only after both succeed.
                            // On either failure a toast shows the error and the progress dialog
                            // stays on screen.
                            groupTaskRef.setValue(req).addOnSuccessListener(unused -> {
                                        DatabaseReference myTaskRef = toMeRef.child("accepted").child(taskID);
                                        myTaskRef.setValue(req).addOnSuccessListener(unused1 -> {
                                            toggleProgress(false, getString(R.string.creating_task));
                                            taskOptions(title, description, startTimeMillis, endTimeMillis, startCalendar);
                                        }).addOnFailureListener(e -> Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show());
                                    }
                            ).addOnFailureListener(e -> Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show());
                        }).setNeutralButton(R.string.exit, (dialogInterface, i) -> {
                })
                        .show();

            } else { //add to the group's pending tasks and notify the "to" id
                // Stored as pending under the group; the generated key becomes the task ID inside
                // the notification record.
                DatabaseReference ref = groupRef.child("pending").push();
                String taskID = ref.getKey();
                ref.setValue(req)
                        .addOnSuccessListener(e -> {
                                    // A new child under Notifications/<toID>. It is written before
                                    // the push message, so the record already exists when the
                                    // recipient is alerted.
                                    DatabaseReference notificationRef = FirebaseDatabase.getInstance().getReference().child("Notifications").child(toID).push();
                                    Notification notification = new Notification(fromID, toID, "task", taskID, groupID, "", "unread");
                                    notificationRef.setValue(notification).addOnSuccessListener(unused -> {
                                                // Navigation to the tasks page happens later, in
                                                // sendNotification's response callback, not here.
                                                sendNotification(toID, fromName, title); //send notification
                                                toggleProgress(false, getString(R.string.creating_task));
                                            }
                                    ).addOnFailureListener(error -> Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show());
                                }
                        ).addOnFailureListener(e -> Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show());
            }

        });

        // cldr is read once when the listeners are attached, so every picker opens at that
        // moment's date and time, not at the value already in its field.
        Calendar cldr = Calendar.getInstance(TimeZone.getDefault());  // current date
        int day = cldr.get(Calendar.DAY_OF_MONTH);   // current day
        int month = cldr.get(Calendar.MONTH);        // current month
        int year = cldr.get(Calendar.YEAR);          // current year

        etStartDate.setOnClickListener(v -> {

            // DatePicker reports zero-based months, so 1 is added. Day and month are padded to two
            // digits to fit dd/MM/yyyy; for example, day 7 of month index 2 becomes "07/03/"
            // followed by the year.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    String days;
                    if (getResources().getBoolean(R.bool.is_right_to_left)) {
                        if (dayOfMonth < 10) {
                            days = "0" + dayOfMonth;
                        } else {
                            days = "" + dayOfMonth;
                        }
                        String months;
                        if (month + 1 < 10) {
                            months = "0" + (month + 1);
                        } else {
                            months = "" + (month + 1);
                        }
                        etStartDate.setText(days + "/" + months + "/" + year);
                        // Choosing a start date also copies it into the finish date.
                        etFinishDate.setText(days + "/" + months + "/" + year);
                    } else {
                        if (dayOfMonth < 10) {
                            days = "0" + dayOfMonth;
                        } else {
                            days = "" + dayOfMonth;
                        }
                        String months;
                        if (month + 1 < 10) {
                            months = "0" + (month + 1);
                        } else {
                            months = "" + (month + 1);
                        }
                        etStartDate.setText(days + "/" + months + "/" + year);
                        etFinishDate.setText(days + "/" + months + "/" + year);
                    }
                }
            }, year, month, day);
            datePickerDialog.show();
        });

        etFinishDate.setOnClickListener(v -> {
            // Sets only the finish date, using the same two-digit padding as the start date
            // picker.
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    String days;
                    if (getResources().getBoolean(R.bool.is_right_to_left)) {
                        if (dayOfMonth < 10) {
                            days = "0" + dayOfMonth;
                        } else {
                            days = "" + dayOfMonth;
                        }
                        String months;
                        if (month + 1 < 10) {
                            months = "0" + (month + 1);
                        } else {
                            months = "" + (month + 1);
                        }
                        etFinishDate.setText(days + "/" + months + "/" + year);
                    } else {
                        if (dayOfMonth < 10) {
                            days = "0" + dayOfMonth;
                        } else {
                            days = "" + dayOfMonth;
                        }
                        String months;
                        if (month + 1 < 10) {
                            months = "0" + (month + 1);
                        } else {
                            months = "" + (month + 1);
                        }
                        etFinishDate.setText(days + "/" + months + "/" + year);
                    }
                }
            }, year, month, day);
            datePickerDialog.show();

        });

        etStartTime.setOnClickListener(v -> {
            int hour = cldr.get(Calendar.HOUR_OF_DAY);   // current hour
            int minute = cldr.get(Calendar.MINUTE);      // current minute

            // The picker uses 24-hour mode, which matches the HH pattern used when parsing.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    String hours, mins;

                    if (hourOfDay < 10) {
                        hours = "0" + hourOfDay;
                    } else {
                        hours = "" + hourOfDay;
                    }
                    if (minute < 10) {
                        mins = "0" + minute;
                    } else {
                        mins = "" + minute;
                    }
                    etStartTime.setText(hours + ":" + mins);
                    // Sets the finish time to one hour after the chosen start time unless that
                    // would reach 24, in which case the hour is kept. For example, 09:15 gives
                    // 10:15 and 23:40 gives 23:40.
                    etFinishTime.setText(((Integer.parseInt(hours) + 1) < 24 ? (Integer.parseInt(hours) + 1) : hours) + ":" + mins);
                }
            }, hour, minute, true);
            timePickerDialog.show();
        });

        etFinishTime.setOnClickListener(v -> {
            int hour = cldr.get(Calendar.HOUR_OF_DAY);   // current hour
            int minute = cldr.get(Calendar.MINUTE);      // current minute
            // Sets only the finish time, padded to HH:mm; the start time is left unchanged.
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    String hours, mins;

                    if (getResources().getBoolean(R.bool.is_right_to_left)) {
                        if (hourOfDay < 10) {
                            hours = "0" + hourOfDay;
                        } else {
                            hours = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            mins = "0" + minute;
                        } else {
                            mins = "" + minute;
                        }

                        etFinishTime.setText(hours + ":" + mins);
                    } else {

                        if (hourOfDay < 10) {
                            hours = "0" + hourOfDay;
                        } else {
                            hours = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            mins = "0" + minute;
                        } else {
                            mins = "" + minute;
                        }

                        etFinishTime.setText(hours + ":" + mins);
                    }
                }
            }, hour, minute, true);
            timePickerDialog.show();
        });

    }

    /**
     * Finds the recipient's device token under Tokens by matching the key to toID. For each match
     * it builds a Data payload with the sender ID, a "fromName:title" body, the new-task string,
     * the recipient, the launcher icon and the group, and sends it through apiService.
     */
    private void sendNotification(String toID, String fromName, String title) {
        FirebaseDatabase.getInstance().getReference("Tokens").orderByKey().equalTo(toID).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // With no token stored for toID the loop body never runs, so no message is
                        // sent and no navigation happens.
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            Token token = ds.getValue(Token.class);
                            Data data = new Data(currentUserID, (fromName + ":" + title), getString(R.string.new_task), toID, R.mipmap.ic_launcher, groupID, "nothing");
                            Sender sender = new Sender(data, token.getToken());

                            apiService.sendNotification(sender)
                                    .enqueue(new Callback<Response>() {
                                        // Retrofit calls onResponse for any HTTP reply, including
                                        // error codes, so the tasks page opens whenever the server
                                        // answers; a network failure reaches onFailure and leaves
                                        // the screen where it is.
                                        @Override
                                        public void onResponse(Call<Response> call, retrofit2.Response<Response> response) {
                                            Intent myIntent = new Intent(CreateNewTaskActivity.this, TasksPageActivity.class);
                                            myIntent.putExtra("groupID", groupID);
                                            myIntent.putExtra("groupName", groupName);
                                            startActivity(myIntent);
                                        }

                                        @Override
                                        public void onFailure(Call<Response> call, Throwable t) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
    }

    /**
     * Starts the alarm and calendar apps the user picked, then decides where to go next. When
     * either option is set, navigation is left to onResume after the external app returns; when
     * neither is set, navigation happens here straight away.
     */
    private void taskOptions(String title, String description, long startTimeMillis, long endTimeMillis, Calendar startTime) {

        if (addToAlarm) {
            ArrayList<Integer> days = new ArrayList<>();
            // EXTRA_DAYS takes Calendar weekday constants, so the alarm repeats on the start
            // date's weekday at its hour and minute.
            days.add(startTime.get(Calendar.DAY_OF_WEEK));
            Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, groupName + ": " + title);
            intent.putExtra(AlarmClock.EXTRA_DAYS, days);
            intent.putExtra(AlarmClock.EXTRA_HOUR, startTime.get(Calendar.HOUR_OF_DAY));
            intent.putExtra(AlarmClock.EXTRA_MINUTES, startTime.get(Calendar.MINUTE));
            startActivity(intent);
        }
        if (addToCalenderChecked) {
            // The calendar insert is posted 200 ms later, after the alarm intent that may have
            // just been started.
            new Handler().postDelayed(
                    () -> {
                        addEvent(groupName + ": " + title, null, description, startTimeMillis, endTimeMillis);
                    }, 200);

        }
        // These two branches match onResume's: go to the tasks page, or restart this screen with
        // the form kept when stay-on-page is checked.
        if (addToCalenderChecked == false && addToAlarm == false && checkBoxFlag == false) {
            Intent intent = new Intent(this, TasksPageActivity.class);
            intent.putExtra("groupID", groupID);
            intent.putExtra("groupName", groupName);
            startActivity(intent);
            finish();
        } else if (addToCalenderChecked == false && addToAlarm == false && checkBoxFlag == true) {
            finish();
            Intent itn = getIntent();
            itn.putExtra("title", etTitle.getText().toString());
            itn.putExtra("description", etDescription.getText().toString());
            itn.putExtra("groupID", groupID);
            itn.putExtra("groupName", groupName);
            startActivity(itn);
        }

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing its message on
     * the matching TextInputLayout. Each check that passes clears the error on its layout.
     */
    private boolean checkFields() {
        //check if times in order

        if (etStartDate.getText().toString().length() < 1) {
            TextInputLayout til = findViewById(R.id.createTask_tilStartDate);
            til.setError("Choose start date");
            return false;
        } else {
            TextInputLayout til = findViewById(R.id.createTask_tilStartDate);
            til.setError(null);
        }
        if (etStartTime.getText().toString().length() < 1) {
            TextInputLayout til = findViewById(R.id.createTask_tilStartTime);
            til.setError("Choose start time");
            return false;
        } else {
            TextInputLayout til = findViewById(R.id.createTask_tilStartTime);
            til.setError(null);
        }

        if (etFinishDate.getText().toString().length() < 1) {
            TextInputLayout til = findViewById(R.id.createTask_tilFinishDate);
            til.setError("Choose finish date");
            return false;
        } else {
            TextInputLayout til = findViewById(R.id.createTask_tilFinishDate);
            til.setError(null);
        }
        if (etFinishTime.getText().toString().length() < 1) {
            TextInputLayout til = findViewById(R.id.createTask_tilFinishTime);
            til.setError("Choose finish time");
            return false;
        }
        SimpleDateFormat sdformat;

        // Compares the full start and finish instants. Equal instants pass because only after is
        // rejected; for example, 10:00 to 09:59 on the same day puts an error on the finish date
        // layout.
        sdformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            Date sDate, eDate;
            sDate = sdformat.parse(etStartDate.getText().toString() + " " + etStartTime.getText().toString() + ":00");
            eDate = sdformat.parse(etFinishDate.getText().toString() + " " + etFinishTime.getText().toString() + ":00");
            if (sDate.after(eDate)) {
                TextInputLayout til = findViewById(R.id.createTask_tilFinishDate);
                til.setError("Finish Date can't be\n before Start Date");
                return false;
            } else {
                TextInputLayout til = findViewById(R.id.createTask_tilFinishDate);
                til.setError(null);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Rejects a title shorter than two characters or made only of whitespace; for example "ab"
        // passes, while "a" and "   " fail.
        if (etTitle.getText().toString().length() < 2 || etTitle.getText().toString().trim().length() == 0) {
            TextInputLayout til = findViewById(R.id.createTask_tilTitle);
            til.setError("Title must contain at least 3 chars");
            return false;
        } else {
            TextInputLayout til = findViewById(R.id.createTask_tilTitle);
            til.setError(null);
        }
        return true;
    }

    /**
     * The dialog is built on the first call and kept, so its title is set only then and later
     * titles are ignored; each call then shows or dismisses the same instance.
     */
    private void toggleProgress(boolean display, String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(title);
            progressDialog.setMessage(getString(R.string.please_wait));
        }

        if (display) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

}
