/*
 * Starts the player activity in a new task for any broadcast delivered here, ignoring the intent's
 * action and extras.
 */
package com.renmetor.android.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent playerIntent = new Intent(context, RenmetorAndroidPlayerActivity.class);
        // Starting from a receiver context needs a new task.
        playerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(playerIntent);
    }

}
