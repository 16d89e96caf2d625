/*
 * Chat-screen tests. Each starts from new accounts made through the sign-up screen and opens
 * ChatActivity directly with a friend's extras. They cover a message reaching the other side and
 * being marked read, polling into an open chat, the long-press menu, the shared private switch,
 * gallery and camera photos, and audio stickers. Messages are checked both in the list's rows and
 * by asking the server directly. Tests that shorten Constant.chat_refresh_rate set it back to
 * 5000, because the static value outlives the test.
 */
package ixdavel.com.naturalchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ChatTest extends AppTest {

    /**
     * Set by friends(), which every test here calls first.
     */
    Account ann, ben;

    /** Two accounts, Ann and Ben, friends through the add-friend screen; Ann is in use. */
    void friends() throws Exception {
        // Ben signs up first so that Ann, signed up last, is the account left in use.
        ben = signUp("Ben");
        ann = signUp("Ann");
        addFriend(ben);
    }

    Activity chatWith(Account friend) {
        // Opens the chat without going through the home list; save_message "1" and an empty
        // profile picture URL are fixed for every chat here.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("friend_full_name", friend.full_name).putExtra("friend_user_id", friend.user_id)
                .putExtra("friend_user_code", friend.user_code).putExtra("save_message", "1")
                .putExtra("profile_pic_url", "");
        return open(ChatActivity.class, i);
    }

    static ListView list(Activity chat) {
        return chat.findViewById(R.id.lv_chat);
    }

    static void send(Activity chat, String text) {
        // Counting rows before sending lets the wait end on exactly one new row, whatever was
        // already listed.
        int before = list(chat).getAdapter().getCount();
        type(chat, R.id.ed_chat_text, text);
        click(chat, R.id.btn_send_message);
        waitFor("the message sent", () -> list(chat).getAdapter().getCount() == before + 1);
    }

    static void waitForRows(Activity chat, int rows) {
        waitFor(rows + " messages", () -> list(chat).getAdapter().getCount() == rows);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The one-to-one messages between two users, as the server gives them. */
    static JSONArray serverMessages(Account a, Account b) throws Exception {
        // Posts straight from the test thread, with no screen involved, so the check sees the
        // server's own state.
        String reply = Constant.postForm(Constant.url_get_chat_messages,
                "sender_user_id=" + a.user_id + "&receiver_user_id=" + b.user_id);
        return new JSONArray(new JSONObject(reply).getString("response_message"));
    }

    @Test
    public void aMessageIsSeenOnTheOtherSideAndMarkedRead() throws Exception {
        friends();
        Activity chat = chatWith(ben);
        send(chat, "Hi Ben");
        View sent = row(list(chat), 0);
        assertEquals("Hi Ben", text(sent, R.id.tv_message));
        // The date label is a day number, a month word, an apostrophe and a two-digit year, then
        // the time with seconds and AM or PM.
        assertTrue(text(sent, R.id.tv_date).matches("\\d+ \\w+ '\\d\\d \\d\\d:\\d\\d:\\d\\d [AP]M"));

        // Switching to Ben closes Ann's chat before his screen opens.
        use(ben);
        Activity other = chatWith(ann);
        waitFor("the message shown", () -> list(other).getCount() == 1);
        View received = row(list(other), 0);
        assertEquals("Hi Ben", text(received, R.id.tv_message));
        assertEquals("Ann", text(received, R.id.tv_sender_name));
        // Polls the server's copy of the message until its read_unread is "1".
        waitFor("the message marked read", () -> {
            try {
                return serverMessages(ann, ben).getJSONObject(0).getString("read_unread").equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aMessageThatComesIntoAnOpenEmptyChatIsShownByPolling() throws Exception {
        friends();
        use(ben);
        // Set before the chat opens so that it polls every 200 ms; the finally block restores 5000
        // for the other tests.
        Constant.chat_refresh_rate = 200;
        try {
            Activity chat = chatWith(ann);
            // Lets the first poll come back empty, so the message below arrives in a chat that is
            // already open and showing nothing.
            settle();
            // sent from Ann's phone meanwhile
            Constant.postForm(Constant.url_send_message, "sender_user_id=" + ann.user_id
                    + "&receiver_user_id=" + ben.user_id + "&message=Are%20you%20there%3F&save_message=1");
            waitFor("the message shown", () -> list(chat).getCount() == 1);
            // The adapter item is the decoded text; the request encoded it with %20 and %3F.
            assertEquals("Are you there?", list(chat).getAdapter().getItem(0));
        } finally {
            Constant.chat_refresh_rate = 5000;
        }
    }

    @Test
    public void aLongPressRepliesCopiesOrDeletesOnesOwnMessage() throws Exception {
        friends();
        use(ben);
        // Ben sends, so in Ann's chat the message is a received one.
        send(chatWith(ann), "Are you coming?");
        use(ann);
        Activity chat = chatWith(ben);
        waitForRows(chat, 1);

        ListView lv = list(chat);
        // Calls the long-click listener directly on position 0, with no row view, as a long press
        // would.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertEquals("a received message can't be deleted", View.GONE, menu.findViewById(R.id.tv_delete_message).getVisibility());
        // Copy puts the message text on the clipboard as the first item of its primary clip.
        menu.findViewById(R.id.tv_copy_message).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Are you coming?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reply).performClick();
        // Reply shows the reply bar; sending clears it, and the sent row quotes the original
        // sender and text.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.rlReply).getVisibility());
        send(chat, "Yes");
        View reply = row(lv, 1);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.llReply).getVisibility());
        assertEquals("Ben", text(reply, R.id.tv_reply_from));
        assertEquals("Are you coming?", text(reply, R.id.tv_reply_text));
        assertEquals(View.GONE, chat.findViewById(R.id.rlReply).getVisibility());

        // Position 1 is Ann's own "Yes", so the menu offers delete.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_message);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // meanwhile Ben deletes his message, and a poll moves "Yes" up
        Constant.postForm(Constant.url_delete_chat_individual_message, "row_index=" + serverMessages(ann, ben).getJSONObject(0).getString("row_index"));
        waitForRows(chat, 1);
        // Delete is tapped in the menu opened for "Yes" after the list has shifted; the list and
        // the server both end empty, so it removes that message and not whatever now sits at its
        // old position.
        delete.performClick();
        waitForRows(chat, 0);
        assertEquals(0, serverMessages(ann, ben).length());
    }

    @Test
    public void thePrivateSwitchIsSharedAndAPrivateMessageGoesOnceShown() throws Exception {
        friends();
        // The fast rate is in effect only while the chat is created, and it is set back at once.
        Constant.chat_refresh_rate = 200;
        Activity chat = chatWith(ben);
        Constant.chat_refresh_rate = 5000;
        sleep(1000); // the polls' replies wait, unread, until after the switch is turned
        ((Switch) chat.findViewById(R.id.sw_personal_info)).setChecked(true);
        send(chat, "Secret");
        assertEquals(View.VISIBLE, row(list(chat), 0).findViewById(R.id.ivTime).getVisibility());

        use(ben);
        // Taken before Ben's chat opens, so the wait below only accepts a dialog that this chat
        // shows.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Activity other = chatWith(ann);
        // Ben's chat finds the conversation now private: it shows this dialog and turns its own
        // switch on.
        assertEquals("Chat status changed", nextDialogTitle(before));
        assertEquals("Chat is private now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(((Switch) other.findViewById(R.id.sw_personal_info)).isChecked());
        waitForRows(other, 1);
        assertEquals("Secret", list(other).getAdapter().getItem(0));
        // Once Ben has been shown the private message, the server's copy is expected to go; the
        // wait polls until the pair has no messages.
        waitFor("the private message deleted", () -> {
            try {
                return serverMessages(ann, ben).length() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The phone's gallery: one picture. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row with a DATA path, for code that asks the provider for the picture's file
            // path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{"/sdcard/Pictures/red.png"});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A URI ending in "gone" fails like a picture that has been removed, to drive the
            // error path.
            if (uri.getPath().endsWith("gone")) {
                throw new java.io.FileNotFoundException("gone");
            }
            try {
                // Any other URI gets a fresh 40 by 30 solid red PNG in a temp file, opened
                // read-only.
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.RED);
                File file = File.createTempFile("red", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSentShownAndOpensFullSize() throws Exception {
        friends();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Granted up front so that the app's permission check passes without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chat = chatWith(ben);
        settle();
        click(chat, R.id.iv_attachment);
        // Item 1 of the attachment dialog is the gallery and starts an ACTION_PICK for a result;
        // item 0, used below, starts the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the pick as the system would, with the chosen picture's URI as the result data.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        waitForRows(chat, 1);

        View row = row(list(chat), 0);
        ImageView attachment = row.findViewById(R.id.iv_chat_attachment);
        assertEquals(View.VISIBLE, attachment.getVisibility());
        // An image message shows the attachment and hides the text view.
        assertEquals(View.GONE, row.findViewById(R.id.tv_message).getVisibility());
        String url = serverMessages(ann, ben).getJSONObject(0).getString("attachment_url");
        // Downloads the uploaded file from the URL the server stored; bytes 1 and 2 of a PNG
        // signature are 'P' and 'N'.
        try (InputStream in = new URL(url).openStream()) {
            byte[] png = in.readAllBytes();
            assertEquals('P', png[1]);
            assertEquals('N', png[2]);
        }

        attachment.performClick();
        // The tap starts the full-size screen, which is then opened from that intent; its
        // image_url must equal the server's URL.
        Activity full = openStarted(chat);
        assertEquals(url, full.getIntent().getStringExtra("image_url"));
        ImageView image = full.findViewById(R.id.iv_image);
        // Glide loads in the background, so the drawable appears only after some looper idling.
        waitFor("the image shown", () -> image.getDrawable() != null);

        click(chat, R.id.iv_attachment);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Reuses the earlier pick intent for the result; the "gone" URI makes openFile throw, and
        // the app shows a toast.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/gone")));
        assertEquals("Failed to get image", ShadowToast.getTextOfLatestToast());

        // the camera is given a content URI to write the photo to; as on a phone, Pictures is on the shared storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        click(chat, R.id.iv_attachment);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // Writes a 30 by 40 PNG through that URI, doing the camera's part.
        try (OutputStream out = chat.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The camera result carries no data, because the photo is at the URI that the app
        // supplied.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        // The photo becomes a second row after the gallery picture.
        waitForRows(chat, 2);
    }

    @Test
    public void anAudioStickerIsListedAndSent() throws Exception {
        friends();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chat = chatWith(ben);
        // Settles first, so the chat's initial requests finish before the sticker dialog opens.
        settle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(chat, R.id.iv_audio_stickers);
        // The sticker dialog lists animals with Cat first; picking it sends a message labelled Cat
        // with an audio icon in its row.
        assertEquals("Choose an animal", nextDialogTitle(before));
        CharSequence[] stickers = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals("Cat", stickers[0].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(chat, 1);
        assertEquals("Cat", list(chat).getAdapter().getItem(0));
        assertEquals(View.VISIBLE, row(list(chat), 0).findViewById(R.id.iv_audio_stickers).getVisibility());
        String url = serverMessages(ann, ben).getJSONObject(0).getString("audio_url");
        // The stored audio_url points at cat.wav under the server's audio path.
        assertTrue(url.endsWith("/audio/cat.wav"));

        // ShadowMediaPlayer needs media info for a data source before it can prepare it; here it
        // is a 400 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(400, 0));
        MediaPlayer[] played = new MediaPlayer[1];
        // Captures each player the app creates, so the test can check the one started by the tap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        row(list(chat), 0).findViewById(R.id.iv_audio_stickers).performClick();
        assertTrue(played[0].isPlaying());
    }
}
