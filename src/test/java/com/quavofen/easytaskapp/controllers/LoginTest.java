/*
 * Tests the login screen and the sign-up and reset-password fragments it swaps into its container.
 * Each test types into fields and checks field errors, dialogs, toasts, the started activity and
 * the database records that sign-up writes. A fresh LoginActivity is built before each test, and
 * account registers an auth user directly, so login and reset have an existing email without going
 * through the sign-up form. Network state is switched through the shadow ConnectivityManager to
 * reach the offline dialog. The last test removes the login fragment between the tap and idle and
 * checks that a late answer starts nothing.
 */
package com.quavofen.easytaskapp.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.FirebaseAuth;
import com.quavofen.easytaskapp.AppTest;
import com.quavofen.easytaskapp.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, sign up and reset password on LoginActivity's fragments. */
public class LoginTest extends AppTest {
    /**
     * Replaced on each pass of the last test's loop, so field and dialog lookups always target the
     * newest page.
     */
    private LoginActivity login;

    @Before
    public void openLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private EditText field(int id) {
        return login.findViewById(id);
    }

    /**
     * Asserts that the latest dialog is still showing and returns its message text.
     */
    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) lastDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Creates only the authentication account, with a fixed password; idle lets the create call
     * finish before the test continues.
     */
    private void account(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
    }

    // after signing up, bad email and empty password errors, then right details -> MainActivity.
    @Test
    public void logInChecksFieldsThenOpensMain() {
        // The later login with secret1 succeeds against the account made here.
        signUp("Ann", "ann@example.com");
        type(login, R.id.login_etEmail, "ann@");
        click(login, R.id.login_btnLogin);
        // One tap reports both the malformed email and the empty password, and nothing is started.
        assertEquals(login.getString(R.string.invalid_email_adress), field(R.id.login_etEmail).getError());
        assertEquals(login.getString(R.string.password_cant_be_empty), field(R.id.login_etPassword).getError());
        assertNull(nextStarted(login));

        type(login, R.id.login_etEmail, "ann@example.com");
        type(login, R.id.login_etPassword, "secret1");
        click(login, R.id.login_btnLogin);
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    // offline -> offline dialog; wrong details -> error dialog, and the sign-up link switches to sign up.
    @Test
    public void logInOfflineThenWrongDetailsOffersSignUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored before the second attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network is reported as active, so login must stop at the connection
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        type(login, R.id.login_etEmail, "ann@example.com");
        type(login, R.id.login_etPassword, "wrong12");
        click(login, R.id.login_btnLogin);
        assertEquals(login.getString(R.string.check_your_connection), dialogMessage());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the unknown account gets the no-user dialog; dismissing it leaves a sign-up
        // link in the error text view.
        click(login, R.id.login_btnLogin);
        assertEquals(login.getString(R.string.no_user_corresponding_to_those_details), dialogMessage());
        ((AlertDialog) lastDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView link = login.findViewById(R.id.login_tvError);
        assertEquals(login.getString(R.string.dont_have_an_account_sign_up), link.getText().toString());
        assertNull(nextStarted(login));

        // The link swaps SignUpFragment into the container, and idle lets the fragment transaction
        // run.
        link.performClick();
        idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignUpFragment);
    }

    // name filter and length, email, password length and a taken email.
    @Test
    public void signUpRejectsBadFieldsAndTakenEmail() {
        account("ann@example.com");
        click(login, R.id.loginActivity_tvSignUp);
        // The name field filters input as it is typed: "Jo-é!" keeps only "Jo", dropping the
        // hyphen, the accented letter and the exclamation mark.
        type(login, R.id.signUp_etUserName, "Jo-é!");
        type(login, R.id.signUp_etEmail, "ann.example.com");
        type(login, R.id.signUp_etPassword, "12345");
        assertEquals("Jo", field(R.id.signUp_etUserName).getText().toString());
        // The first tap flags email and password, and the name is not reported yet.
        click(login, R.id.signUp_btnSignUp);
        assertEquals(login.getString(R.string.please_provide_a_valid_email_adress), field(R.id.signUp_etEmail).getError());
        assertEquals(login.getString(R.string.password_must_contain_at_least_6_characters), field(R.id.signUp_etPassword).getError());

        type(login, R.id.signUp_etEmail, "bob@example.com");
        type(login, R.id.signUp_etPassword, "secret1");
        click(login, R.id.signUp_btnSignUp);
        // With email and password now valid, the two-letter name is the only error left.
        assertEquals(login.getString(R.string.please_enter_a_valid_user_name), field(R.id.signUp_etUserName).getError());

        // A name with a space, an underscore and a digit passes, so only the already-used email
        // fails, in a dialog that names it.
        type(login, R.id.signUp_etUserName, "Joe B_1");
        type(login, R.id.signUp_etEmail, "ann@example.com");
        click(login, R.id.signUp_btnSignUp);
        assertTrue(dialogMessage().contains("ann@example.com"));
        // No Users node exists, so the failed sign-up wrote nothing.
        assertNull(read("Users"));
        assertNull(nextStarted(login));
    }

    // a new user, the personal group with the user as manager, logged in -> groups page.
    @Test
    public void signUpMakesUserAndPersonalGroup() {
        click(login, R.id.loginActivity_tvSignUp);
        type(login, R.id.signUp_etUserName, "Joe B_1");
        type(login, R.id.signUp_etEmail, "joe@example.com");
        type(login, R.id.signUp_etPassword, "secret1");
        click(login, R.id.signUp_btnSignUp);
        // Sign-up leaves the new user signed in, and its uid keys both the user record and the
        // personal group.
        String uid = FirebaseAuth.getInstance().getUid();
        Map<?, ?> user = (Map<?, ?>) read("Users/" + uid);
        assertEquals(uid, user.get("uid"));
        assertEquals("Joe B_1", user.get("name"));
        assertEquals(".", user.get("about"));
        assertEquals("false", user.get("isVerify"));
        // The personal group's id equals the user's uid, and the user is its manager.
        assertEquals(uid, read("Users/" + uid + "/groups/" + uid + "/id"));
        assertEquals(login.getString(R.string.personal_group), read("Groups/" + uid + "/name"));
        assertEquals("manager", read("Groups/" + uid + "/members/" + uid + "/status"));
        assertEquals(GroupsPageActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    // bad email error, unknown email -> error dialog, known -> toast and back to login.
    @Test
    public void resetPasswordChecksEmail() {
        account("ann@example.com");
        click(login, R.id.loginActivity_tvForgotPassword);
        // "ann" fails the email format check, so a field error appears.
        type(login, R.id.resetPassword_etEmail, "ann");
        click(login, R.id.resetPassword_btnSend);
        assertEquals(login.getString(R.string.please_provide_valid_email_adress), field(R.id.resetPassword_etEmail).getError());

        // A well-formed but unregistered email gets an error dialog and no navigation.
        type(login, R.id.resetPassword_etEmail, "nobody@example.com");
        click(login, R.id.resetPassword_btnSend);
        assertEquals(login.getString(R.string.there_is_no_user_corresponding_to_this_email), dialogMessage());
        assertNull(nextStarted(login));

        type(login, R.id.resetPassword_etEmail, "ann@example.com");
        click(login, R.id.resetPassword_btnSend);
        // A registered email gets a toast, and the login screen is started again.
        assertEquals(login.getString(R.string.please_check_your_email_account), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    // an answer that comes after the login page has left is dropped, whether right or wrong
    @Test
    public void answerAfterTheLoginPageLeftIsDropped() {
        account("ann@example.com");
        // Each pass uses a new page, one with the right password and one with a wrong one, so both
        // a success and a failure answer are covered.
        for (String password : new String[]{"secret1", "wrong12"}) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.login_etEmail, "ann@example.com");
            type(login, R.id.login_etPassword, password);
            login.findViewById(R.id.login_btnLogin).performClick();
            FragmentManager fragments = login.getSupportFragmentManager();
            // Removing the fragment right after the tap and before idle means the auth answer
            // arrives with no fragment attached, and nothing may be started for either password.
            fragments.beginTransaction().remove(fragments.findFragmentById(R.id.container)).commitNow();
            idle();
            assertNull(nextStarted(login));
        }
    }
}
