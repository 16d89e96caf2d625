/*
 * Holds the app's shared settings and helpers: server endpoint URLs built once from a base
 * address, refresh intervals, and static utilities for form posts, touch hit-testing, alert
 * dialogs, date reformatting, the storage permission request, notifications, sound playback and
 * clearing notifications. Every member is static, so the activities call it without an instance.
 * The URL fields are computed from server_https or server_http when the class initializes, so
 * later changes to those fields leave the URLs unchanged. postForm returns null on failure, so
 * callers must check for null before parsing.
 */
package ixdavel.com.naturalchat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;

public class Constant {


    /**
     * Scheme placed in front of the default base in server_https. Static initializers run in
     * source order, so it is read only once, during class initialization; assigning it later
     * changes no URL.
     */
    static String http_https="https";

    // The chat server; the system property naturalchat.server (e.g. http://127.0.0.1:8080) points the app at another one
    static String server_https= System.getProperty("naturalchat.server", http_https+"://www.chatservice.example");
    /**
     * When the property is set, both bases hold the same value, so the http and https URL groups
     * below reach one server; only the two defaults differ in scheme.
     */
    static String server_http= System.getProperty("naturalchat.server", "http://www.chatservice.example");


    /**
     * Each endpoint is its base plus a fixed path, joined at class load. The fields through
     * url_change_profile_picture use server_https, and those from url_change_group_profile_picture
     * onward use server_http.
     */
    public static String url_send_otp= server_https+"/naturalchat/send_otp.php";
    public static String url_create_account= server_https+"/naturalchat/create_account.php";
    public static String url_login= server_https+"/naturalchat/login.php";
    public static String url_add_friend= server_https+"/naturalchat/add_friend.php";
    public static String url_add_group_member= server_https+"/naturalchat/insert_group_member.php";
    public static String url_add_group= server_https+"/naturalchat/add_group.php";

    public static String url_get_chat_list_group= server_https+"/naturalchat/get_chat_list_group.php";
    public static String url_get_chat_list= server_https+"/naturalchat/get_chat_list.php";
    public static String url_get_new_messages_received_or_not= server_https+"/naturalchat/get_new_messages_received_or_not.php";
    public static String url_get_group_new_messages_received_or_not= server_https+"/naturalchat/get_group_new_messages_received_or_not.php";
    public static String url_get_chat_messages= server_https+"/naturalchat/get_chat_messages.php";
    public static String url_get_audio_list= server_https+"/naturalchat/get_audio_list.php";
    public static String url_get_group_chat_messages= server_https+"/naturalchat/get_group_chat_messages.php";
    public static String url_send_message= server_https+"/naturalchat/send_message.php";
    public static String url_change_profile_picture= server_https+"/naturalchat/change_profile_picture.php";
    public static String url_change_group_profile_picture= server_http+"/naturalchat/change_group_profile_picture.php";
    public static String url_set_chat_save_messages= server_http+"/naturalchat/set_chat_save_messages.php";
    public static String url_get_chat_save_messages= server_http+"/naturalchat/get_chat_save_messages.php";
    public static String url_group_set_chat_save_messages= server_http+"/naturalchat/group_set_chat_save_messages.php";
    public static String url_group_get_chat_save_messages= server_http+"/naturalchat/group_get_chat_save_messages.php";
    public static String url_get_member_list= server_http+"/naturalchat/get_member_list.php";
    public static String url_check_app_version= server_http+"/naturalchat/check_app_version.php";
    public static String url_change_name= server_http+"/naturalchat/change_name.php";
    public static String url_change_group_name= server_http+"/naturalchat/change_group_name.php";
    public static String url_delete_contact= server_http+"/naturalchat/delete_contact.php";
    public static String url_rename_contact= server_http+"/naturalchat/rename_contact.php";
    public static String url_delete_chat_individual_message= server_http+"/naturalchat/delete_chat_individual_message.php";
    public static String url_clear_chat= server_http+"/naturalchat/clear_my_sent_messages.php";
    public static String url_group_clear_chat= server_http+"/naturalchat/group_clear_my_sent_messages.php";
    public static String url_exit_group= server_http+"/naturalchat/exit_group.php";
    public static String url_block_contact= server_http+"/naturalchat/block_contact.php";
    public static String url_unblock_contact= server_http+"/naturalchat/unblock_contact.php";
    public static String url_change_status= server_http+"/naturalchat/change_status.php";
    public static String url_change_group_status= server_http+"/naturalchat/change_group_status.php";
    public static String url_send_group_message= server_http+"/naturalchat/send_group_message.php";
    public static String url_delete_chat_messages= server_http+"/naturalchat/delete_chat_messages.php";
    public static String url_set_read= server_http+"/naturalchat/set_read.php";

    /**
     * Intervals in milliseconds, so 5000 is five seconds.
     */
    public static long chat_refresh_rate = 5000;
    public static long chat_list_refresh_rate = 5000;

    // Posts a form-encoded query to url and returns the reply's body, or null when the exchange fails
    static String postForm(String url, String query) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Both timeouts are 60000 ms, so a stalled server can hold the calling thread for up
            // to a minute at each phase. Call this off the main thread, since Android rejects
            // network I/O there.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setDoOutput(true);
            // The query is written as-is in UTF-8, so it must already be URL-encoded, for example
            // by Uri.Builder.getEncodedQuery. Closing the writer ends the request body before the
            // reply is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            writer.write(query);
            writer.close();
            // Asking for the input stream waits for the reply. A status of 400 or above makes
            // getInputStream throw IOException, so error replies also come back as null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one string with no
            // separators; a JSON body still parses.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Whether the touch event (in the view's own coordinates) lies on the view: a lifted finger clicks only there. */
    static boolean isTouchOnView(View v, MotionEvent event) {
        // getX and getY are relative to the view, so any point from (0,0) to (width,height)
        // inclusive counts as inside. For a 200 by 80 button, lifting at x=210 returns false and
        // the callers skip performClick.
        return event.getX() >= 0 && event.getX() <= v.getWidth() && event.getY() >= 0 && event.getY() <= v.getHeight();
    }

    public static void logDakhav(String log) {
    }


    /**
     * Shows an alert with the given title and message and one OK button that dismisses it. Callers
     * here run it from click handlers and onPostExecute, both on the main thread, which showing a
     * dialog requires.
     */
    public static void generateSimpleDialog(Activity activity, String title, String message) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        // A null activity shows nothing, and the call returns quietly.
        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message).setPositiveButton("OK", dialogClickListener).show();
            builder.setCancelable(true);
        }

    }


    /**
     * Turns a yyyy-MM-dd HH:mm:ss timestamp into a short readable form. Null, the text "null", an
     * empty string or an unparseable value all return an empty string.
     */
    public static String convertDateTimeToHumanreadable(String date)
    {
        String date2="";

        if(date!=null) {


            // The literal text "null" is handled like a missing value and gives an empty result.
            if(date.equals("null")==false) {
                if (TextUtils.isEmpty(date) == false) {

                        // Both formats use the device's default locale and time zone. The month
                        // name therefore follows the locale, and no time-zone conversion takes
                        // place.
                        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        // The doubled quote prints one apostrophe before the two-digit year. hh
                        // with aa gives a 12-hour clock, so hour 14 prints as 02 PM and hour 0 as
                        // 12 AM.
                        SimpleDateFormat outDateFormat = new SimpleDateFormat("d MMM ''yy hh:mm:ss aa");
                        try {
                            // parse(String) needs only a leading match and ignores trailing text,
                            // so a value with extra characters after the seconds still converts. A
                            // failure leaves date2 empty.
                            date2 = outDateFormat.format(dtFormat.parse(date));

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                    }
            }
        }

        return date2;
    }


    /************************************************************
     * Ask user for storage permission
     ***********************************************************/
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=123;
    /**
     * Returns true below API 23, where permissions are granted at install, or when
     * READ_EXTERNAL_STORAGE is already granted. Otherwise it starts a runtime request for that
     * permission plus ACCESS_COARSE_LOCATION and returns false at once. The user's answer arrives
     * later in the activity's onRequestPermissionsResult with request code
     * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
     */
    public static boolean checkStoragePermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(activity, new String[]
                            {"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.ACCESS_COARSE_LOCATION"
                            }
                            , MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.ACCESS_COARSE_LOCATION"}
                            , MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE );
                }
                // False means only that a request was started, not that the user refused.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    /**
     * Posts a high-importance notification that opens MainActivity when tapped, first waking a
     * dark screen for three seconds. content_title becomes the shown title, and desc is both the
     * body and the info text.
     */
    public static void addNotification(Activity activity,String content_title,String title, String desc) {

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn=false;

        // isInteractive exists from API 20; older devices use the deprecated isScreenOn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = pm.isInteractive();
        } else {
            //noinspection deprecation
            isScreenOn = pm.isScreenOn();
        }

        // Wake the screen briefly when the notification arrives while it is off
        if(isScreenOn==false)
        {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken. The timed
            // acquire(3000) lets the lock lapse after three seconds without a release call. The
            // app needs the WAKE_LOCK permission for this.
            PowerManager.WakeLock screenOn = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.SCREEN_DIM_WAKE_LOCK, "myApp:notificationLock");
            screenOn.acquire(3000);

        }


        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(activity, MainActivity.class);

        // Every call uses request code 0 and an equal Intent, so all these notifications share one
        // PendingIntent that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);


        NotificationChannel notificationChannel=null;

        // Notification channels exist from API 26. Creating "Hotline" on every call is allowed,
        // because re-creating an existing channel ID keeps the user's settings. The builder below
        // uses the same ID on all versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
             notificationChannel=new NotificationChannel("Hotline", "My Notifications", NotificationManager.IMPORTANCE_MAX);

            // Configure the notification channel.
            notificationChannel.setDescription("Sample Channel description");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(activity,"Hotline");

        // setContentTitle is called twice, and the later value, content_title, is the one kept.
        // setAutoCancel removes the notification when it is tapped.
        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(activity.getString(R.string.app_name) + " message")
                .setContentTitle(content_title)
                .setTicker(activity.getString(R.string.app_name) + "  message")
                .setContentText(desc)
                .setContentInfo(desc);

        // A random ID from 0 to 999 makes successive notifications stack instead of replacing one
        // another. If two calls draw the same number, the second replaces the first.
        Random random = new Random();
        int m = random.nextInt(1000);

        notificationManager.notify(m, b.build());
    }


    /**
     * Plays the file or URL at path once on the music stream. prepare() is synchronous, so a
     * remote source blocks the caller until it has buffered.
     */
    static void playSound(String path){
        MediaPlayer mp=new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            mp.prepare();
            // The player releases itself when playback ends, and the catch releases it on any
            // setup failure, so callers never keep or free it.
            mp.setOnCompletionListener(MediaPlayer::release);

            mp.start();
        } catch (Exception e) {
            mp.release();
            e.printStackTrace();
        }
    }




    /**
     * Cancels every notification this app has posted, including those from addNotification
     * whatever their random IDs.
     */
    public static void killNotification(Activity activity) {

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
