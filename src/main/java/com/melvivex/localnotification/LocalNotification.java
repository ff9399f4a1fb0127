/*
 * Builds and posts a system notification from a ResponseData, using custom layouts for the
 * collapsed and expanded views. CreateLocalNotification downloads up to three images from basePath
 * plus each image path, then fills the layouts. A background image makes the title and message
 * text transparent, a downloaded icon replaces the bundled one, and a large image selects the
 * picture layout over the text-only one. Tapping the notification opens
 * LocalNotificationReceiverActivity with the data as JSON. Because the downloads block,
 * createNotifAsyc runs the work on a new thread.
 */
package com.melvivex.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class LocalNotification {
    /**
     * Must match the channel created in LocalNotificationPluginHandler.Init, since on Android 8
     * and later a notification posts only to a registered channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001" ;

    /**
     * Blocks on up to three network downloads, which Android does not allow on the main thread;
     * createNotifAsyc runs it on a worker thread instead.
     */
    public void CreateLocalNotification(Context context, ResponseData responseData) {

        // <editor-fold defaultstate="collapsed" desc="Notification Required Params Initialization">
        int smallStatusBarResID = context.getResources().getIdentifier("statusbar_icon", "drawable", context.getPackageName());
        // getIdentifier returns 0 for a missing drawable, so both IDs are checked against zero
        // before use.
        int defIconResID = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

        Intent notificationIntent = new Intent(context, LocalNotificationReceiverActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The receiver activity rebuilds a ResponseData from this JSON, whose keys are the ones
        // the JSON constructor reads.
        notificationIntent.putExtra("ResponseData", responseData.ToJson());
        // A different action on each call keeps Android from matching this intent to an earlier
        // PendingIntent with request code 0, so each notification carries its own extras.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        notification.setAutoCancel(true);
        notification.setSound(soundUri);
        notification.setContentIntent(pendingIntent);
        // </editor-fold>

        if (smallStatusBarResID > 0)
            notification.setSmallIcon(smallStatusBarResID);

        Bitmap notifBigBG = null;
        Bitmap notifLogo = null;
        Bitmap smallNotifBg = null;

        // <editor-fold defaultstate="collapsed" desc="Big Notification, Background & Logo Parsing  ">
        if (responseData.getLargeImgUrl() != null) {
            try {
                // basePath and the image path are joined with no separator added, so basePath must
                // supply its own trailing separator; with the parser's default empty basePath the
                // image path alone must be a full URL.
                URL url = new URL(responseData.getBasePath() + responseData.getLargeImgUrl());
                InputStream input = url.openConnection().getInputStream();
                // decodeStream returns null for data it cannot decode, which leaves the image
                // unset just like a failed download.
                notifBigBG = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException exception) {
                // Leave the image unset.
            }
        }

        if (responseData.getBgImgUrl() != null) {
            try {
                URL url = new URL(responseData.getBasePath() + responseData.getBgImgUrl());
                InputStream input = url.openConnection().getInputStream();
                smallNotifBg = BitmapFactory.decodeStream(input);
                input.close();
            } catch (IOException exception) {
                // Leave the image unset.
            }
        }

        if (responseData.getIconUrl() != null) {
            try {

                URL url = new URL(responseData.getBasePath() + responseData.getIconUrl());

                InputStream input = url.openConnection().getInputStream();
                notifLogo = BitmapFactory.decodeStream(input);
                input.close();

            } catch (IOException exception) {
                // Leave the image unset.
            }
        } else {

            if (smallNotifBg != null) {
                // With no icon URL but a background image, the icon falls back to
                // notification_icon_transparent; an icon URL whose download failed keeps
                // notification_icon.
                defIconResID = context.getResources().getIdentifier("notification_icon_transparent", "drawable", context.getPackageName());
            }

        }
        // </editor-fold>

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        // <editor-fold defaultstate="collapsed" desc="Small Notification View Initialization">
        if (smallNotifBg != null) {
            contentView.setImageViewBitmap(R.id.small_notif_bg, smallNotifBg);
            // Transparent text keeps the title and message in the layout but invisible over the
            // background image.
            contentView.setTextColor(R.id.notify_title, Color.TRANSPARENT);
            contentView.setTextColor(R.id.notif_msg, Color.TRANSPARENT);
        } else {
            contentView.setTextColor(R.id.notify_title, Color.BLACK);
            contentView.setTextColor(R.id.notif_msg, Color.BLACK);
        }

        if (notifLogo != null) {
            contentView.setImageViewBitmap(R.id.notif_icon, notifLogo);
        } else {

            if (defIconResID > 0) {
                contentView.setImageViewResource(R.id.notif_icon, defIconResID);
            }

        }

        if (responseData.getTitle() != null) {
            contentView.setTextViewText(R.id.notify_title, responseData.getTitle());
        }
        if (responseData.getMessage() != null) {
            contentView.setTextViewText(R.id.notif_msg, responseData.getMessage());
        }
        // </editor-fold>

        RemoteViews expandedContentView = null;

        if (notifBigBG != null) {
            expandedContentView = new RemoteViews(context.getPackageName(), R.layout.big_notification_layout);
            expandedContentView.setImageViewBitmap(R.id.big_notif_bg, notifBigBG);
            if (responseData.getMessage() != null) {
                expandedContentView.setTextViewText(R.id.notif_msg_big, responseData.getMessage());
            }
        } else {
            expandedContentView = new RemoteViews(context.getPackageName(), R.layout.text_big_notification_layout);
            // Unlike the picture layout, the text-only layout gets the message without a null
            // check.
            expandedContentView.setTextViewText(R.id.notif_msg_big1, responseData.getMessage());
        }

        if (smallNotifBg != null) {
            expandedContentView.setImageViewBitmap(R.id.big_small_notif_bg, smallNotifBg);
            expandedContentView.setTextColor(R.id.notify_title_big, Color.TRANSPARENT);
            expandedContentView.setTextColor(R.id.notif_msg_big, Color.TRANSPARENT);
        } else {
            expandedContentView.setTextColor(R.id.notify_title_big, Color.BLACK);
            expandedContentView.setTextColor(R.id.notif_msg_big, Color.BLACK);
        }

        if (notifLogo != null) {
            expandedContentView.setImageViewBitmap(R.id.notif_icon_big, notifLogo);
        } else {
            if (defIconResID > 0) {
                expandedContentView.setImageViewResource(R.id.notif_icon_big, defIconResID);
            }
        }

        if (responseData.getTitle() != null) {
            expandedContentView.setTextViewText(R.id.notify_title_big, responseData.getTitle());

        }

        // Custom views need Android 4.1 or later; older versions get a plain title and text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Use the custom small and expanded layouts.
            notification.setCustomContentView(contentView);
            notification.setCustomBigContentView(expandedContentView);
        } else {
            notification.setContentTitle(responseData.getTitle());
            notification.setContentText(responseData.getMessage());

            if (smallStatusBarResID > 0) {
                notification.setSmallIcon(smallStatusBarResID);
            }
        }

        Notification notif = notification.build();


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID is drawn at random from 0 to 999 rather than derived from the data and is not
        // stored, so it cannot be used later to update or cancel this notification.
        int notificationID = new Random().nextInt(1000);

        manager.notify(notificationID, notif);
    }

    public void createNotifAsyc(final Context context, final ResponseData responseData){

        // Each call starts its own thread with a fresh LocalNotification, and nothing is shared
        // between calls.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                new LocalNotification().CreateLocalNotification(context,responseData);
            }
        });
        thread.start();

    }

}
