/*
 * Tests the task and chat pages of a two-member group under Robolectric. Each test seeds task or
 * message records with db(...).setValue, opens TasksPageActivity on a tab (or
 * FilteredTasksActivity), works the rows of its RecyclerView, and then checks what the app wrote
 * back: task copies, Notifications entries, and push bodies captured in LocalServer.MESSAGES. The
 * helpers share the page field, which holds the last opened activity. task() writes every task to
 * two paths, the group's and the assignee's, and the tests check that the app keeps both in step.
 * The assertions expect each action taken through the app to be recorded as Ann's: fromID is ann
 * and pushes go to Bob.
 */
package com.quavofen.easytaskapp.controllers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.controllers.CreateNewTaskActivity;
import com.quavofen.easytaskapp.controllers.FilteredTasksActivity;
import com.quavofen.easytaskapp.controllers.TasksPageActivity;
import com.quavofen.easytaskapp.models.MessageItem;
import com.quavofen.easytaskapp.models.TaskEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import stubserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My tasks, group tasks, group chat, and personal tasks across groups. */
public class MyTasksGroupTasksChatTest extends AppTest {
    /**
     * ann and bob hold the ids returned by signUp. page is the activity most recently built, and
     * clicks, strings and started intents are read from it.
     */
    private String ann, bob;
    private Activity page;

    @Before
    public void team() {
        // This flag is static, so a value left by an earlier test could carry into the next one;
        // each test starts with it false.
        GroupChatFragment.isClicked = false;
        bob = signUp("Bob", "bob@example.com");
        ann = signUp("Ann", "ann@example.com");
        // Group id "g" and name "Team" match the extras that open() passes to TasksPageActivity.
        group("g", "Team", ann, bob);
    }

    /**
     * Formats the current time plus an offset in hours as "dd/MM/yyyy HH:mm". The 3600000L literal
     * makes the product long, so large offsets cannot overflow int. The result is always 16
     * characters: a date, a space, then a time.
     */
    private static String at(int hours) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    /**
     * Display names come from the ids: ann gives "Ann" and any other id gives "Bob". For example,
     * task("g", "b", ann, "gone", …) stores the creator's name as "Bob" even though no user "gone"
     * exists.
     */
    private void task(String group, String id, String to, String from, String title, int startHours, int finishHours) {
        String start = at(startHours), finish = at(finishHours);
        // Characters 0–9 are the date and 11 onward the time, skipping the space at 10. Tasks
        // start unflagged ("false") with status "started".
        TaskEvent task = new TaskEvent(to, to.equals(ann) ? "Ann" : "Bob", from, from.equals(ann) ? "Ann" : "Bob",
                start.substring(0, 10), finish.substring(0, 10), start.substring(11), finish.substring(11),
                title, "about " + title, "low", "false", group, "started");
        // The same TaskEvent goes to the group copy and to the assignee's copy, which are the two
        // places the app must keep in step.
        db("Tasks/" + group + "/accepted/" + id).setValue(task);
        db("Tasks/" + to + "/accepted/" + id).setValue(task);
    }

    /**
     * A tab of 0 stays on the first tab, My tasks; any other value is a navigation item id that
     * gets clicked. Each call replaces page, so a caller needing the earlier activity must keep it
     * first.
     */
    private RecyclerView open(int tab, int list) {
        page = Robolectric.buildActivity(TasksPageActivity.class,
                new Intent().putExtra("groupID", "g").putExtra("groupName", "Team")).setup().get();
        if (tab != 0) click(page, tab);
        return page.findViewById(list);
    }

    /**
     * Rows are filled asynchronously. The wait therefore requires both a bound holder and the
     * expected text at textId, so a row still showing older data is not returned. The final idle()
     * runs pending main-looper work before the caller inspects the view.
     */
    private static View item(RecyclerView list, int i, int textId, String text) {
        list.scrollToPosition(i);
        waitFor(() -> list.findViewHolderForAdapterPosition(i) != null && text.equals(
                ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString()));
        idle();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * Clicks a child view and then runs idle(), so the click's effects are in place before the
     * caller reads the database.
     */
    private static void tap(View item, int id) {
        item.findViewById(id).performClick();
        idle();
    }

    /**
     * Asserts that exactly one child exists under the path and returns it. This suits nodes such
     * as Notifications/<user>, whose child key is generated by the app.
     */
    private static Map<?, ?> only(String path) {
        Map<?, ?> children = (Map<?, ?>) read(path);
        assertEquals(1, children.size());
        return (Map<?, ?>) children.values().iterator().next();
    }

    /**
     * Waits for at least count pushes, then asserts exactly count, so any extra push fails the
     * test. Returns the latest one as JSON.
     */
    private static JSONObject push(int count) throws Exception {
        waitFor(() -> LocalServer.MESSAGES.size() >= count);
        assertEquals(count, LocalServer.MESSAGES.size());
        return new JSONObject(LocalServer.MESSAGES.get(count - 1));
    }

    // only my accepted tasks; add-task button; expand; flag and unflag both copies; done -> finished, note and push to the creator
    @Test
    public void myTasksFlagUnflagAndDone() throws Exception {
        // t1 is Ann's task given by Bob, and t2 is Bob's given by Ann. My tasks must list only t1,
        // which is why the item count below is 1.
        task("g", "t1", ann, bob, "Report", 24, 26);
        task("g", "t2", bob, ann, "Slides", 24, 26);
        RecyclerView list = open(0, R.id.myTasks_recycleView);
        View item = item(list, 0, R.id.taskItem_tvTitle, "Report");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob", ((TextView) item.findViewById(R.id.taskItem_tvFrom)).getText().toString());
        click(page, R.id.myTasks_fabAddTask);
        Intent create = shadowOf(page).getNextStartedActivity();
        assertEquals(CreateNewTaskActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("g", create.getStringExtra("groupID"));

        // Tapping the row body expands it and reveals the action buttons.
        tap(item, R.id.taskItem_constraintLayout);
        assertEquals(View.VISIBLE, item.findViewById(R.id.taskItem_llButtons).getVisibility());
        // Flagging stores the string "true", not a boolean, in both copies.
        tap(item, R.id.taskItem_ivFlag);
        assertEquals("true", read("Tasks/g/accepted/t1/flagged"));
        assertEquals("true", read("Tasks/" + ann + "/accepted/t1/flagged"));
        // The row is fetched again because the database change rebinds the list. Index 2 of
        // getCompoundDrawables is the right-hand drawable, where the flag mark is drawn.
        item = item(list, 0, R.id.taskItem_tvTitle, "Report");
        assertNotNull(((TextView) item.findViewById(R.id.taskItem_tvTitle)).getCompoundDrawables()[2]);
        tap(item, R.id.taskItem_ivFlag);
        assertEquals("false", read("Tasks/g/accepted/t1/flagged"));
        assertEquals("false", read("Tasks/" + ann + "/accepted/t1/flagged"));

        // Done moves t1 from accepted to finished in both copies and leaves Bob's t2 untouched.
        tap(item(list, 0, R.id.taskItem_tvTitle, "Report"), R.id.taskItem_ivDone);
        assertEquals(page.getString(R.string.task_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("finished", read("Tasks/g/finished/t1/status"));
        assertEquals("finished", read("Tasks/" + ann + "/finished/t1/status"));
        assertNull(read("Tasks/g/accepted/t1"));
        assertNull(read("Tasks/" + ann + "/accepted/t1"));
        assertEquals("Slides", read("Tasks/g/accepted/t2/title"));
        // The note goes to Bob as t1's creator, carrying the task id in typeID and Ann as sender.
        Map<?, ?> note = only("Notifications/" + bob);
        assertEquals("taskDone", note.get("type"));
        assertEquals("t1", note.get("typeID"));
        assertEquals(ann, note.get("fromID"));
        JSONObject push = push(1);
        assertEquals("tok-" + bob, push.getString("to"));
        assertEquals(page.getString(R.string.task_finished), push.getJSONObject("data").getString("title"));
        assertTrue(push.getJSONObject("data").getString("body").startsWith("Ann "));
    }

    // deleting a task someone else gave asks for a note that reaches the creator; my own task goes without one
    @Test
    public void deleteWithNoteToTheCreatorOnlyWhenGivenByAnother() throws Exception {
        task("g", "t1", ann, bob, "Report", 24, 26);
        // t3 is given by Ann to herself. The keys place Report (t1) at row 0 and Gym (t3) at row
        // 1.
        task("g", "t3", ann, ann, "Gym", 24, 26);
        RecyclerView list = open(0, R.id.myTasks_recycleView);
        // Deleting her own task shows only a ProgressDialog, not the note dialog, and writes no
        // notification.
        tap(item(list, 1, R.id.taskItem_tvTitle, "Gym"), R.id.taskItem_ivDelete);
        assertTrue(lastDialog() instanceof ProgressDialog);
        assertEquals(page.getString(R.string.task_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(read("Tasks/g/accepted/t3"));
        assertNull(read("Tasks/" + ann + "/accepted/t3"));
        assertNull(read("Notifications"));

        // After Gym is gone, Report is still row 0. Since Bob gave it, deleting it opens the
        // AlertDialog with a note field.
        tap(item(list, 0, R.id.taskItem_tvTitle, "Report"), R.id.taskItem_ivDelete);
        AlertDialog dialog = (AlertDialog) lastDialog();
        assertFalse(dialog instanceof ProgressDialog);
        ((EditText) dialog.findViewById(R.id.deleteDialog_etNote)).setText("I am ill");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With both tasks removed, the accepted nodes are empty and read back as null.
        assertNull(read("Tasks/g/accepted"));
        assertNull(read("Tasks/" + ann + "/accepted"));
        Map<?, ?> note = only("Notifications/" + bob);
        assertEquals("taskDeleted", note.get("type"));
        // The stored note begins with the task title and ends with the text typed into the dialog.
        assertTrue(note.get("note").toString().startsWith("Report") && note.get("note").toString().endsWith("I am ill"));
        JSONObject push = push(1);
        assertEquals("tok-" + bob, push.getString("to"));
        assertEquals(page.getString(R.string.task_deleted), push.getJSONObject("data").getString("title"));
        // After the token change, the 500 ms real-time sleep gives any push triggered by a
        // listener time to reach the server. push(1) then fails if a second message arrived.
        db("Tokens/" + bob + "/token").setValue("tok-new"); // a later token change resends nothing
        idle();
        Thread.sleep(500);
        push(1);
    }

    // the SLA rule (past -> high, running -> normal, not started -> low) written to both copies; flag mark
    @Test
    public void groupTasksSlaFromDatesWrittenToBothCopiesWithFlagMark() {
        // Tracing the SLA rule: a ran from 3 h to 1 h ago, so it is past and gets "high". b runs
        // from 1 h ago to 1 h ahead, so it is running and gets "normal". c starts in 1 h, so it is
        // not started and gets "low".
        task("g", "a", bob, ann, "Past", -3, -1);
        task("g", "b", ann, bob, "Running", -1, 1);
        task("g", "c", bob, bob, "Later", 1, 2);
        // c is seeded with a stale "high" in both copies so the assertions show the page
        // overwrites it. Only the group copy is flagged, which the group list shows as the end
        // drawable.
        db("Tasks/g/accepted/c/sla").setValue("high");
        db("Tasks/" + bob + "/accepted/c/sla").setValue("high");
        db("Tasks/g/accepted/c/flagged").setValue("true");
        RecyclerView list = open(R.id.tasksPage_navGroupTasks, R.id.groupTasks_recycleView);
        View past = item(list, 0, R.id.groupTaskItem_tvTitle, "Past");
        assertNull(((TextView) past.findViewById(R.id.groupTaskItem_tvTitle)).getCompoundDrawables()[2]);
        item(list, 1, R.id.groupTaskItem_tvTitle, "Running");
        View later = item(list, 2, R.id.groupTaskItem_tvTitle, "Later");
        assertNotNull(((TextView) later.findViewById(R.id.groupTaskItem_tvTitle)).getCompoundDrawables()[2]);
        assertEquals("high", read("Tasks/g/accepted/a/sla"));
        assertEquals("high", read("Tasks/" + bob + "/accepted/a/sla"));
        assertEquals("normal", read("Tasks/g/accepted/b/sla"));
        assertEquals("normal", read("Tasks/" + ann + "/accepted/b/sla"));
        assertEquals("low", read("Tasks/g/accepted/c/sla"));
        assertEquals("low", read("Tasks/" + bob + "/accepted/c/sla"));
    }

    // a creator with no user node keeps the stored name; a row rebound from a finished task loses the green mark
    @Test
    public void senderWithoutUserNodeAndRecycledFinishedRow() {
        // a is Bob's task with its group copy marked finished, which shows the green background.
        task("g", "a", bob, bob, "Done", -3, -1);
        db("Tasks/g/accepted/a/status").setValue("finished");
        // No Users node exists for "gone", so the row must fall back to the stored name "Bob" with
        // the from_name prefix.
        task("g", "b", ann, "gone", "Open", 1, 2);
        RecyclerView list = open(R.id.tasksPage_navGroupTasks, R.id.groupTasks_recycleView);
        View done = item(list, 0, R.id.groupTaskItem_tvTitle, "Done");
        assertEquals(View.VISIBLE, done.findViewById(R.id.groupTaskItem_clGreenBackground).getVisibility());
        item(list, 1, R.id.groupTaskItem_tvFrom, page.getString(R.string.from_name) + " Bob");
        // Rebinding Done's holder to position 1 imitates recycling. The green background must be
        // hidden again, or the finished mark would carry over to Open.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(done), 1);
        waitFor(() -> ((TextView) done.findViewById(R.id.groupTaskItem_tvTitle)).getText().toString().equals("Open"));
        assertEquals(View.GONE, done.findViewById(R.id.groupTaskItem_clGreenBackground).getVisibility());
        // My tasks shows the same stored creator name for Open.
        click(page, R.id.tasksPage_navMyTasks);
        item(page.findViewById(R.id.myTasks_recycleView), 0, R.id.taskItem_tvFrom, "Bob");
    }

    // empty message refused; send -> Chats/{g} and the group's index, push to the other member; bubbles; delete own
    @Test
    public void chatSendsPushesShowsBubblesAndDeletesOwnMessage() throws Exception {
        // Bob's message is seeded under key "-0". It shows as a receiver bubble with his name
        // while the sender layout stays gone.
        db("Chats/g/-0").setValue(new MessageItem(bob, "Hi Ann", "01/01/2030", "09:00"));
        RecyclerView list = open(R.id.tasksPage_navChat, R.id.groupChat_rvChat);
        View theirs = item(list, 0, R.id.messageItem_tvReceiverMessage, "Hi Ann");
        assertEquals("Bob", ((TextView) theirs.findViewById(R.id.messageItem_tvFromName)).getText().toString());
        assertEquals(View.GONE, theirs.findViewById(R.id.messageItem_relativeLayoutSender).getVisibility());

        // An empty field only raises a toast; Chats/g still holds just the seeded message.
        click(page, R.id.groupChat_ibSendMessage);
        assertEquals(page.getString(R.string.you_cant_send_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) read("Chats/g")).size());
        type(page, R.id.groupChat_etWriteMessage, "Hello team");
        click(page, R.id.groupChat_ibSendMessage);
        assertEquals("", ((EditText) page.findViewById(R.id.groupChat_etWriteMessage)).getText().toString());
        JSONObject push = push(1);
        assertEquals("tok-" + bob, push.getString("to"));
        assertEquals("chat", push.getJSONObject("data").getString("type"));
        // The push body is the sender's name, a colon, then the text.
        assertEquals("Ann:Hello team", push.getJSONObject("data").getString("body"));
        Map<?, ?> chats = (Map<?, ?>) read("Chats/g");
        assertEquals(2, chats.size());
        // The new key is generated by the app, so it is found as the one key that is not "-0". It
        // is also indexed under Groups/g/chats with its id.
        String id = (String) chats.keySet().stream().filter(k -> !k.equals("-0")).findFirst().get();
        assertEquals(ann, read("Chats/g/" + id + "/fromID"));
        assertEquals(id, read("Groups/g/chats/" + id + "/id"));

        View mine = item(list, 1, R.id.messageItem_tvSenderMessage, "Hello team");
        assertEquals(View.GONE, mine.findViewById(R.id.messageItem_relativeLayoutReceiver).getVisibility());
        // A long press on her own bubble asks for confirmation. The positive button deletes only
        // that message, leaving Bob's in place.
        mine.findViewById(R.id.messageItem_relativeLayoutSender).performLongClick();
        ((AlertDialog) lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("Chats/g/" + id));
        assertEquals("Hi Ann", read("Chats/g/-0/message"));
    }

    // a rebound row resets the picture and shows only its new message, also after the old sender renames
    @Test
    public void reboundChatRowShowsOnlyItsOwnMessage() {
        db("Chats/g/-0").setValue(new MessageItem(bob, "Hi Ann", "01/01/2030", "09:00"));
        db("Chats/g/-1").setValue(new MessageItem(ann, "Hello", "01/01/2030", "09:01"));
        RecyclerView list = open(R.id.tasksPage_navChat, R.id.groupChat_rvChat);
        View row = item(list, 0, R.id.messageItem_tvReceiverMessage, "Hi Ann");
        ImageView picture = row.findViewById(R.id.messageItem_civImage);
        // The picture is replaced with a plain drawable, then the same position is rebound. The
        // adapter must set user_profile again rather than keep what the view held.
        picture.setImageDrawable(new ColorDrawable(0));
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 0);
        idle();
        assertEquals(R.drawable.user_profile, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The row is now bound to Ann's "Hello". Renaming Bob afterwards must not write his data
        // into it, and it must show only the sender bubble.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(row), 1);
        idle();
        db("Users/" + bob + "/name").setValue("Bobby");
        idle();
        assertEquals("Hello", ((TextView) row.findViewById(R.id.messageItem_tvSenderMessage)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.messageItem_relativeLayoutReceiver).getVisibility());
    }

    // personal tasks list my accepted tasks from every group, no add button; flag reaches the group's copy
    @Test
    public void personalTasksAcrossGroupsWithoutAddButtonFlagBothCopies() {
        // A second group h holds both members. t1 and t2 are Ann's tasks in g and h, and t3 is
        // Bob's, so it must be left out.
        group("h", "Club", bob, ann);
        task("g", "t1", ann, bob, "Report", 24, 26);
        task("h", "t2", ann, bob, "Match", 24, 26);
        task("g", "t3", bob, ann, "Slides", 24, 26);
        // groupID is Ann's own id here, so the page reads her node, which collects accepted tasks
        // from every group.
        page = Robolectric.buildActivity(FilteredTasksActivity.class,
                new Intent().putExtra("groupID", ann).putExtra("tasksFilter", "all")).setup().get();
        RecyclerView list = page.findViewById(R.id.myTasks_recycleView);
        item(list, 0, R.id.taskItem_tvTitle, "Report");
        View match = item(list, 1, R.id.taskItem_tvTitle, "Match");
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(page.findViewById(R.id.myTasks_fabAddTask).isShown());
        assertEquals(View.GONE, page.findViewById(R.id.myTasks_tvNewTask).getVisibility());
        // Flagging Match updates Ann's copy and group h's copy, but not g's t1.
        tap(match, R.id.taskItem_ivFlag);
        assertEquals("true", read("Tasks/" + ann + "/accepted/t2/flagged"));
        assertEquals("true", read("Tasks/h/accepted/t2/flagged"));
        assertEquals("false", read("Tasks/g/accepted/t1/flagged"));
    }

    // the "no tasks" notes hide when the tasks arrive after the pages' first look
    @Test
    public void notesHideWhenTasksArriveLate() {
        // Both pages are opened while no tasks exist, so their empty notes start visible. mine
        // keeps the first activity because open() replaces page.
        open(0, R.id.myTasks_recycleView);
        Activity mine = page;
        open(R.id.tasksPage_navGroupTasks, R.id.groupTasks_recycleView);
        idle();
        // The task is written after both pages have loaded. Each list must show it and hide its
        // empty note.
        task("g", "t1", ann, bob, "Report", 24, 26);
        item(mine.findViewById(R.id.myTasks_recycleView), 0, R.id.taskItem_tvTitle, "Report");
        item(page.findViewById(R.id.groupTasks_recycleView), 0, R.id.groupTaskItem_tvTitle, "Report");
        assertEquals(View.GONE, mine.findViewById(R.id.myTasks_tvNewTask).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.groupTasks_tvNoTasks).getVisibility());
    }

    // a sent message pushes once, not again on later member or token changes; a lone member can send again
    @Test
    public void chatPushesOnceAndALoneMemberSendsAgain() throws Exception {
        open(R.id.tasksPage_navChat, R.id.groupChat_rvChat);
        type(page, R.id.groupChat_etWriteMessage, "Hello team");
        click(page, R.id.groupChat_ibSendMessage);
        push(1);
        // Neither a token change nor a new member "cy" may resend the earlier message; the count
        // stays at exactly 1 after idle().
        db("Tokens/" + bob + "/token").setValue("tok-new");
        db("Groups/g/members/cy/status").setValue("member");
        idle();
        assertEquals(1, LocalServer.MESSAGES.size());

        // "solo" has Ann as its only member, so there is no one to push to. Both sends must still
        // be stored.
        group("solo", "Solo", ann);
        page = Robolectric.buildActivity(TasksPageActivity.class,
                new Intent().putExtra("groupID", "solo").putExtra("groupName", "Solo")).setup().get();
        click(page, R.id.tasksPage_navChat);
        for (String message : new String[]{"one", "two"}) {
            type(page, R.id.groupChat_etWriteMessage, message);
            click(page, R.id.groupChat_ibSendMessage);
        }
        assertEquals(2, ((Map<?, ?>) read("Chats/solo")).size());
    }
}
