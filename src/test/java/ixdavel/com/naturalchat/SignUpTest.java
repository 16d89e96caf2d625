/*
 * Covers sign-up and the other forms through their dialogs. Each empty form gets its own refusal.
 * Sign-up succeeds only with the box ticked, every field filled and the one-time code that was
 * mailed to the typed address. A successful sign-up stores the server's user_id, user_code and
 * full_name in preferences and opens home. The terms link opens the terms text.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpTest extends AppTest {

    @Test
    public void emptyFormsAreRefusedWithTheirOwnDialog() {
        // AddGroupMemberActivity needs group_id and group_name extras, so it gets a hand-built
        // intent.
        Intent member = new Intent(RuntimeEnvironment.getApplication(), AddGroupMemberActivity.class)
                .putExtra("group_id", "1").putExtra("group_name", "Team");
        // Each row holds a screen, the id of its submit button and the dialog title expected when
        // that button is clicked on an empty form.
        Object[][] screens = {
                {open(CreateAccountActivity.class), R.id.btn_create_account, "Please agree to the terms and conditions"},
                {open(AddFriendActivity.class), R.id.btn_add_friend, "Please enter your friends full name and login code"},
                {open(AddGroupActivity.class), R.id.btn_add_group, "Please enter group name"},
                {open(AddGroupMemberActivity.class, member), R.id.btn_add_friend, "Please enter your friends full name and login code"},
        };
        for (Object[] screen : screens) {
            // The dialog is captured again for each screen, so each check only sees the dialog its
            // own click produced.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click((Activity) screen[0], (int) screen[1]);
            assertEquals(screen[2], nextDialogTitle(before));
        }
    }

    @Test
    public void signUpStoresTheServersAccountAndOpensHome() throws Exception {
        // nanoTime makes the address new on every run, because an address that already has an
        // account is refused.
        CreateAccountActivity a = filledSignUp("ann." + System.nanoTime() + "@example.com", "Ann Lee");
        click(a, R.id.cbTermsAndConditions);
        click(a, R.id.btn_create_account);
        waitFor("the account", a::isFinishing);

        // user_id must be digits only, and user_code must be six characters from the pattern's
        // set.
        assertTrue(prefs().getString("user_id", "").matches("\\d+"));
        assertTrue(prefs().getString("user_code", "").matches("[A-Z2-9]{6}"));
        assertEquals("Ann Lee", prefs().getString("full_name", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesAWrongCodeAnEmptyFieldOrAnUntickedBoxWithoutSending() throws Exception {
        String email = "bob." + System.nanoTime() + "@example.com";
        CreateAccountActivity a = filledSignUp(email, "Bob");
        String code = mailedCode(email);
        // The wrong code is the mailed code plus one, and 999999 goes to 100000 so the result
        // keeps six digits; for example, 123456 gives 123457.
        String wrong = String.valueOf(Integer.parseInt(code) == 999999 ? 100000 : Integer.parseInt(code) + 1);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The code is still correct here, but the unticked box is reported first.
        click(a, R.id.btn_create_account);
        assertEquals("Please agree to the terms and conditions", nextDialogTitle(before));

        click(a, R.id.cbTermsAndConditions);
        type(a, R.id.ed_otp, wrong);
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.id.btn_create_account);
        // A wrong code and an empty password both get the same general title, so the title alone
        // cannot tell them apart.
        assertEquals("Please make sure all the details are correct", nextDialogTitle(before));

        type(a, R.id.ed_otp, code);
        type(a, R.id.ed_password, "");
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.id.btn_create_account);
        assertEquals("Please make sure all the details are correct", nextDialogTitle(before));

        settle();
        // After pending work has settled, no user_code has been stored, so none of the refused
        // attempts created an account.
        assertEquals("", prefs().getString("user_code", ""));
    }

    @Test
    public void theServerTakesOnlyTheCodeMailedToTheAddress() throws Exception {
        String email = "cy." + System.nanoTime() + "@example.com";
        CreateAccountActivity a = filledSignUp(email, "Cy");
        click(a, R.id.cbTermsAndConditions);
        // The address is changed after the code was mailed, and the server checks the code against
        // the address now typed.
        type(a, R.id.ed_email_id, "x" + email);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.id.btn_create_account);
        assertEquals("The one-time code is not the one sent to x" + email, nextDialogMessage(before));

        // No code was ever requested for the "y" address, so any code is refused for it.
        CreateAccountActivity unsent = open(CreateAccountActivity.class);
        type(unsent, R.id.ed_email_id, "y" + email);
        type(unsent, R.id.ed_otp, "0");
        type(unsent, R.id.ed_full_name, "Cy");
        type(unsent, R.id.ed_password, "secret");
        click(unsent, R.id.cbTermsAndConditions);
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(unsent, R.id.btn_create_account);
        assertEquals("The one-time code is not the one sent to y" + email, nextDialogMessage(before));
        assertEquals("", prefs().getString("user_code", ""));
    }

    @Test
    public void theTermsLinkOpensTheTerms() {
        CreateAccountActivity a = open(CreateAccountActivity.class);
        click(a, R.id.tvTermsAndConditions);
        Activity terms = openStarted(a);
        assertTrue(terms instanceof TermsAndConditionsActivity);
        // The terms screen shows the terms_text string resource as it stands.
        assertEquals(a.getString(R.string.terms_text), ((TextView) terms.findViewById(R.id.tv_terms)).getText().toString());
    }
}
