/*
 * Tests group creation and member invitation through CreateNewGroup and AddMembersActivity,
 * driving each screen with Robolectric and checking both the intents it starts and the database
 * paths it writes. A before-method registers three users and ends with Ann, the user the pages act
 * as, since groups she creates list her as manager. The page helpers discard intents queued during
 * setup, so each test sees only what its own taps start. The creation tests cover name validation,
 * the add-members dialog, the share chooser and image cropping. The members tests cover inviting a
 * verified user, the push message LocalServer records, removing the invite and the name-prefix
 * search.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import stubserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a group and adding members. */
public class CreateGroupTest extends AppTest {
    /**
     * Database ids returned by signUp: ann is the acting user and bob is the one invited.
     */
    private String ann, bob;

    @Before
    public void users() {
        bob = signUp("Bob", "bob@example.com");
        // Carl's id isn't kept; he is a second user whom the member list leaves out and the search
        // finds.
        signUp("Carl", "carl@example.com");
        ann = signUp("Ann", "ann@example.com");
    }

    /**
     * Opens CreateNewGroup, discards every intent queued while it starts, then types the given
     * name; an empty name is typed as is so the refusal can be tested.
     */
    private static CreateNewGroup create(String name) {
        CreateNewGroup page = Robolectric.buildActivity(CreateNewGroup.class).setup().get();
        while (nextStarted(page) != null) ;
        type(page, R.id.createGroup_etGroupName, name);
        return page;
    }

    /**
     * Taps add-members, then the given button in the dialog that tap opens; idle lets the
     * resulting group write and intent happen before the caller inspects them.
     */
    private static void addMembersOption(CreateNewGroup page, int button) {
        click(page, R.id.createGroup_btnAddMembers);
        lastDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * Compares by class name because the intent names its target component, not a class object; an
     * intent with no component would throw here.
     */
    private static void assertStarted(Class<?> page, Intent intent) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
    }

    /**
     * Sets up group g named Team with Ann, gives Bob a push token and a verified flag, then opens
     * the add-members page for g and drains its startup intents.
     */
    private AddMembersActivity addMembers() {
        group("g", "Team", ann);
        // The invitation push is addressed with this token; the invite test checks that its "to"
        // field equals this value.
        db("Tokens/" + bob + "/token").setValue("tok-" + bob);
        // Only Bob is marked verified and Carl never is, which is why the member list holds a
        // single row.
        db("Users/" + bob + "/isVerify").setValue("true");
        AddMembersActivity page = Robolectric.buildActivity(AddMembersActivity.class,
                new Intent().putExtra("groupID", "g").putExtra("groupName", "Team")).setup().get();
        while (nextStarted(page) != null) ;
        return page;
    }

    private static RecyclerView list(Activity page) {
        return page.findViewById(R.id.addMembers_rvContainerMembers);
    }

    /**
     * Finds the row in the add-members list whose member-name text equals the given name.
     */
    private static View row(Activity page, String name) {
        return rowWithText(page, R.id.addMembers_rvContainerMembers, R.id.memberItem_tvMemberName, name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // an empty name is refused; create -> the group with the user as manager, then its tasks page
    @Test
    public void emptyNameIsRefusedThenCreateOpensTheTasksPage() {
        CreateNewGroup page = create("");
        click(page, R.id.createGroup_btnCreateGroup);
        assertEquals(page.getString(R.string.write_group_name_first),
                ((EditText) page.findViewById(R.id.createGroup_etGroupName)).getError().toString());
        // The user's groups still hold only their one earlier entry, so the refused tap wrote no
        // group.
        assertEquals(1, ((Map<?, ?>) read("Users/" + ann + "/groups")).size());
        assertNull(nextStarted(page));

        type(page, R.id.createGroup_etGroupName, "Team");
        click(page, R.id.createGroup_btnCreateGroup);
        // The first intent after a valid name must be the tasks page, carrying the new group's
        // generated id.
        Intent tasks = nextStarted(page);
        assertStarted(TasksPageActivity.class, tasks);
        // The page generates the group key, so it is taken from the intent and every later path is
        // built from it.
        String g = tasks.getStringExtra("groupID");
        assertEquals("Team", read("Groups/" + g + "/name"));
        assertEquals("manager", read("Groups/" + g + "/members/" + ann + "/status"));
        assertEquals(g, read("Users/" + ann + "/groups/" + g + "/id"));
        assertEquals(page.getString(R.string.group_created_successfully), ShadowToast.getTextOfLatestToast());
        // The creation page finishes itself after opening the tasks page, so going back doesn't
        // return to it.
        assertTrue(page.isFinishing());
    }

    // create + search friends -> add members; create + invite link -> share chooser, then the tasks page
    @Test
    public void addMembersOptionsOpenSearchOrShareThenTasksPage() {
        CreateNewGroup page = create("Team");
        // Choosing search friends creates the group before leaving: the intent's groupID already
        // resolves to a stored name.
        addMembersOption(page, R.id.createGroup_btnSearchFriends);
        Intent add = nextStarted(page);
        assertStarted(AddMembersActivity.class, add);
        assertEquals("Team", add.getStringExtra("groupName"));
        assertEquals("Team", read("Groups/" + add.getStringExtra("groupID") + "/name"));

        // A second page with another name tests the invite-link path apart from the first group.
        CreateNewGroup other = create("Club");
        addMembersOption(other, R.id.createGroup_btnSendLinkInvitation);
        Intent chooser = nextStarted(other);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text must hold the
        // app's store listing link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=com.quavofen.easytaskapp"));
        // Nothing opens while the chooser is up; the tasks page waits for the chooser's result.
        assertNull(nextStarted(other));
        // Passing RESULT_OK back for the chooser is what lets the page move on to the tasks page.
        shadowOf(other).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent tasks = nextStarted(other);
        assertStarted(TasksPageActivity.class, tasks);
        assertEquals("Club", read("Groups/" + tasks.getStringExtra("groupID") + "/name"));
        assertTrue(other.isFinishing());
    }

    // verified users only; add -> invitation, "group" notification and push; remove -> both gone; back or done -> tasks page
    @Test
    public void addInvitesAVerifiedUserWithNotificationAndPushRemoveUndoesIt() throws Exception {
        AddMembersActivity page = addMembers();
        View bobRow = row(page, "Bob");
        // One row, because Carl is never marked verified here and so only Bob is offered.
        assertEquals(1, list(page).getAdapter().getItemCount());
        bobRow.findViewById(R.id.memberItem_civAddMember).performClick();
        // The invite is written asynchronously, so the test polls until Bob's invited entry reads
        // sent before it checks the rest.
        waitFor(() -> "sent".equals(read("Groups/g/invitedMembers/" + bob + "/status")));
        // The invited entry stores the id of the notification it created, and that id is the key
        // checked under Bob's notifications.
        String n = (String) read("Groups/g/invitedMembers/" + bob + "/notificationID");
        assertEquals("g", read("Users/" + bob + "/invitedGroups/g/id"));
        Map<?, ?> note = (Map<?, ?>) read("Notifications/" + bob + "/" + n);
        assertEquals(ann, note.get("fromID"));
        assertEquals(bob, note.get("toID"));
        assertEquals("group", note.get("type"));
        assertEquals("g", note.get("typeID"));
        assertEquals("unread", note.get("status"));
        // Exactly one push reaches LocalServer; its JSON carries the target token and a data block
        // with the group id, title and body.
        waitFor(() -> LocalServer.MESSAGES.size() == 1);
        JSONObject push = new JSONObject(LocalServer.MESSAGES.get(0));
        assertEquals("tok-" + bob, push.getString("to"));
        assertEquals("g", push.getJSONObject("data").getString("groupID"));
        assertEquals(page.getString(R.string.group_invitation), push.getJSONObject("data").getString("title"));
        // The body joins the inviter's name, Ann, with the group's name, Team.
        assertEquals("Ann invited you to the group Team", push.getJSONObject("data").getString("body"));
        // Bob's row is found again on every poll, so the check reads whichever view currently
        // shows him.
        waitFor(() -> text(row(page, "Bob"), R.id.memberItem_status).equals(page.getString(R.string.sent)));

        row(page, "Bob").findViewById(R.id.memberItem_civRemoveMember).performClick();
        // Removing Bob empties the invited-members node entirely, and his invitedGroups link and
        // his notification go with it.
        waitFor(() -> read("Groups/g/invitedMembers") == null);
        assertNull(read("Users/" + bob + "/invitedGroups"));
        assertNull(read("Notifications/" + bob));

        // The toolbar's home button and the done button both lead to the tasks page; only the done
        // path is checked for the group id and finishing.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertStarted(TasksPageActivity.class, nextStarted(page));
        page.findViewById(R.id.addMembers_fabDone).performClick();
        Intent tasks = nextStarted(page);
        assertStarted(TasksPageActivity.class, tasks);
        assertEquals("g", tasks.getStringExtra("groupID"));
        assertTrue(page.isFinishing());
    }

    // the search lists the users whose name starts with the typed text
    @Test
    public void searchListsUsersByNamePrefix() {
        AddMembersActivity page = addMembers();
        // Finding Bob first confirms that the unfiltered list has loaded before the query narrows
        // it.
        row(page, "Bob");
        // The search view sits in the action bar's menu; setting "Ca" without submitting is enough
        // to filter the list.
        Toolbar bar = page.findViewById(androidx.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Ca", false);
        row(page, "Carl");
        // Only Carl's name starts with "Ca", so Bob drops out and one row remains.
        assertEquals(1, list(page).getAdapter().getItemCount());
    }

    // each group keeps its own image; tapping create twice makes one group
    @Test
    public void eachGroupKeepsItsImageAndADoubleTapMakesOneGroup() throws Exception {
        // Holds the stored image path of each of the two groups, read back after each one is
        // created.
        String[] images = new String[2];
        for (int i = 0; i < 2; i++) {
            CreateNewGroup page = create("Team" + i);
            File png = new File(page.getCacheDir(), "picked.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // Writes a blank 300 by 300 PNG into the cache dir, to be picked as the group
                // image.
                Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The set-image button starts a picker; answering it with the PNG's file Uri makes the
            // page start a crop request.
            click(page, R.id.createGroup_fabSetImage);
            shadowOf(page).receiveResult(nextStarted(page), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
            Intent cropRequest = nextStarted(page);
            // Running CropImageActivity on that exact request produces a real crop result, which
            // is handed back to the page as if the crop screen had returned.
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
            shadowOf(page).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
            // Lets the page process the cropped image before the group is created.
            idle();
            // A direct performClick followed by the click helper sends two create taps in quick
            // succession, and only one group may result.
            page.findViewById(R.id.createGroup_btnCreateGroup).performClick();
            click(page, R.id.createGroup_btnCreateGroup);
            // The group's stored image path is read through the id in the tasks-page intent.
            images[i] = (String) read("Groups/" + nextStarted(page).getStringExtra("groupID") + "/image");
        }
        // Three groups: the one the user already had plus one per loop pass, so neither double tap
        // made a duplicate.
        assertEquals(3, ((Map<?, ?>) read("Users/" + ann + "/groups")).size());
        assertNotNull(images[0]);
        // A non-null first image and a different second one show that each group stored its own
        // image rather than the first one's.
        assertNotEquals(images[0], images[1]);
    }
}
