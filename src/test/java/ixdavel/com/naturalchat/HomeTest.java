/*
 * Drives the home flow through its screens. The launcher routes by whether an account exists, and
 * tapping a row in the friend or group list starts the matching chat with its extras. Text shared
 * from another app is carried into the next chat opened. The add-friend screen shows the server's
 * own refusals, and a group's profile lists its members and adds new ones.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {

    @Test
    public void theLauncherOpensSignUpWithoutAnAccountAndHomeWithOne() throws Exception {
        Activity start = open(StartActivity.class);
        // StartActivity does no work of its own: it finishes and hands off to sign-up while no
        // account is stored.
        assertTrue(start.isFinishing());
        assertEquals(CreateAccountActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Once an account is in use, the same launch goes to MainActivity instead.
        use(signUp("Ann"));
        start = open(StartActivity.class);
        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeListsFriendsAndGroupsAndATapOpensTheirChat() throws Exception {
        Account ben = signUp("Ben");
        Account ann = signUp("Ann");
        addFriend(ben);
        createGroup("Hikers");

        // A friend row is labelled with the name Ann gave the friend followed by the friend's code
        // in brackets, so the test builds the same text to find it.
        Intent chat = tapOnHome(R.id.fl_friend_list, "Ben (" + ben.user_code + ")");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Ben", chat.getStringExtra("friend_full_name"));
        assertEquals(ben.user_id, chat.getStringExtra("friend_user_id"));
        assertEquals(ben.user_code, chat.getStringExtra("friend_user_code"));
        // A new friendship starts with save_message "1", meaning not private, and with no profile
        // picture, so the URL comes through empty.
        assertEquals("1", chat.getStringExtra("save_message"));
        assertEquals("", chat.getStringExtra("profile_pic_url"));
        // The tap also records the friend in the static FrFriendList.opened_friend_user_id.
        assertEquals(ben.user_id, FrFriendList.opened_friend_user_id);

        Intent group = tapOnHome(R.id.fl_group_list, "Hikers");
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("Hikers", group.getStringExtra("group_name"));
        assertEquals("", group.getStringExtra("group_picture_url"));
        // The group id is not known in advance, so it is checked against the id the tap stored in
        // FrGroupList.opened_group_id.
        assertEquals(FrGroupList.opened_group_id, group.getStringExtra("group_id"));

        // the friendship stands on both sides
        use(ben);
        // Ben never added Ann himself, yet his list shows her under her own full name and code.
        assertEquals(ChatActivity.class.getName(),
                tapOnHome(R.id.fl_friend_list, "Ann (" + ann.user_code + ")").getComponent().getClassName());
    }

    @Test
    public void textSharedIntoTheAppPrefillsTheNextChat() throws Exception {
        Account ben = signUp("Ben");
        signUp("Ann");
        addFriend(ben);
        // ACTION_SEND with a text/plain type is the way another app shares text, and MainActivity
        // keeps that text in its static sharedText.
        open(MainActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "Look at this"));
        assertEquals("Look at this", MainActivity.sharedText);

        Activity chat = open(ChatActivity.class, tapOnHome(R.id.fl_friend_list, "Ben (" + ben.user_code + ")"));
        // The shared text is moved into the input of the chat opened next, and sharedText is then
        // cleared, so it is used only once.
        assertEquals("Look at this", ((EditText) chat.findViewById(R.id.ed_chat_text)).getText().toString());
        assertEquals("", MainActivity.sharedText);
    }

    @Test
    public void addFriendShowsTheServersMessageForAnUnknownOrRepeatedCode() throws Exception {
        Account ben = signUp("Ben");
        signUp("Ann");
        AddFriendActivity a = open(AddFriendActivity.class);
        type(a, R.id.ed_full_name, "Nobody");
        // "ZZZZ11" belongs to no user, and the server's message is shown word for word in the
        // dialog.
        type(a, R.id.ed_code, "ZZZZ11");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.id.btn_add_friend);
        assertEquals("No user has the login code ZZZZ11", nextDialogMessage(before));
        // A refusal leaves the screen open so the entries can be corrected.
        assertTrue(!a.isFinishing());

        addFriend(ben);
        a = open(AddFriendActivity.class);
        // The repeated add uses a new name, and the refusal quotes the name just typed ("Benny"),
        // not the one that was stored.
        type(a, R.id.ed_full_name, "Benny");
        type(a, R.id.ed_code, ben.user_code);
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(a, R.id.btn_add_friend);
        assertEquals("Benny is already your friend", nextDialogMessage(before));
    }

    @Test
    public void theGroupProfileListsItsMembersAndAddsOne() throws Exception {
        Account ben = signUp("Ben");
        Account ann = signUp("Ann");
        createGroup("Hikers");
        Activity chat = open(GroupChatActivity.class, tapOnHome(R.id.fl_group_list, "Hikers"));
        // Tapping the title starts the group profile, and its intent is kept so the profile can be
        // opened again later.
        click(chat, R.id.tv_action_bar_title);
        Intent profileIntent = shadowOf(chat).getNextStartedActivity();
        Activity profile = open(GroupProfileActivity.class, profileIntent);
        ListView members = profile.findViewById(R.id.lv_members);
        waitFor("the creator listed", () -> members.getAdapter().getCount() == 1);
        // Members are listed as "name (code)", with the creator as the only entry at first.
        assertEquals("Ann (" + ann.user_code + ")", members.getAdapter().getItem(0));

        click(profile, R.id.btn_add_member);
        Activity add = openStarted(profile);
        // The add-member screen started from the profile carries the profile's group_id.
        assertEquals(profileIntent.getStringExtra("group_id"), add.getIntent().getStringExtra("group_id"));
        type(add, R.id.ed_full_name, "Ben");
        type(add, R.id.ed_code, ben.user_code);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(add, R.id.btn_add_friend);
        assertEquals("Ben was added to Hikers", nextDialogMessage(before));
        // After a successful add, the code field is emptied, ready for the next member.
        assertEquals("", ((EditText) add.findViewById(R.id.ed_code)).getText().toString());

        Activity again = open(GroupProfileActivity.class, profileIntent);
        ListView all = again.findViewById(R.id.lv_members);
        waitFor("both members listed", () -> all.getAdapter().getCount() == 2);
        // The new member comes second, after the creator, in the order in which they were added.
        assertEquals("Ben (" + ben.user_code + ")", all.getAdapter().getItem(1));
        settle();
        // getChildCount counts only the rows that are actually laid out, so this fails if the list
        // is too short to show both rows.
        assertEquals("every row is shown", 2, all.getChildCount());
    }
}
