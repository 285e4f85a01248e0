/*
 * Robolectric tests that drive NotificationsActivity against a database seeded with db(...) and
 * checked with read(...). The setup signs up a manager and a worker and creates group "g" with
 * only the manager as a member. invite() or request() then stores one unread notification "n1" for
 * the worker, of kind "group" or "task". openItem builds the page and hands back its first row,
 * and tap clicks a row and returns the dialog it opens. Each test presses dialog buttons or menu
 * items, then checks the stored paths, the single push recorded by LocalServer, and the intents
 * started, in the order they were started.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.Notification;
import com.quavofen.easytaskapp.models.TaskEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications page (invitations, task requests, read marks, back) and pushes / the icon. */
public class NotificationsTest extends AppTest {
    /**
     * Both hold uids returned by signUp. Every seeded Notification goes from boss to me, and the
     * page is expected to list me's notifications, so the tests act as me.
     */
    private String boss, me;
    /**
     * Set by openItem or directly by a test, and later used for colours, strings and nextStarted.
     */
    private NotificationsActivity page;

    /**
     * Tokens/boss gives the push address that onlyPush expects in "to". The members map lists only
     * boss as "manager", so any membership for me must come from an accepted invitation.
     */
    @Before
    public void users() {
        boss = signUp("Boss", "boss@example.com");
        me = signUp("Worker", "worker@example.com");
        db("Tokens/" + boss).setValue(Collections.singletonMap("token", "boss-token"));
        Map<String, Object> group = new HashMap<>();
        group.put("name", "Team");
        group.put("members", Collections.singletonMap(boss, Collections.singletonMap("status", "manager")));
        db("Groups/g").setValue(group);
        db("Users/" + boss + "/groups/g/id").setValue("g");
        idle();
    }

    /**
     * Writes both sides of an invitation, the group's invitedMembers entry and me's invitedGroups
     * link, plus notification n1 of type "group" that refers to group "g". The accept and reject
     * tests check that each of these is cleared.
     */
    private void invite() {
        Map<String, Object> invitation = new HashMap<>();
        invitation.put("status", "sent");
        invitation.put("notificationID", "n1");
        db("Groups/g/invitedMembers/" + me).setValue(invitation);
        db("Users/" + me + "/invitedGroups/g/id").setValue("g");
        db("Notifications/" + me + "/n1").setValue(new Notification(boss, me, "group", "g", "g", "", "unread"));
    }

    /**
     * Stores a pending task t1 in group g, addressed to me and created by boss, with a matching
     * "task" notification. The times 09:00 to 10:30 on one day are the 90 minutes that the
     * calendar assertion later expects.
     */
    private void request() {
        db("Tasks/g/pending/t1").setValue(new TaskEvent(me, "Worker", boss, "Boss", "10/10/2030", "10/10/2030",
                "09:00", "10:30", "Paint", "walls", "low", "false", "g", "started"));
        db("Notifications/" + me + "/n1").setValue(new Notification(boss, me, "task", "t1", "g", "", "unread"));
    }

    /**
     * setup() takes the activity through create, start and resume. The wait needs row 0 bound and
     * a non-empty note, because the note text appears only once the row's data has arrived. The
     * row's View is returned and reused after status changes to check its colour.
     */
    private View openItem(Intent intent) {
        page = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        RecyclerView rv = page.findViewById(R.id.notificationsActivity_rvContainerNotifications);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null && note(rv.findViewHolderForAdapterPosition(0).itemView).length() > 0);
        return rv.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * An Intent with no extras. backReturnsToWhereItCameFrom shows that without "homePage" the up
     * button leads to the groups page.
     */
    private View openItem() {
        return openItem(new Intent());
    }

    private static String note(View item) {
        return ((TextView) item.findViewById(R.id.notificationItem_tvNote)).getText().toString();
    }

    /**
     * Casts the row background to ColorDrawable. The tests compare it with gradBg for unread rows
     * and darkBlue for read ones.
     */
    private int background(View item) {
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    /**
     * Returns the latest dialog, whatever opened it. If the click opens nothing, this may be an
     * older dialog, which the check at the end of the task-rejection test allows for.
     */
    private AlertDialog tap(View item) {
        item.performClick();
        idle();
        return (AlertDialog) lastDialog();
    }

    /**
     * The answer's key is not known to the test, so the method requires exactly one child and
     * returns its value map.
     */
    private Map<?, ?> lastNotificationOf(String uid) {
        Map<?, ?> all = (Map<?, ?>) read("Notifications/" + uid);
        assertEquals(1, all.size());
        return (Map<?, ?>) all.values().iterator().next();
    }

    /**
     * Waits until a message is recorded, then requires exactly one. It checks the address and the
     * data fields that every answer push here shares: worker, manager, group and launcher icon.
     * The data object is returned so callers can check title and body.
     */
    private JSONObject onlyPush() throws Exception {
        waitFor(() -> !LocalServer.MESSAGES.isEmpty());
        assertEquals(1, LocalServer.MESSAGES.size());
        JSONObject push = new JSONObject(LocalServer.MESSAGES.get(0));
        assertEquals("boss-token", push.getString("to"));
        JSONObject data = push.getJSONObject("data");
        assertEquals(me, data.getString("user"));
        assertEquals(boss, data.getString("sented"));
        assertEquals("g", data.getString("groupID"));
        assertEquals(R.mipmap.ic_launcher, data.getInt("icon"));
        return data;
    }

    // an unread invitation, accepted -> member, link, invitation gone, "groupAccepting", tasks page, read colour
    @Test
    public void acceptingInvitationJoinsGroupAndOpensItsTasksPage() {
        // The note shows the inviter's name and the group's name, and the unread row starts in
        // gradBg.
        invite();
        View item = openItem();
        assertTrue(note(item).contains("Boss") && note(item).contains("Team"));
        assertEquals(page.getColor(R.color.gradBg), background(item));

        // The positive button accepts the invitation.
        tap(item).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The manager's answer notification appearing is taken as the sign that the acceptance has
        // been written, before the other paths are read.
        waitFor(() -> read("Notifications/" + boss) != null);
        assertEquals("member", read("Groups/g/members/" + me + "/status"));
        assertEquals("g", read("Users/" + me + "/groups/g/id"));
        assertNull(read("Groups/g/invitedMembers/" + me));
        assertNull(read("Users/" + me + "/invitedGroups"));
        // Acceptance leaves n1 as "done". Rejection, in the next test, leaves it "read".
        assertEquals("done", read("Notifications/" + me + "/n1/status"));
        Map<?, ?> answer = lastNotificationOf(boss);
        assertEquals("groupAccepting", answer.get("type"));
        assertEquals(me, answer.get("fromID"));
        assertEquals("g", answer.get("groupID"));
        assertEquals("unread", answer.get("status"));
        Intent next = nextStarted(page);
        assertEquals(TasksPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g", next.getStringExtra("groupID"));
        // The same row View, still on screen, now has the read colour.
        assertEquals(page.getColor(R.color.darkBlue), background(item));
    }

    // rejecting an invitation removes it on both sides, no membership, "groupRejecting" to the inviter
    @Test
    public void rejectingInvitationRemovesItAndTellsTheInviter() {
        invite();
        // The negative button rejects the invitation.
        tap(openItem()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> read("Notifications/" + boss) != null);
        assertEquals("groupRejecting", lastNotificationOf(boss).get("type"));
        assertEquals("read", read("Notifications/" + me + "/n1/status"));
        // The whole invitedMembers node is gone because me was its only entry.
        assertNull(read("Groups/g/invitedMembers"));
        assertNull(read("Users/" + me + "/invitedGroups"));
        assertNull(read("Groups/g/members/" + me));
        assertNull(read("Users/" + me + "/groups/g"));
        // A rejection starts no page.
        assertNull(nextStarted(page));
    }

    // accepting a task request moves it to both accepted lists, pushes to the creator, opens the group, alarm and calendar
    @Test
    public void acceptingTaskRequestMovesItPushesAndOffersCalendarAndAlarm() throws Exception {
        request();
        View item = openItem();
        assertTrue(note(item).contains("Boss") && note(item).contains("Team") && note(item).contains("Paint"));
        // Called before the tap. The calendar intent checked later still arrives, even though only
        // the alarm box is clicked.
        installCalendar();

        AlertDialog dialog = tap(item);
        // The dialog message contains the task's start date and time, "10/10/2030 09:00".
        assertTrue(shadowOf(dialog).getMessage().toString().contains("10/10/2030 09:00"));
        // Ticking the alarm box is what produces the AlarmClock intent checked below.
        dialog.findViewById(R.id.taskAccepting_cbAddToAlarm).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject data = onlyPush();
        assertEquals(page.getString(R.string.task_accepted), data.getString("title"));
        assertTrue(data.getString("body").startsWith("Worker ") && data.getString("body").contains("Paint"));

        // The pending list is gone, and the task now exists twice, in the group's accepted list
        // and in me's.
        assertNull(read("Tasks/g/pending"));
        for (String list : new String[]{"Tasks/g/accepted/t1", "Tasks/" + me + "/accepted/t1"}) {
            Map<?, ?> task = (Map<?, ?>) read(list);
            assertEquals("Paint", task.get("title"));
            assertEquals(me, task.get("toID"));
            assertEquals(boss, task.get("fromID"));
            assertEquals("g", task.get("groupID"));
        }
        assertEquals("done", read("Notifications/" + me + "/n1/status"));
        Map<?, ?> answer = lastNotificationOf(boss);
        assertEquals("taskAccepting", answer.get("type"));
        assertEquals("Paint", answer.get("note"));

        // Intents are then read in start order: calendar event, alarm, then the tasks page.
        idle();
        Intent event = nextStarted(page);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Paint", event.getStringExtra(CalendarContract.Events.TITLE));
        // Local 2030-10-10 09:00:00.000 in the default time zone. The end time is 90 × 60000 =
        // 5,400,000 ms later, which is 10:30.
        Calendar start = Calendar.getInstance();
        start.set(2030, Calendar.OCTOBER, 10, 9, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals(start.getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(start.getTimeInMillis() + 90 * 60000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        Intent alarm = nextStarted(page);
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals("Paint", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertEquals(9, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        Intent next = nextStarted(page);
        assertEquals(TasksPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g", next.getStringExtra("groupID"));
    }

    // rejecting a task request drops the pending task, "taskRejecting" and a push; a done request then ignores taps
    @Test
    public void rejectingTaskRequestRemovesItAndPushesToTheCreator() throws Exception {
        // Rejecting a task request sends a push with the task_rejected title and stores a
        // "taskRejecting" answer.
        request();
        View item = openItem();
        tap(item).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject data = onlyPush();
        assertEquals(page.getString(R.string.task_rejected), data.getString("title"));
        assertTrue(data.getString("body").startsWith("Worker "));
        // The whole Tasks/g node is gone because the pending t1 was its only content.
        assertNull(read("Tasks/g"));
        assertEquals("done", read("Notifications/" + me + "/n1/status"));
        Map<?, ?> answer = lastNotificationOf(boss);
        assertEquals("taskRejecting", answer.get("type"));
        assertEquals("Paint", answer.get("note"));
        assertNull(nextStarted(page));

        // A second tap on the finished request passes if no new dialog appears, or if the one it
        // opens is not showing.
        AlertDialog before = (AlertDialog) lastDialog();
        item.performClick();
        idle();
        assertTrue(lastDialog() == before || !lastDialog().isShowing());
    }

    // a task request whose pending task is gone shows and takes a tap without a crash
    @Test
    public void taskRequestWithoutItsPendingTaskDoesNotCrash() {
        // The pending task is removed before the page is built, so the row may never get a note.
        // That is why this test waits only for the row to exist.
        request();
        db("Tasks/g/pending/t1").removeValue();
        page = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView rv = page.findViewById(R.id.notificationsActivity_rvContainerNotifications);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        idle();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The tap leaves the status "unread", so nothing is marked when the task cannot be found.
        assertEquals("unread", read("Notifications/" + me + "/n1/status"));
    }

    // a row rebound to another notification shows only that one, also after the old one's group is renamed
    @Test
    public void reboundRowShowsOnlyItsNewNotification() {
        // n1 is an invitation, whose note shows the group name, and n2 is a "taskDone" note whose
        // text is "Paint".
        invite();
        db("Notifications/" + me + "/n2").setValue(new Notification(boss, me, "taskDone", "", "g", "Paint", "unread"));
        View item = openItem();
        RecyclerView rv = page.findViewById(R.id.notificationsActivity_rvContainerNotifications);
        // Binds the holder of row 0 to adapter position 1, which the test expects to be n2. It
        // then waits for "Paint" to appear in that row.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(item), 1);
        waitFor(() -> note(item).contains("Paint"));
        // Renaming the group changes data that n1's row displays. After the looper runs, the
        // rebound row must still show n2's text.
        db("Groups/g/name").setValue("Crew");
        idle();
        assertTrue(note(item).contains("Paint"));
    }

    // answers and other kinds are marked read on tap, and take the read colour
    @Test
    public void otherKindsAreMarkedReadOnTap() {
        // A "taskDone" notification opens no dialog. A tap alone must set its status to "read" and
        // leave its type unchanged.
        db("Notifications/" + me + "/n1").setValue(new Notification(boss, me, "taskDone", "", "g", "Paint", "unread"));
        View item = openItem();
        assertTrue(note(item).contains("Paint"));
        assertEquals(page.getColor(R.color.gradBg), background(item));
        item.performClick();
        waitFor(() -> "read".equals(read("Notifications/" + me + "/n1/status")));
        assertEquals("taskDone", read("Notifications/" + me + "/n1/type"));
        assertEquals(page.getColor(R.color.darkBlue), background(item));
    }

    // back (up) returns to the group's tasks page when opened from there, else to the groups page
    @Test
    public void backReturnsToWhereItCameFrom() {
        // Opened from a tasks page, the up button forwards the groupID and groupName extras back
        // to TasksPageActivity.
        page = Robolectric.buildActivity(NotificationsActivity.class, new Intent()
                .putExtra("homePage", "tasksPage").putExtra("groupID", "g").putExtra("groupName", "Team")).setup().get();
        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent next = nextStarted(page);
        assertEquals(TasksPageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("g", next.getStringExtra("groupID"));
        assertEquals("Team", next.getStringExtra("groupName"));

        // With no extras, up starts GroupsPageActivity and finishes this page.
        page = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(GroupsPageActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    // the notifications icon turns red (after blinking, also once another page has closed) on a new unread notification and gold when none is unread
    @Test
    public void notificationsIconShowsUnreadState() {
        // A groups page is built and destroyed first, so the icon test runs after another page has
        // already closed.
        Robolectric.buildActivity(GroupsPageActivity.class).setup().pause().stop().destroy();
        GroupsPageActivity groups = Robolectric.buildActivity(GroupsPageActivity.class).setup().get();
        idle();
        // The icon is looked up on the toolbar that appcompat uses as the action bar.
        MenuItem icon = ((Toolbar) groups.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.groupsPage_menuNotifications);
        // waitFor is used here as a wall-clock pause. Its condition only turns true after 500 ms,
        // which lets the page's start-up updates run before the icon is read.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(R.drawable.ic_notifications_gold, shadowOf(icon.getIcon()).getCreatedFromResId());

        db("Notifications/" + me + "/n1").setValue(new Notification(boss, me, "taskDone", "", "g", "Paint", "unread"));
        // Straight after the new unread notification arrives, the icon is still gold.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_notifications_gold, shadowOf(icon.getIcon()).getCreatedFromResId());
        // After about 5.5 s of real time, the blinking is expected to have ended with the red
        // icon.
        long blinked = System.currentTimeMillis() + 5500;
        waitFor(() -> System.currentTimeMillis() > blinked);
        assertEquals(R.drawable.ic_notifications_active_red, shadowOf(icon.getIcon()).getCreatedFromResId());

        // With no unread notification left, the icon returns to gold.
        db("Notifications/" + me + "/n1/status").setValue("read");
        idle();
        assertEquals(R.drawable.ic_notifications_gold, shadowOf(icon.getIcon()).getCreatedFromResId());
        // Selecting the icon opens NotificationsActivity.
        groups.onOptionsItemSelected(icon);
        assertEquals(NotificationsActivity.class.getName(), nextStarted(groups).getComponent().getClassName());
    }
}
