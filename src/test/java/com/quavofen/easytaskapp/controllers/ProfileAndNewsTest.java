/*
 * Robolectric tests for ProfileSettingsActivity and for the sport news ticker on
 * GroupsPageActivity, each starting from a freshly signed-up user "Ann". NATIVE graphics mode
 * makes bitmaps real, so the image test can encode a PNG and decode the stored result. The image
 * test drives pick, crop and upload by feeding each started intent's result back into the page.
 * The news tests depend on the server address in the "easytask.server" system property.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile settings, and the sport news ticker on the groups page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAndNewsTest extends AppTest {
    private String uid;

    @Before
    public void signUpUser() {
        uid = signUp("Ann", "ann@example.com");
    }

    /**
     * idle() runs after setup so the stored name and about text have reached the fields before a
     * test reads them.
     */
    private ProfileSettingsActivity openProfile(Intent intent) {
        ProfileSettingsActivity profile = Robolectric.buildActivity(ProfileSettingsActivity.class, intent).setup().get();
        idle();
        return profile;
    }

    // name and about shown; empty name error; update (pressed twice) saved, then back to the page it came from.
    @Test
    public void updateNeedsNameThenSavesAndGoesBack() {
        ProfileSettingsActivity profile = openProfile(new Intent().putExtra("homePage", "groupsPage"));
        EditText name = profile.findViewById(R.id.profileSettings_etUserName);
        assertEquals("Ann", name.getText().toString());
        // A newly signed-up user's about field shows ".".
        assertEquals(".", ((EditText) profile.findViewById(R.id.profileSettings_etAbout)).getText().toString());

        // An empty name sets the field error and starts no page.
        type(profile, R.id.profileSettings_etUserName, "");
        click(profile, R.id.profileSettings_btnUpdate);
        assertEquals(profile.getString(R.string.please_write_your_user_name_first), name.getError());
        assertNull(nextStarted(profile));

        type(profile, R.id.profileSettings_etUserName, "Ann Lee");
        type(profile, R.id.profileSettings_etAbout, "Runner");
        // The update button is pressed twice in a row. The checks that follow show the values
        // saved, the success toast, and the groups page started with the profile finishing.
        profile.findViewById(R.id.profileSettings_btnUpdate).performClick();
        click(profile, R.id.profileSettings_btnUpdate);
        assertEquals("Ann Lee", read("Users/" + uid + "/name"));
        assertEquals("Runner", read("Users/" + uid + "/about"));
        assertEquals(profile.getString(R.string.profile_details_updated_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(GroupsPageActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertTrue(profile.isFinishing());

        // The groupID passed here is the uid, and StartTest shows that Groups/{uid} is the user's
        // personal group. The up button hands both extras back to the tasks page.
        ProfileSettingsActivity fromTasks = openProfile(new Intent().putExtra("homePage", "tasksPage")
                .putExtra("groupID", uid).putExtra("groupName", "Personal"));
        shadowOf(fromTasks).clickMenuItem(android.R.id.home);
        Intent back = nextStarted(fromTasks);
        assertEquals(TasksPageActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(uid, back.getStringExtra("groupID"));
        assertEquals("Personal", back.getStringExtra("groupName"));
    }

    // image pick -> crop -> upload -> Users/{uid}/image and the personal group's image, shown.
    @Test
    public void pickedImageIsCroppedUploadedAndShown() throws Exception {
        ProfileSettingsActivity profile = openProfile(new Intent().putExtra("homePage", "groupsPage"));
        // The source image is 80×40 and solid red, so the 300×300 result checked below can only
        // come from the crop and upload path.
        File png = new File(profile.getCacheDir(), "picked.png");
        Bitmap picked = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView shown = profile.findViewById(R.id.profileSettings_civProfileImage);
        // The placeholder drawable is kept so the wait can tell when the uploaded image has
        // replaced it.
        Drawable placeholder = shown.getDrawable();

        click(profile, R.id.profileSettings_fabSetImage);
        Intent pick = nextStarted(profile);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked file's Uri is returned as the GET_CONTENT result. The page then starts a crop
        // request, which is run in a real CropImageActivity, and that activity's result code and
        // intent are handed back.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent cropRequest = nextStarted(profile);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // The wait ends once the group image is stored and the ImageView has a new drawable.
        waitFor(() -> read("Groups/" + uid + "/image") != null 
                && shown.getDrawable() != null && shown.getDrawable() != placeholder);
        String url = (String) read("Users/" + uid + "/image");
        // The same URL is written to the user and to the personal group. Its path is opened as a
        // local file to decode what was stored.
        assertEquals(url, read("Groups/" + uid + "/image"));
        Bitmap stored;
        try (InputStream in = new FileInputStream(Uri.parse(url).getPath())) {
            stored = BitmapFactory.decodeStream(in);
        }
        assertEquals(300, stored.getWidth());
        assertEquals(300, stored.getHeight());
        assertEquals(profile.getString(R.string.profile_image_uploaded_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(300, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    private TextView openGroupsPageTicker() {
        return Robolectric.buildActivity(GroupsPageActivity.class).setup().get().findViewById(R.id.groupsPage_tvSportNews);
    }

    // the ticker shows the headlines one every 5 s.
    @Test
    public void newsTickerShowsOneHeadlineEveryFiveSeconds() {
        // The ticker is expected to become visible and show text before the first headline is
        // checked.
        TextView ticker = openGroupsPageTicker();
        waitFor(() -> ticker.getVisibility() == View.VISIBLE);
        waitFor(() -> ticker.getText().length() > 0);
        long first = System.currentTimeMillis();
        assertEquals("2026-12-01T10:00:00Z - Riverton Rovers stun league leaders with a stoppage-time winner", ticker.getText().toString());
        // Waits for the first headline to change, then requires more than 4000 ms to have passed.
        // This leaves room below the 5-second interval.
        waitFor(() -> !ticker.getText().toString().contains("Riverton"));
        assertTrue(System.currentTimeMillis() - first > 4000);
        assertEquals("2026-12-01T13:30:00Z - Harbourside rowing crew sets a new course record on the Tamble", ticker.getText().toString());
    }

    // a failed fetch -> toast, and the ticker stays hidden.
    @Test
    public void failedNewsFetchShowsToast() throws Exception {
        // The current server address is saved and restored in finally, so other tests keep
        // working.
        String server = System.getProperty("easytask.server");
        // Port 0 picks a free port. The socket closes when the try block ends, so connections to
        // that address are refused and the fetch fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("easytask.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            TextView ticker = openGroupsPageTicker();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error "));
            assertEquals(View.GONE, ticker.getVisibility());
        } finally {
            System.setProperty("easytask.server", server);
        }
    }
}
