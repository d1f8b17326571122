/*
 * Forwards the BPLN_LAUNCHER extra from the current Unity activity's intent to BPLNEventListener;
 * without extras the exception is swallowed and nothing is sent.
 */
package com.sylara.bpln;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class LaunchReceiver {


    public static void getLauncherData() {
        Intent intent = UnityPlayer.currentActivity.getIntent();
        Bundle extras = intent.getExtras();
        try {
            UnityPlayer.UnitySendMessage("BPLNEventListener","OnLaunchApplication",extras.getString("BPLN_LAUNCHER"));
        } catch(Exception ex){

        }

    }

}
