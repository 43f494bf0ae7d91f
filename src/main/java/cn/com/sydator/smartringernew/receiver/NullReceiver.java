package cn.com.sydator.smartringernew.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Does nothing: it is only the show intent of the alarm clock that MainActivity sets. */
public class NullReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
