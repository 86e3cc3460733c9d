package com.daldano.portal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PortalMessagingService extends FirebaseMessagingService{
 public static final String CHANNEL="ivt_updates";
 /**
  * Repeated calls with the same id keep the user's channel settings.
  */
 public static void channel(Context c){NotificationManager m=(NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);NotificationChannel ch=new NotificationChannel(CHANNEL,"Institute updates",NotificationManager.IMPORTANCE_HIGH);ch.setDescription("Notices, challans and institute account updates");ch.enableVibration(true);ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);m.createNotificationChannel(ch);}
 /**
  * A new token drops the stored binding, so no notification shows until the page binds again.
  */
 @Override public void onNewToken(String token){super.onNewToken(token);SharedPreferences p=getSharedPreferences("ivt_push",MODE_PRIVATE);if(!token.equals(p.getString("token","")))p.edit().putString("token",token).remove("binding").apply();}
 /**
  * Shown only when enabled and when the stored, non-empty binding equals the message's binding.
  * The text is fixed; the payload supplies only the filtered url and the tag. A tag must be "ivt-"
  * plus digits, otherwise "ivt-update". A notification with the same tag replaces the earlier one,
  * and tag.hashCode as request code keeps one PendingIntent per tag.
  */
 @Override public void onMessageReceived(RemoteMessage message){Map<String,String>d=message.getData();SharedPreferences p=getSharedPreferences("ivt_push",MODE_PRIVATE);String b=p.getString("binding","");if(!p.getBoolean("enabled",true)||b.isEmpty()||!b.equals(d.get("binding")))return;NotificationManager m=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);channel(this);if(!m.areNotificationsEnabled()||m.getNotificationChannel(CHANNEL).getImportance()==NotificationManager.IMPORTANCE_NONE)return;String u=MainActivity.safeNotificationUrl(d.get("url"));Intent i=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);i.putExtra("notification_url",u);String tag=d.get("tag");if(tag==null||!tag.matches("ivt-[0-9]+"))tag="ivt-update";PendingIntent pi=PendingIntent.getActivity(this,tag.hashCode(),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification n=new Notification.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Northgate Academy").setContentText("A new institute update is available. Open the app to view it.").setStyle(new Notification.BigTextStyle().bigText("A new institute update is available. Open the app to view it.")).setContentIntent(pi).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE).build();m.notify(tag,0,n);}
}
