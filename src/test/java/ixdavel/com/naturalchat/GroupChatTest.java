/*
 * Runs a group chat end to end. Ann creates a group, adds Ben by his login code, turns the private
 * switch on and sends a message. Ben then opens the same group and sees the status-change dialog,
 * a checked switch, and the message with Ann's name. Finally the server is polled until Ben's copy
 * of the message is gone.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupChatTest extends AppTest {

    @Test
    public void aPrivateGroupMessageIsShownWithItsSendersNameToAnotherMemberThenGoes() throws Exception {
        Account ben = signUp("Ben");
        signUp("Ann");
        createGroup("Hikers");
        Intent group = tapOnHome(R.id.fl_group_list, "Hikers");
        // The chat's own intent is copied and redirected, so the add-member screen receives the
        // same group_id and group_name extras.
        Activity add = open(AddGroupMemberActivity.class, new Intent(group).setClass(RuntimeEnvironment.getApplication(), AddGroupMemberActivity.class));
        type(add, R.id.ed_full_name, "Ben");
        type(add, R.id.ed_code, ben.user_code);
        // The dialog shown before the click is kept so that nextDialogMessage can tell the reply
        // dialog apart from any older one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(add, R.id.btn_add_friend);
        assertEquals("Ben was added to Hikers", nextDialogMessage(before));

        Activity chat = open(GroupChatActivity.class, group);
        ListView lv = chat.findViewById(R.id.lv_chat);
        settle();
        ((Switch) chat.findViewById(R.id.sw_personal_info)).setChecked(true);
        type(chat, R.id.ed_chat_text, "Hello group");
        click(chat, R.id.btn_send_message);
        // The chat opened with no messages, so a count of 1 means the sent message has arrived.
        waitFor("the message shown in the chat opened empty", () -> lv.getCount() == 1);

        use(ben);
        before = ShadowAlertDialog.getLatestAlertDialog();
        Activity other = open(GroupChatActivity.class, tapOnHome(R.id.fl_group_list, "Hikers"));
        // Ann's private setting reaches Ben both as this dialog and as a switch that is already
        // checked.
        assertEquals("Chat status changed", nextDialogTitle(before));
        assertTrue(((Switch) other.findViewById(R.id.sw_personal_info)).isChecked());
        ListView received = other.findViewById(R.id.lv_chat);
        waitFor("the message received", () -> received.getAdapter().getCount() == 1);
        View row = received.getAdapter().getView(0, null, received);
        assertEquals("Hello group", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
        assertEquals("Ann", ((TextView) row.findViewById(R.id.tv_sender_name)).getText().toString());
        // receiver_user_id limits the query to Ben's own copies, so an empty array means only that
        // his copy has been deleted.
        String query = "group_id=" + group.getStringExtra("group_id") + "&receiver_user_id=" + ben.user_id;
        waitFor("Ben's copy deleted", () -> {
            try {
                JSONObject reply = new JSONObject(Constant.postForm(Constant.url_get_group_chat_messages, query));
                return new JSONArray(reply.getString("response_message")).length() == 0;
            } catch (Exception e) {
                // The JSONObject constructor throws the checked JSONException, which this lambda
                // cannot pass on; wrapping the error makes a failed request fail the test instead
                // of counting as "not yet".
                throw new AssertionError(e);
            }
        });
    }
}
