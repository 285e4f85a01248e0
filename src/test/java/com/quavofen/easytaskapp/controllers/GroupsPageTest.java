/*
 * Tests the groups list and the group-details screen for Ann, who belongs to group g, named Team,
 * from the before-method on. Each test seeds tasks, members, invitations and notifications
 * straight into the database and opens GroupsPageActivity or GroupDetailsActivity with
 * Robolectric. It then drives rows, long-press dialogs and menu items and checks the intents
 * started, the toasts and what was deleted or changed. Rows are looked up by the text they show,
 * so the checks don't depend on list order except where a test rebinds a row on purpose. One test
 * resets a static counter of NotificationsAsyncTask by reflection before opening the page, since a
 * static value outlives any single page.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.quavofen.easytaskapp.models.TaskEvent;
import com.quavofen.easytaskapp.models.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The groups page and the group details. */
public class GroupsPageTest extends AppTest {
    private String ann;
    /**
     * Set by openPage and read by item, so openPage must run before any row lookup.
     */
    private GroupsPageActivity page;

    @Before
    public void team() {
        ann = signUp("Ann", "ann@example.com");
        group("g", "Team", ann);
    }

    /**
     * Stores an accepted task under the group; to fills two of the fields, sla sets the SLA level
     * that the counts group by, and the other values are fixed filler.
     */
    private static void task(String group, String key, String to, String sla) {
        db("Tasks/" + group + "/accepted/" + key).setValue(new TaskEvent(to, "x", to, "x", "01/01/2030", "01/01/2030",
                "10:00", "11:00", "t", "d", sla, "false", group, "started"));
    }

    private View item(String name) {
        return rowWithText(page, R.id.groupsPage_rvGroups, R.id.groupItem_tvGroupCardTitle, name);
    }

    private static View member(Activity details, String name) {
        return rowWithText(details, R.id.groupDetails_rvMembers, R.id.memberShowItem_tvMemberName, name);
    }

    /**
     * Taps a member, picks the second dialog item, then confirms with the positive button; idle
     * after each step lets the next dialog appear.
     */
    private static void remove(Activity details, String name) {
        member(details, name).performClick();
        shadowOf((AlertDialog) lastDialog()).clickOnItem(1);
        idle();
        ((AlertDialog) lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * homePage "groupsPage" matches the extra the groups page itself sends when it opens the
     * details.
     */
    private static GroupDetailsActivity details(String group, String name) {
        return Robolectric.buildActivity(GroupDetailsActivity.class, new Intent().putExtra("groupID", group)
                .putExtra("groupName", name).putExtra("homePage", "groupsPage")).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Each call builds a new activity and drains its startup intents, so the second call in the
     * menu test counts as a later visit.
     */
    private void openPage() {
        page = Robolectric.buildActivity(GroupsPageActivity.class).setup().get();
        while (nextStarted(page) != null) ;
    }

    // the user's groups with the counts of the user's accepted tasks by SLA; tap -> the group's tasks page
    @Test
    public void groupsShowNameAndSlaCountsAndOpenTheTasksPage() {
        // Ann gets one high, one normal and two low tasks in Team; t5 goes to someone else and
        // must not be counted.
        task("g", "t1", ann, "high");
        task("g", "t2", ann, "normal");
        task("g", "t3", ann, "low");
        task("g", "t4", ann, "low");
        task("g", "t5", "someoneElse", "high");
        openPage();
        item(page.getString(R.string.personal_group));
        View team = item("Team");
        // The plain count reads 2, matching Ann's two low tasks, and high reads 1, so t5's high
        // task was left out.
        waitFor(() -> text(team, R.id.groupItem_tvTaskCount).equals("2"));
        assertEquals("1", text(team, R.id.groupItem_tvTaskCountSlaHigh));
        assertEquals("1", text(team, R.id.groupItem_tvTaskCountNormal));
        team.performClick();
        Intent tasks = nextStarted(page);
        assertEquals(TasksPageActivity.class.getName(), tasks.getComponent().getClassName());
        assertEquals("g", tasks.getStringExtra("groupID"));
        assertTrue(page.isFinishing());
    }

    // a row rebound to another group shows that group's counts, not later changes of the group it showed before
    @Test
    public void reboundRowShowsOnlyItsNewGroupsCounts() {
        openPage();
        item(page.getString(R.string.personal_group));
        View row = item("Team");
        RecyclerView list = page.findViewById(R.id.groupsPage_rvGroups);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row);
        // With two rows, personal and Team, 1 minus the position swaps 0 and 1, so Team's row is
        // rebound to the personal group.
        list.getAdapter().bindViewHolder(holder, 1 - holder.getAdapterPosition());
        waitFor(() -> text(row, R.id.groupItem_tvGroupCardTitle).equals(page.getString(R.string.personal_group)));
        // A new task in Team after the swap must not reach the row that used to show Team.
        task("g", "t1", ann, "low");
        idle();
        // The row still reads 0, the personal group's count, rather than Team's new 1.
        assertEquals("0", text(row, R.id.groupItem_tvTaskCount));
    }

    // tapping the personal group -> a toast while the user has no tasks, else the personal tasks
    @Test
    public void personalGroupShowsToastWithoutTasksElsePersonalTasks() {
        openPage();
        View personal = item(page.getString(R.string.personal_group));
        // Ann has no personal tasks yet, so the tap shows the two-part hint toast and opens
        // nothing.
        personal.performClick();
        idle();
        assertEquals(page.getString(R.string.dont_have_tasks) + " " + page.getString(R.string.tap_the_plus), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(page));
        // The personal group's key is Ann's own id, as the filtered intent's groupID confirms.
        task(ann, "t1", ann, "low");
        personal.performClick();
        idle();
        // With a task present, the tap opens the filtered tasks list with the "all" filter.
        Intent filtered = nextStarted(page);
        assertEquals(FilteredTasksActivity.class.getName(), filtered.getComponent().getClassName());
        assertEquals(ann, filtered.getStringExtra("groupID"));
        assertEquals("all", filtered.getStringExtra("tasksFilter"));
    }

    // long press is for managers only and not on the personal group; edit -> group details
    @Test
    public void longPressOnlyForManagersOutsideThePersonalGroup() {
        // Ann joins Club under another user, so she is a member of it but not its manager.
        group("h", "Club", "boss", ann);
        openPage();
        // The latest dialog is kept so the test can show that the refused long presses open none.
        Dialog before = lastDialog();
        item(page.getString(R.string.personal_group)).performLongClick();
        idle();
        assertEquals(page.getString(R.string.cant_update_this_group), ShadowToast.getTextOfLatestToast());
        item("Club").performLongClick();
        idle();
        assertEquals(page.getString(R.string.only_manager_can_edit_this_group), ShadowToast.getTextOfLatestToast());
        assertEquals(before, lastDialog());
        item("Team").performLongClick();
        idle();
        // The first item of the long-press dialog is edit, which opens group details with the
        // group's id and name.
        shadowOf((AlertDialog) lastDialog()).clickOnItem(0);
        idle();
        Intent details = nextStarted(page);
        assertEquals(GroupDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("g", details.getStringExtra("groupID"));
        assertEquals("Team", details.getStringExtra("groupName"));
        assertEquals("groupsPage", details.getStringExtra("homePage"));
    }

    // delete clears the invitations with their notifications, the members' links, the chat and the group
    @Test
    public void deletingAGroupClearsInvitationsLinksChatAndGroup() {
        // Rewrites Team with Bob as a second member, so his groups link must be removed too.
        group("g", "Team", ann, "bob");
        // Carl is an invited user whose invitation points to notification n1; n2 is an unrelated
        // task notification.
        db("Groups/g/invitedMembers/carl/status").setValue("sent");
        db("Groups/g/invitedMembers/carl/notificationID").setValue("n1");
        db("Users/carl/invitedGroups/g/id").setValue("g");
        db("Notifications/carl/n1/type").setValue("group");
        db("Notifications/carl/n2/type").setValue("task");
        db("Chats/g/m1/message").setValue("hi");
        openPage();
        item("Team").performLongClick();
        idle();
        shadowOf((AlertDialog) lastDialog()).clickOnItem(1);
        idle();
        ((AlertDialog) lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs asynchronously, so the test waits for the group node to vanish before it
        // checks the other paths.
        waitFor(() -> read("Groups/g") == null);
        assertNull(read("Users/carl/invitedGroups"));
        assertNull(read("Notifications/carl/n1"));
        // Only the group's invitation notification is deleted; Carl's task notification stays.
        assertEquals("task", read("Notifications/carl/n2/type"));
        assertNull(read("Users/" + ann + "/groups/g"));
        assertNull(read("Users/bob/groups"));
        assertNull(read("Chats/g"));
    }

    // the menu's notifications icon (red with unread, gold without) and pages; the create-group hint on the first visit only
    @Test
    public void menuIconFollowsUnreadNotificationsOpensPagesAndHintShowsOnce() throws Exception {
        // notificationsCount is a static field of NotificationsAsyncTask and so outlives a single
        // page; the test sets it to a fixed value before the page opens.
        Field count = NotificationsAsyncTask.class.getDeclaredField("notificationsCount");
        count.setAccessible(true);
        count.set(null, -1L);
        db("Notifications/" + ann + "/n1/status").setValue("unread");
        openPage();
        idle();
        // The create-group hint shows once on this first visit.
        assertEquals(1, hints());
        MenuItem bell = ((ActionMenuItemView) page.findViewById(R.id.groupsPage_menuNotifications)).getItemData();
        // With one unread notification the bell switches to the red icon, and marking it read
        // turns it back to gold.
        waitFor(() -> shadowOf(bell.getIcon()).getCreatedFromResId() == R.drawable.ic_notifications_active_red);
        db("Notifications/" + ann + "/n1/status").setValue("read");
        waitFor(() -> shadowOf(bell.getIcon()).getCreatedFromResId() == R.drawable.ic_notifications_gold);
        // Each menu item reports itself handled and starts its page; the profile page is told it
        // was opened from the groups page.
        assertTrue(shadowOf(page).clickMenuItem(R.id.groupsPage_menuCreateGroup));
        assertEquals(CreateNewGroup.class.getName(), nextStarted(page).getComponent().getClassName());
        assertTrue(shadowOf(page).clickMenuItem(R.id.groupsPage_menuNotifications));
        assertEquals(NotificationsActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        assertTrue(shadowOf(page).clickMenuItem(R.id.groupsPage_menuProfileSettings));
        Intent profile = nextStarted(page);
        assertEquals(ProfileSettingsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("groupsPage", profile.getStringExtra("homePage"));
        // A second visit must show no hint.
        openPage();
        idle();
        assertEquals(0, hints());
    }

    /**
     * Counts views that show the hint text in every window the shadow window manager holds, so a
     * hint outside the activity's own view tree is counted too.
     */
    private int hints() {
        ArrayList<View> found = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(page.getWindowManager())).getViews())
            root.findViewsWithText(found, page.getString(R.string.page_create_group_hint), View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    // members with the manager label; a manager sets a member as manager and removes members, never a manager
    @Test
    public void managerSetsMemberAsManagerAndRemovesMembersButNeverAManager() {
        // Bob and Carl get user records keyed by their lowercase names, which are the ids that
        // group adds as members.
        for (String name : new String[]{"Bob", "Carl"})
            db("Users/" + name.toLowerCase()).setValue(new User(name.toLowerCase(), name, ".", null, "false"));
        group("g", "Team", ann, "bob", "carl");
        GroupDetailsActivity details = details("g", "Team");
        String manager = details.getString(R.string.group_manager);
        // Ann, the group's manager, shows the manager label, while Bob shows an empty status.
        assertEquals(manager, text(member(details, "Ann"), R.id.memberShowItem_status));
        assertEquals("", text(member(details, "Bob"), R.id.memberShowItem_status));
        assertEquals(View.VISIBLE, details.findViewById(R.id.groupDetails_fabAddMembers).getVisibility());

        member(details, "Bob").performClick();
        // The first dialog item promotes Bob; the label, the stored status and the toast all
        // follow.
        shadowOf((AlertDialog) lastDialog()).clickOnItem(0);
        waitFor(() -> manager.equals(text(member(details, "Bob"), R.id.memberShowItem_status)));
        assertEquals("manager", read("Groups/g/members/bob/status"));
        assertEquals(details.getString(R.string.status_changed), ShadowToast.getTextOfLatestToast());

        // Bob is now a manager, so removing him changes nothing: his status and his group link
        // stay.
        remove(details, "Bob");
        assertEquals("manager", read("Groups/g/members/bob/status"));
        assertEquals("g", read("Users/bob/groups/g/id"));
        // Carl is an ordinary member, so removing him deletes his membership and his link, and the
        // toast names him.
        remove(details, "Carl");
        assertNull(read("Groups/g/members/carl"));
        assertNull(read("Users/carl/groups"));
        assertEquals("Carl " + details.getString(R.string.removed_from_the_group), ShadowToast.getTextOfLatestToast());
    }

    // a member who is not a manager gets no actions
    @Test
    public void memberWhoIsNotManagerGetsNoActions() {
        db("Users/boss").setValue(new User("boss", "Boss", ".", null, "false"));
        // Boss is Club's manager, and Ann views the details as a plain member.
        group("h", "Club", "boss", ann);
        GroupDetailsActivity details = details("h", "Club");
        Dialog before = lastDialog();
        member(details, "Boss").performClick();
        idle();
        // Tapping a member opened no dialog, and the add-members button is hidden.
        assertEquals(before, lastDialog());
        assertEquals(View.GONE, details.findViewById(R.id.groupDetails_fabAddMembers).getVisibility());
    }
}
