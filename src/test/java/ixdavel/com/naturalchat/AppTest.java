/*
 * Base for screen tests: each test opens real activities through Robolectric controllers, types
 * into views and clicks them, then waits for the app's background requests by repeatedly idling
 * the main looper. Every controller is kept, so the @After step can pause, stop and destroy
 * whatever is still alive. The helpers build on each other: signUp drives the sign-up screen and
 * reads the account back from majhe_prefs, use swaps the stored account after closing all screens,
 * and tapOnHome waits for a home list to load before tapping a row.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import chatserver.TestServer;

/** Drives the app's own screens in Robolectric against the chat server stand-in. */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /**
     * Filled from majhe_prefs after sign-up, so use can store the same three values again later.
     */
    static class Account {
        String user_id, user_code, full_name;
    }

    /**
     * Counts sign-ups; together with System.nanoTime it keeps each generated email address
     * distinct.
     */
    private static int emails;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void closeActivities() {
        for (ActivityController<?> c : controllers) {
            close(c);
        }
    }

    private static void close(ActivityController<?> c) {
        // Skips destroyed activities, so a controller already closed by closeAll is not driven
        // through its lifecycle a second time in @After.
        if (!c.get().isDestroyed()) {
            c.pause().stop().destroy();
        }
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs the activity up to resumed and visible, so onResume work such as the list
        // timers has already begun when this returns.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        return c.get();
    }

    <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Opens the activity that was started last by from. */
    Activity openStarted(Activity from) {
        // Takes the intent off the shadow's queue of started activities and opens its class with
        // that same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes every open screen, as a person leaves the app before another account is used. */
    void closeAll() {
        for (ActivityController<?> c : controllers) {
            close(c);
        }
        settle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Waits up to 20 seconds, checking every 20 ms; idling first lets replies posted to the
        // main thread, such as onPostExecute, run before each check.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the requests under way finish. */
    static void settle() {
        // A fixed 400 ms of idling, for requests whose end has no visible sign to wait for.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String mailedCode(String email) {
        try {
            // Null until the server has mailed a code to that address; filledSignUp polls on this.
            return TestServer.get().lastMailedCode(email);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String nextDialogTitle(AlertDialog before) {
        return shadowOf(nextDialog(before)).getTitle().toString();
    }

    static String nextDialogMessage(AlertDialog before) {
        return shadowOf(nextDialog(before)).getMessage().toString();
    }

    /** The dialog shown after before, past the "Please wait.." of a request. */
    static AlertDialog nextDialog(AlertDialog before) {
        // Skips both the dialog seen before the action and any ProgressDialog, so the result is
        // the dialog that follows the request.
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The sign-up screen filled in, with the code that the server mailed. */
    CreateAccountActivity filledSignUp(String email, String full_name) {
        CreateAccountActivity a = open(CreateAccountActivity.class);
        type(a, R.id.ed_email_id, email);
        // The code must be requested before the wait, which then polls the server until it has
        // mailed one.
        click(a, R.id.btnSendOtp);
        waitFor("the mailed code", () -> mailedCode(email) != null);
        type(a, R.id.ed_otp, mailedCode(email));
        type(a, R.id.ed_full_name, full_name);
        type(a, R.id.ed_password, "secret");
        return a;
    }

    /** Makes an account through the sign-up screen and uses it. */
    Account signUp(String full_name) throws Exception {
        // Clears the stored account first, so the values read back below come only from this
        // sign-up.
        prefs().edit().clear().commit();
        CreateAccountActivity a = filledSignUp("user" + (++emails) + "." + System.nanoTime() + "@example.com", full_name);
        click(a, R.id.cbTermsAndConditions);
        click(a, R.id.btn_create_account);
        // The screen finishing is the sign that the account was made and stored.
        waitFor("the new account", a::isFinishing);
        Account account = new Account();
        account.user_id = prefs().getString("user_id", "");
        account.user_code = prefs().getString("user_code", "");
        account.full_name = full_name;
        return account;
    }

    /** Uses a stored account, as after its sign-up on this device. */
    void use(Account account) {
        // Screens still open belong to the previous account; closing them first cancels their
        // polling timers and lets their requests settle before the new ids are stored.
        closeAll();
        prefs().edit().putString("user_id", account.user_id).putString("user_code", account.user_code)
                .putString("full_name", account.full_name).commit();
    }

    void addFriend(Account friend) {
        AddFriendActivity a = open(AddFriendActivity.class);
        type(a, R.id.ed_full_name, friend.full_name);
        type(a, R.id.ed_code, friend.user_code);
        click(a, R.id.btn_add_friend);
        waitFor("the friend added", a::isFinishing);
    }

    void createGroup(String name) {
        AddGroupActivity a = open(AddGroupActivity.class);
        // Taken before the click, so nextDialogMessage skips any dialog that was already showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(a, R.id.ed_group_name, name);
        click(a, R.id.btn_add_group);
        assertEquals("Group " + name + " was created", nextDialogMessage(before));
    }

    /** Taps the row labelled label in a list of the home screen and returns the intent it starts. */
    Intent tapOnHome(int listId, String label) {
        FragmentActivity home = open(MainActivity.class);
        // The fragment container's first child is the ListView that ChatListFragment.onCreateView
        // returns.
        ListView lv = (ListView) ((android.view.ViewGroup) home.findViewById(listId)).getChildAt(0);
        // Waits for a timer refresh of the list to bring the label in.
        waitFor(label + " listed", () -> rowOf(lv, label) >= 0);
        int row = rowOf(lv, label);
        // Goes through the list's click listener, so the subclass's open starts the activity whose
        // intent is returned.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Returns the first position whose adapter item equals label, or -1 when none does.
     */
    static int rowOf(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).equals(label)) {
                return i;
            }
        }
        return -1;
    }

    static View row(ListView lv, int position) {
        // A freshly bound view for that position, built by the adapter whether or not the row is
        // laid out on screen.
        return lv.getAdapter().getView(position, null, lv);
    }
}
