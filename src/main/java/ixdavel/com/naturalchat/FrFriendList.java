/*
 * Friends list for the home screen: each reply row is labelled with the friend's name and code,
 * and a tap starts ChatActivity with that friend's fields as extras.
 */
package ixdavel.com.naturalchat;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's friends (get_chat_list); a tap opens the one-to-one chat with that friend.
 */
public class FrFriendList extends ChatListFragment {

    /**
     * Set to the tapped friend's user_id just before the chat starts; it stays "0" until a friend
     * is opened.
     */
    public static String opened_friend_user_id = "0";

    @Override
    String url() {
        return Constant.url_get_chat_list;
    }

    @Override
    String label(JSONObject row) throws JSONException {
        // For example, a row with friend_full_name Ann and friend_user_code X1 shows as "Ann
        // (X1)".
        return row.getString("friend_full_name") + " (" + row.getString("friend_user_code") + ")";
    }

    @Override
    void open(JSONObject row) throws JSONException {
        opened_friend_user_id = row.getString("friend_user_id");
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("friend_full_name", row.getString("friend_full_name"));
        i.putExtra("friend_user_id", row.getString("friend_user_id"));
        i.putExtra("friend_user_code", row.getString("friend_user_code"));
        i.putExtra("save_message", row.getString("save_message"));
        i.putExtra("profile_pic_url", row.getString("profile_pic_url"));
        startActivity(i);
    }
}
