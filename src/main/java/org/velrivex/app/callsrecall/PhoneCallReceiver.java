package org.velrivex.app.callsrecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Starts RecordService when a call goes off-hook and stops it when the phone is idle again; the
 * direction and number come from the ringing or new outgoing call before it.
 */
public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * These are static so the values outlive this receiver instance, which is made per broadcast.
     * They keep the previous call's values when no ringing or outgoing broadcast came first.
     */
    private static String sDirection;
    private static String sNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent service = new Intent(context, RecordService.class);
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            sDirection = "to";
            sNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            sDirection = "from";
            sNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            service.putExtra(RecordService.EXTRA_DIRECTION, sDirection);
            service.putExtra(RecordService.EXTRA_PHONE_NUMBER, sNumber);
            context.startService(service);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Idle asks for a stop whether or not the service was ever started.
            context.stopService(service);
        }
    }
}
