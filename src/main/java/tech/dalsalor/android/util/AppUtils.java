package tech.dalsalor.android.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.MenuItem;

import androidx.core.app.NotificationCompat;

import java.util.Map;
import java.util.Set;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.BluetoothListActivity;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Encodes with the platform default charset. An empty string throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte getFirstByte(final String from) {
        return from.getBytes()[0];
    }

    /**
     * Result is truncated. Example: 10 dp at density 1.5 gives 15 px, and 11 dp gives 16 (16.5
     * truncated).
     */
    public static int dpToPx(int dp, Context context) {
        // Converts dp into its equivalent px
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static void setMenuItemFont(Context context, MenuItem item, Typeface dialogFont) {
        SpannableString title = new SpannableString(item.getTitle());
        // The span covers the whole title, so the font applies to every character.
        title.setSpan(new CustomTypefaceSpan("", dialogFont), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    public static void showNotification(Context context, String contentTitle, String contentText) {


        // The app name is used as the visible channel name. The channel id itself is "1".
        String channelName = context.getString(R.string.app_name);
        //Creamos un objeto de NotificationManager el cual se encargará de enviar la notificación.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int NOTIFICATION_ID = 50;
        Intent intent = new Intent(context, BluetoothListActivity.class);
        intent.putExtra("bluetooth_disconnected", NOTIFICATION_ID);
        // The same id is the request code and the notify id, so a new call replaces the shown
        // notification. FLAG_CANCEL_CURRENT drops the earlier PendingIntent so the new extras are
        // used.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A partir de Oreo hay que crear un canal de notificación
            if (mNotificationManager != null && mNotificationManager.getNotificationChannel("1") == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("1", channelName, importance);
                // Habilitar la vibración.
                mChannel.enableVibration(true);
                // Establecer el patrón para las vibraciones
                long[] vibra = {100, 200, 300, 400, 500, 400, 300, 200, 400};
                mChannel.setVibrationPattern(vibra);
                // Registrar el canal de la notificación
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mBuilder = new NotificationCompat.Builder(context, "1");
            mBuilder.setContentTitle(contentTitle);
            mBuilder.setSmallIcon(R.drawable.ic_notification_innobot); // esto es obligatorio
            mBuilder.setContentText(contentText);
            mBuilder.setAutoCancel(true);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setColor(Color.WHITE);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setGroupSummary(true);
            mBuilder.setLocalOnly(true);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(contentTitle);
            mBuilder.setSmallIcon(R.drawable.ic_notification_innobot); // esto es obligatorio para que se vea algo
            mBuilder.setContentText(contentText);
            mBuilder.setAutoCancel(true);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setColor(Color.WHITE);
            mBuilder.setContentIntent(pendingIntent);
        }

        mBuilder.setTicker(contentText);

        mBuilder.addAction(R.drawable.adapter_ic_bluetooth_blue, context.getString(R.string.action_connect), pendingIntent);

        // Establecer el patrón para las vibraciones
        long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
        mBuilder.setVibrate(vibrationPattern);

        // Construir la notificación
        Notification notification = mBuilder.build();
        // Enviar notificación
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Copia las preferencias compartidas desde un objecto SharedPreferences a otro objeto SharedPreferences
     *
     * @param source      Objeto SharedPreferences desde donde se copiarán las preferencias
     * @param destination Objeto SharedPreferences donde se escribirán las preferencias copiadas de la source
     */
    public static void copyPreferences(final SharedPreferences source, final SharedPreferences destination) {
        final SharedPreferences.Editor mEditor = destination.edit();
        // The clear happens before the puts when the editor is applied, whatever the call order.
        mEditor.clear(); // borra todo antes de copiar

        Map<String,?> keys = source.getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            if(value instanceof Boolean) {
                mEditor.putBoolean(key, (Boolean)value);
            } else if(value instanceof Float) {
                mEditor.putFloat(key, (Float)value);
            } else if(value instanceof Integer) {
                mEditor.putInt(key, (Integer)value);
            } else if(value instanceof Long) {
                mEditor.putLong(key, (Long)value);
            } else if(value instanceof String) {
                mEditor.putString(key, ((String)value));
            } else if(value instanceof Set) {
                // getAll() returns string sets as Set<String>.
                @SuppressWarnings("unchecked")
                Set<String> strings = (Set<String>) value;
                mEditor.putStringSet(key, strings);
            }
        }

        // apply() writes asynchronously, so a read of the file right after may still see the old
        // state.
        mEditor.apply();
    }

    /**
     * Registers a receiver for the app's own events that other apps' broadcasts cannot reach: not
     * exported from API 33, and before that guarded by a signature permission of this app.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Called when a screen is destroyed: each link that still reports to its handler stops doing
     * so. A screen resumed in the meantime has already handed over its own handler, which stays.
     *
     * @param bluetooth the classic link the screen handed its handler to, or null
     */
    public static void releaseLinkHandler(Bluetooth bluetooth, Handler handler) {
        if (bluetooth != null && bluetooth.handler == handler) bluetooth.handler = null;
        if (BluetoothLE.getInstance().handler == handler) BluetoothLE.getInstance().handler = null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // para obtener una lista de servicios en ejecución
        assert manager != null;
        // Integer.MAX_VALUE requests the whole list with no limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // getClassName() devuelve el nombre completo de la clase del servicio
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true; // el servicio ya está corriendo
            }
        }
        return false; // el servicio no estaba corriendo
    }

}
