/*
 * Groups list for the home screen: rows are labelled by group_name alone, and a tap starts
 * GroupChatActivity with the group's id, name and picture URL.
 */
package ixdavel.com.naturalchat;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The groups the user is a member of (get_chat_list_group); a tap opens that group's chat.
 */
public class FrGroupList extends ChatListFragment {

    /**
     * Holds the group_id of the last tapped row and is set before GroupChatActivity starts; it
     * stays "0" until then.
     */
    public static String opened_group_id = "0";

    @Override
    String url() {
        return Constant.url_get_chat_list_group;
    }

    @Override
    String label(JSONObject row) throws JSONException {
        return row.getString("group_name");
    }

    @Override
    void open(JSONObject row) throws JSONException {
        opened_group_id = row.getString("group_id");
        Intent i = new Intent(getActivity(), GroupChatActivity.class);
        i.putExtra("group_id", row.getString("group_id"));
        i.putExtra("group_name", row.getString("group_name"));
        i.putExtra("group_picture_url", row.getString("group_picture_url"));
        startActivity(i);
    }
}
