/*
 * Robolectric tests for TasksPageActivity and CreateNewTaskActivity in group "g", which has
 * members Ann and Bob. Ann is the user the page acts as: tasks she creates carry her uid as
 * fromID. newTask opens the create page once its recipient list is loaded and clears intents
 * started during setup. fill then types dates and times split from "dd/MM/yyyy HH:mm" strings.
 * Tests check the stored task copies, notifications, pushes and the ordered intents drawn from
 * nextStarted.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.ui.GroupChatFragment;
import com.quavofen.easytaskapp.controllers.ui.GroupTasksFragment;
import com.quavofen.easytaskapp.controllers.ui.MyTasksFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tasks page and creating a task. */
public class TasksPageTest extends AppTest {
    private String ann, bob;

    @Before
    public void team() {
        bob = signUp("Bob", "bob@example.com");
        ann = signUp("Ann", "ann@example.com");
        group("g", "Team", ann, bob);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static CharSequence error(Activity page, int id) {
        return ((TextInputLayout) page.findViewById(id)).getError();
    }

    /**
     * Drains nextStarted until it returns null, keeping the intents in the order they were
     * started.
     */
    private static List<Intent> started(Activity page) {
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = nextStarted(page)) != null; ) all.add(i);
        return all;
    }

    /**
     * Requires exactly one child under the path and returns its value, because task keys are
     * generated.
     */
    private static Map<?, ?> only(String path) {
        Map<?, ?> children = (Map<?, ?>) read(path);
        assertEquals(1, children.size());
        return (Map<?, ?>) children.values().iterator().next();
    }

    private static ActivityController<CreateNewTaskActivity> newTask() {
        ActivityController<CreateNewTaskActivity> c = Robolectric.buildActivity(CreateNewTaskActivity.class,
                new Intent().putExtra("groupID", "g").putExtra("groupName", "Team")).setup();
        Spinner to = c.get().findViewById(R.id.createTask_sTo);
        // Two spinner entries are "me" and Bob, which shows the members have loaded.
        waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() == 2);
        // Discards intents started during setup, so later reads see only those caused by the test.
        started(c.get());
        return c;
    }

    /**
     * "01/02/2030 10:15" gives "01/02/2030" from substring(0, 10) and "10:15" from substring(11).
     * The description is always "two litres", which the "stay" test reads back.
     */
    private static void fill(Activity page, String start, String finish, String title) {
        type(page, R.id.createTask_etStartDate, start.substring(0, 10));
        type(page, R.id.createTask_etStartTime, start.substring(11));
        type(page, R.id.createTask_etFinishDate, finish.substring(0, 10));
        type(page, R.id.createTask_etFinishTime, finish.substring(11));
        type(page, R.id.createTask_etTitle, title);
        type(page, R.id.createTask_etDescription, "two litres");
    }

    // title read from the group, members strip, the three tabs, the menu's pages, back to the groups page
    @Test
    public void tasksPageShowsGroupMembersTabsMenuAndGoesBack() {
        // Only groupID is passed. The title "Team" and the groupName extras sent by the menu items
        // come from the group read from the database.
        TasksPageActivity page = Robolectric.buildActivity(TasksPageActivity.class, new Intent().putExtra("groupID", "g")).setup().get();
        RecyclerView members = page.findViewById(R.id.tasksPage_rvMembers);
        Set<String> names = new HashSet<>();
        // Names are gathered across polls into a set, because the strip's children may be laid out
        // over several passes.
        waitFor(() -> {
            for (int i = 0; i < members.getChildCount(); i++)
                names.add(((TextView) members.getChildAt(i).findViewById(R.id.memberImage_tvMember)).getText().toString());
            return names.contains("Ann") && names.contains("Bob");
        });
        assertEquals("Team", page.getSupportActionBar().getTitle());
        // My tasks is the first tab shown. The two nav clicks switch to group tasks and then to
        // chat.
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.tasksPage_container) instanceof MyTasksFragment);
        click(page, R.id.tasksPage_navGroupTasks);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.tasksPage_container) instanceof GroupTasksFragment);
        click(page, R.id.tasksPage_navChat);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.tasksPage_container) instanceof GroupChatFragment);

        int[] items = {R.id.tasksPage_menuNotifications, R.id.tasksPage_menuProfileSettings,
                R.id.tasksPage_menuGroupDetails, R.id.tasksPage_menuAddMembers};
        Class<?>[] pages = {NotificationsActivity.class, ProfileSettingsActivity.class,
                GroupDetailsActivity.class, AddMembersActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(page).clickMenuItem(items[i]));
            Intent intent = nextStarted(page);
            assertEquals(pages[i].getName(), intent.getComponent().getClassName());
            assertEquals("g", intent.getStringExtra("groupID"));
            assertEquals("Team", intent.getStringExtra("groupName"));
        }
        // Back starts the groups page and finishes this one.
        page.onBackPressed();
        assertEquals(GroupsPageActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    // defaults now and +1 h, "me" first; a task to me -> both copies, alarm and calendar intents, then the tasks page
    @Test
    public void taskToMeIsAcceptedInGroupAndMyListWithAlarmAndCalendar() throws Exception {
        ActivityController<CreateNewTaskActivity> controller = newTask();
        CreateNewTaskActivity page = controller.get();
        // The default start time is parsed and 3,600,000 ms added. For example, 09:40 becomes
        // 10:40, and 23:30 becomes "00:30", because only HH:mm is compared.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(page, R.id.createTask_etStartDate));
        long start = hours.parse(text(page, R.id.createTask_etStartTime)).getTime();
        assertEquals(hours.format(new Date(start + 3600000)), text(page, R.id.createTask_etFinishTime));
        Spinner to = page.findViewById(R.id.createTask_sTo);
        assertEquals(page.getString(R.string.me), to.getAdapter().getItem(0));
        assertEquals("Bob", to.getAdapter().getItem(1));

        installCalendar();
        // 10:15 to 11:30 is 75 minutes. The calendar end check uses 75 × 60000 = 4,500,000 ms.
        fill(page, "01/02/2030 10:15", "01/02/2030 11:30", "Buy milk");
        click(page, R.id.createTask_fabDone);
        AlertDialog dialog = (AlertDialog) lastDialog();
        dialog.findViewById(R.id.taskAccepting_cbAddToAlarm).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // A task to "me" is stored as accepted under both the group and Ann. The two copies are
        // equal, have the same key, and use Ann as both sender and receiver.
        Map<?, ?> task = only("Tasks/g/accepted");
        assertEquals(task, only("Tasks/" + ann + "/accepted"));
        assertEquals(((Map<?, ?>) read("Tasks/g/accepted")).keySet(), ((Map<?, ?>) read("Tasks/" + ann + "/accepted")).keySet());
        assertEquals(ann, task.get("toID"));
        assertEquals(ann, task.get("fromID"));
        assertEquals("Ann", task.get("toName"));
        assertEquals("Buy milk", task.get("title"));
        assertEquals("started", task.get("status"));
        assertEquals("false", task.get("flagged"));
        assertEquals("g", task.get("groupID"));

        // The calendar intent comes first and the alarm second. Both titles are "group name:
        // title".
        List<Intent> intents = started(page);
        assertEquals(2, intents.size());
        Intent alarm = intents.get(1);
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Team: Buy milk", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(10, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(15, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        Intent event = intents.get(0);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Team: Buy milk", event.getStringExtra(CalendarContract.Events.TITLE));
        // Parsed in the default time zone, matching how the begin extra is expected to be
        // computed.
        long begin = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse("01/02/2030 10:15").getTime();
        assertEquals(begin, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin + 75 * 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Pausing and resuming stands in for returning from the calendar, and the tasks page is
        // started only after that.
        controller.pause().resume(); // back from the calendar
        idle();
        Intent tasksPage = nextStarted(page);
        assertEquals(TasksPageActivity.class.getName(), tasksPage.getComponent().getClassName());
        assertEquals("g", tasksPage.getStringExtra("groupID"));
        assertTrue(page.isFinishing());
    }

    // finish before start and a short or blank title are refused; "stay" reopens the page with the fields
    @Test
    public void finishBeforeStartAndShortTitleAreRefusedAndStayReopensThePage() {
        CreateNewTaskActivity page = newTask().get();
        Dialog before = lastDialog();
        // The finish date is a day before the start, so the finish date field gets an error.
        fill(page, "02/01/2030 10:00", "01/01/2030 11:00", "Buy milk");
        click(page, R.id.createTask_fabDone);
        assertNotNull(error(page, R.id.createTask_tilFinishDate));
        // With the finish date corrected, the times now run 10:00 to 11:00 on one day. Only the
        // title can still fail.
        type(page, R.id.createTask_etFinishDate, "02/01/2030");
        // A one-letter title and a blank title each clear the finish error and set the title
        // error.
        for (String title : new String[]{"a", "   "}) {
            type(page, R.id.createTask_etTitle, title);
            click(page, R.id.createTask_fabDone);
            assertNull(error(page, R.id.createTask_tilFinishDate));
            assertNotNull(error(page, R.id.createTask_tilTitle));
        }
        // No accept dialog opened for the refused attempts, and nothing was written under Tasks.
        assertEquals(before, lastDialog());
        assertNull(read("Tasks"));

        type(page, R.id.createTask_etTitle, "Buy milk");
        // The "stay" box makes the page reopen itself after saving, carrying the title,
        // description and groupID.
        click(page, R.id.createTask_checkBox);
        click(page, R.id.createTask_fabDone);
        assertNull(error(page, R.id.createTask_tilTitle));
        AlertDialog dialog = (AlertDialog) lastDialog();
        // This unticks the calendar option, so the next started intent is the reopened create page
        // rather than a calendar event.
        dialog.findViewById(R.id.taskAccepting_cbAddToCalendar).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Buy milk", only("Tasks/" + ann + "/accepted").get("title"));
        Intent again = nextStarted(page);
        assertEquals(CreateNewTaskActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("Buy milk", again.getStringExtra("title"));
        assertEquals("two litres", again.getStringExtra("description"));
        assertEquals("g", again.getStringExtra("groupID"));
        assertTrue(page.isFinishing());
    }

    // a task to a member -> pending in the group, "task" notification and push to the member, then the tasks page
    @Test
    public void taskToMemberIsPendingWithNotificationAndPush() throws Exception {
        CreateNewTaskActivity page = newTask().get();
        fill(page, "01/02/2030 10:00", "01/02/2030 11:00", "Buy milk");
        ((Spinner) page.findViewById(R.id.createTask_sTo)).setSelection(1);
        // Position 1 in the spinner is Bob, so the task is created as a pending request to him.
        click(page, R.id.createTask_fabDone);
        // A one-element array lets the lambda store the intent that nextStarted consumes while
        // waiting.
        Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted(page)) != null);
        assertEquals(TasksPageActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Team", next[0].getStringExtra("groupName"));

        assertNull(read("Tasks/g/accepted"));
        // The pending task's generated key must match the typeID of Bob's "task" notification.
        String taskID = (String) ((Map<?, ?>) read("Tasks/g/pending")).keySet().iterator().next();
        Map<?, ?> task = only("Tasks/g/pending");
        assertEquals(bob, task.get("toID"));
        assertEquals("Bob", task.get("toName"));
        assertEquals(ann, task.get("fromID"));
        assertEquals("Ann", task.get("fromName"));
        Map<?, ?> note = only("Notifications/" + bob);
        assertEquals("task", note.get("type"));
        assertEquals(taskID, note.get("typeID"));
        assertEquals("g", note.get("groupID"));
        assertEquals(ann, note.get("fromID"));
        assertEquals(1, LocalServer.MESSAGES.size());
        JSONObject push = new JSONObject(LocalServer.MESSAGES.get(0));
        // The push goes to the token the test expects for Bob. Its body is the sender's name, a
        // colon and the title.
        assertEquals("tok-" + bob, push.getString("to"));
        assertEquals(page.getString(R.string.new_task), push.getJSONObject("data").getString("title"));
        assertEquals("Ann:Buy milk", push.getJSONObject("data").getString("body"));
    }

    // the finish-time picker sets the finish time alone
    @Test
    public void finishTimePickerSetsOnlyTheFinishTime() {
        CreateNewTaskActivity page = newTask().get();
        String start = text(page, R.id.createTask_etStartTime);
        // Clicking the finish time field opens a TimePickerDialog. Setting 15:30 and confirming
        // must change only the finish field.
        click(page, R.id.createTask_etFinishTime);
        TimePickerDialog picker = (TimePickerDialog) lastDialog();
        picker.updateTime(15, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(start, text(page, R.id.createTask_etStartTime));
        assertEquals("15:30", text(page, R.id.createTask_etFinishTime));
    }
}
