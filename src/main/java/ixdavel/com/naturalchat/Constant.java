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

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;

public class Constant {


    static String http_https="https";


    public static String url_send_otp= http_https+"://www.chatservice.example/naturalchat/send_otp.php";
    public static String url_create_account= http_https+"://www.chatservice.example/naturalchat/create_account.php";
    public static String url_login= http_https+"://www.chatservice.example/naturalchat/login.php";
    public static String url_add_friend= http_https+"://www.chatservice.example/naturalchat/add_friend.php";
    public static String url_add_group_member= http_https+"://www.chatservice.example/naturalchat/insert_group_member.php";
    public static String url_add_group= http_https+"://www.chatservice.example/naturalchat/add_group.php";

    public static String url_get_chat_list_group= http_https+"://www.chatservice.example/naturalchat/get_chat_list_group.php";
    public static String url_get_chat_list= http_https+"://www.chatservice.example/naturalchat/get_chat_list.php";
    public static String url_get_new_messages_received_or_not= http_https+"://www.chatservice.example/naturalchat/get_new_messages_received_or_not.php";
    public static String url_get_group_new_messages_received_or_not= http_https+"://www.chatservice.example/naturalchat/get_group_new_messages_received_or_not.php";
    public static String url_get_chat_messages= http_https+"://www.chatservice.example/naturalchat/get_chat_messages.php";
    public static String url_get_audio_list= http_https+"://www.chatservice.example/naturalchat/get_audio_list.php";
    public static String url_get_group_chat_messages= http_https+"://www.chatservice.example/naturalchat/get_group_chat_messages.php";
    public static String url_send_message= http_https+"://www.chatservice.example/naturalchat/send_message.php";
    public static String url_change_profile_picture= http_https+"://www.chatservice.example/naturalchat/change_profile_picture.php";
    public static String url_change_group_profile_picture= "http://www.chatservice.example/naturalchat/change_group_profile_picture.php";
    public static String url_set_chat_save_messages= "http://www.chatservice.example/naturalchat/set_chat_save_messages.php";
    public static String url_get_chat_save_messages= "http://www.chatservice.example/naturalchat/get_chat_save_messages.php";
    public static String url_group_set_chat_save_messages= "http://www.chatservice.example/naturalchat/group_set_chat_save_messages.php";
    public static String url_group_get_chat_save_messages= "http://www.chatservice.example/naturalchat/group_get_chat_save_messages.php";
    public static String url_get_member_list= "http://www.chatservice.example/naturalchat/get_member_list.php";
    public static String url_check_app_version= "http://www.chatservice.example/naturalchat/check_app_version.php";
    public static String url_change_name= "http://www.chatservice.example/naturalchat/change_name.php";
    public static String url_change_group_name= "http://www.chatservice.example/naturalchat/change_group_name.php";
    public static String url_delete_contact= "http://www.chatservice.example/naturalchat/delete_contact.php";
    public static String url_rename_contact= "http://www.chatservice.example/naturalchat/rename_contact.php";
    public static String url_delete_chat_individual_message= "http://www.chatservice.example/naturalchat/delete_chat_individual_message.php";
    public static String url_clear_chat= "http://www.chatservice.example/naturalchat/clear_my_sent_messages.php";
    public static String url_group_clear_chat= "http://www.chatservice.example/naturalchat/group_clear_my_sent_messages.php";
    public static String url_exit_group= "http://www.chatservice.example/naturalchat/exit_group.php";
    public static String url_block_contact= "http://www.chatservice.example/naturalchat/block_contact.php";
    public static String url_unblock_contact= "http://www.chatservice.example/naturalchat/unblock_contact.php";
    public static String url_change_status= "http://www.chatservice.example/naturalchat/change_status.php";
    public static String url_change_group_status= "http://www.chatservice.example/naturalchat/change_group_status.php";
    public static String url_send_group_message= "http://www.chatservice.example/naturalchat/send_group_message.php";
    public static String url_delete_chat_messages= "http://www.chatservice.example/naturalchat/delete_chat_messages.php";
    public static String url_set_read= "http://www.chatservice.example/naturalchat/set_read.php";

    public static long chat_refresh_rate = 5000;
    public static long chat_list_refresh_rate = 5000;

    public static void logDakhav(String log) {
    }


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

        if (activity != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message).setPositiveButton("OK", dialogClickListener).show();
            builder.setCancelable(true);
        }

    }


    public static String convertDateTimeToHumanreadable(String date)
    {
        String date2="";

        if(date!=null) {


            if(date.equals("null")==false) {
                if (TextUtils.isEmpty(date) == false) {

                        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

                        SimpleDateFormat outDateFormat = new SimpleDateFormat("d MMM ''yy hh:mm:ss aa");
                        try {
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
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=123;
    public static boolean checkStoragePermission(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(activity, new String[]
                            {"android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.ACCESS_COARSE_LOCATION"
                            }
                            , MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.ACCESS_COARSE_LOCATION"}
                            , MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE );
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }


    public static void addNotification(Activity activity,String content_title,String title, String desc) {

        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean isSuccess=false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            isSuccess = pm.isInteractive();
        } else {
            //noinspection deprecation
            isSuccess = pm.isScreenOn();
        }

        // Wake the screen briefly when the notification arrives while it is off
        if(isSuccess==false)
        {
            PowerManager.WakeLock screenOn = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.SCREEN_DIM_WAKE_LOCK, "myApp:notificationLock");
            screenOn.acquire(3000);

        }


        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(activity, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notificationIntent, 0);


        NotificationChannel notificationChannel=null;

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

        Random random = new Random();
        int m = random.nextInt(1000);

        notificationManager.notify(m, b.build());
    }


    static void playSound(String path){
        try {
            MediaPlayer mp=new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(path);
            mp.prepare();

            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    public static void killNotification(Activity activity) {

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
