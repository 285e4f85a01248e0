/*
 * Base class for Robolectric app tests. Before the class, it starts a LocalServer and points
 * IO.serverUrl at it through the easytask.server property, so Retrofit and readURL calls reach it.
 * Before each test, it clears the cached FirebaseDatabase and FirebaseAuth singletons and the
 * server's MESSAGES. Helpers run the main looper and its clock, read database values, drive views,
 * sign a user up through the real login screens, write groups and register a calendar app.
 */
package com.quavofen.easytaskapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quavofen.easytaskapp.controllers.LoginActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app as its launcher does, against the stand-ins and the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start(0);
        // Must be set before app code builds a Retrofit, since Client caches by the rewritten URL.
        // IO.serverUrl reads the property on every call.
        System.setProperty("easytask.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServices() throws Exception {
        // Sets each class's private static field named instance to null by reflection, so
        // getInstance makes a new object for this test.
        for (Class<?> service : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class}) {
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Emptied so each test starts without entries left by earlier tests.
        LocalServer.MESSAGES.clear();
        // Registers Picasso's content provider, which Picasso.get() uses to find a context.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper, clock included, until the condition holds (background work may still be on its way). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10000 ms of wall time. Each pass advances the looper clock by 300 ms,
        // then sleeps 20 ms so background threads can deliver.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        // Advances the main looper's clock by 3 s, running delayed posts due in that span, such as
        // the 500 ms tooltip delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** The value at the path, read through the database's own listener. */
    protected static Object read(String path) {
        // Slot 0 holds the value and slot 1 records whether onDataChange ran, because a null value
        // cannot mark arrival by itself.
        Object[] value = {null, false};
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // If onCancelled fires instead, slot 1 stays false and the wait times out.
        waitFor(() -> (boolean) value[1]);
        return value[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles afterward so work the click posts to the main looper has run.
        idle();
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs up through the app's sign-up page; the new user is left signed in, the screens it started forgotten. Returns the uid. */
    protected static String signUp(String name, String email) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.loginActivity_tvSignUp);
        type(login, R.id.signUp_etUserName, name);
        type(login, R.id.signUp_etEmail, email);
        type(login, R.id.signUp_etPassword, "secret1");
        // The uid from before sign-up lets the wait tell a new account from one already signed in.
        String before = FirebaseAuth.getInstance().getUid();
        click(login, R.id.signUp_btnSignUp);
        // Waits for a new uid and a non-null Groups/{uid}/members value, so sign-up's database
        // writes have landed before the test goes on.
        waitFor(() -> FirebaseAuth.getInstance().getUid() != null && !FirebaseAuth.getInstance().getUid().equals(before)
                && read("Groups/" + FirebaseAuth.getInstance().getUid() + "/members") != null);
        // Clears intents started on the application, so later nextStarted checks see only the
        // test's own screens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return FirebaseAuth.getInstance().getUid();
    }

    /** Writes group {id} named name: the first uid its manager, the others members, each with a token "tok-{uid}". */
    protected static void group(String id, String name, String... uids) {
        db("Groups/" + id + "/name").setValue(name);
        for (String uid : uids) {
            // uids[0] is the manager. For group("g1", "Team", "a", "b"), a is the manager and b a
            // member, and each gets Users/{uid}/groups/g1/id and token tok-a or tok-b.
            db("Groups/" + id + "/members/" + uid + "/status").setValue(uid.equals(uids[0]) ? "manager" : "member");
            db("Users/" + uid + "/groups/" + id + "/id").setValue(id);
            db("Tokens/" + uid + "/token").setValue("tok-" + uid);
        }
        idle();
    }

    /** Installs a calendar app: the app offers the calendar only when one can take the event. */
    protected static void installCalendar() {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "calendar";
        app.activityInfo.name = "calendar.Edit";
        // Registered only for ACTION_INSERT on the events URI, so other calendar intents still
        // resolve to nothing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI), app);
    }

    /** Waits until the list listId shows a row whose view textId reads text; returns that row. */
    protected static View rowWithText(Activity activity, int listId, int textId, String text) {
        RecyclerView list = activity.findViewById(listId);
        View[] found = {null};
        waitFor(() -> {
            // Rescans the laid-out children on each pass, and the last matching row wins.
            for (int i = 0; i < list.getChildCount(); i++)
                if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }
}
