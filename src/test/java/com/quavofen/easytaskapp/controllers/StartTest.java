/*
 * Robolectric tests for the app's start: IntroActivity shows its pager once and then hands over to
 * MainActivity. MainActivity sends a signed-out user to LoginActivity. For a signed-in user it
 * stores the push token, the uid in preferences and a personal group, then opens the groups page.
 */
package com.quavofen.easytaskapp.controllers;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher's intro once, then MainActivity to login or to the groups page. */
public class StartTest extends AppTest {

    @Test
    public void introIsShownOnceThenMainSendsSignedOutUserToLogin() {
        // The first Next moves the pager to page 1. The second Next starts MainActivity and
        // finishes the intro.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_viewPager);
        click(intro, R.id.intro_btnNext);
        assertEquals(1, pager.getCurrentItem());
        click(intro, R.id.intro_btnNext);
        Intent main = nextStarted(intro);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // next start goes straight on
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A second intro built in the same test starts MainActivity at once, so the "intro shown"
        // state lasts beyond a single activity.
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity mainActivity = controller.get();
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted(mainActivity).getComponent().getClassName());

        // once closed, it no longer acts on a later sign-in
        controller.pause().stop().destroy();
        // Creating a Firebase user also signs that user in. The destroyed MainActivity must start
        // nothing in response.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        assertNull(nextStarted(mainActivity));
    }

    @Test
    public void signedInUserGetsTokenAndPersonalGroupThenGroupsPage() {
        // The wait ensures the sign-in has finished before MainActivity is built.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        waitFor(() -> FirebaseAuth.getInstance().getUid() != null);
        String uid = FirebaseAuth.getInstance().getUid();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes itself once its start-up writes are done, and only then are the
        // stored values checked.
        waitFor(() -> main.isFinishing());
        assertEquals(GroupsPageActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ((Map<?, ?>) read("Tokens/" + uid)).get("token"));
        // The uid is saved under "Current_USERID" in the "SP_USER" preferences.
        SharedPreferences sp = main.getSharedPreferences("SP_USER", 0);
        assertEquals(uid, sp.getString("Current_USERID", null));
        // The personal group uses the uid as its id, gets the personal_group name, and lists the
        // user as "manager".
        assertEquals(main.getString(R.string.personal_group), read("Groups/" + uid + "/name"));
        assertEquals("manager", read("Groups/" + uid + "/members/" + uid + "/status"));
        assertNotNull(read("Groups/" + uid + "/members"));
    }
}
