/*
 * Builds Android AlertDialogs for Unity scripts and reports taps back through UnitySendMessage.
 * Callers get the shared object from instance(). They must call setContext before any show method,
 * because every builder is created from that context. There are three forms: a two-button dialog,
 * a single-button dialog and a list of choices. Each form is created non-cancelable, so back or
 * outside taps do not dismiss it.
 */
package com.sylara.androidplugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Dialog bridge for Unity. Each button tap is reported to the Unity object "SylaraEventListener",
 * with the caller's DialogId so scripts can tell dialogs apart.
 */
public class Messages extends UnityPlayerActivity{

    /**
     * Shared instance; the constructor assigns it, so every new Messages replaces the previous one
     * here.
     */
    public static Messages instance;
    public Context context;
    /**
     * Holds the last dialog from the two message-box methods; the list dialog is not kept here.
     */
    Dialog mMessageBoxDialog;

    public Messages(){
        Messages.instance = this;
    }

    /**
     * Creates the instance lazily on first call. Looper.prepare throws if the calling thread
     * already has a looper; that exception is printed and creation continues.
     */
    public static Messages instance(){
        if (Messages.instance == null){
            try {
                Looper.prepare();
            } catch (Exception ex){
                ex.printStackTrace();
            }
            Messages.instance = new Messages();
        }
        return instance;
    }

    public void setContext(Context mContext){
        context = mContext;
    }

    public void showMessageBoxDialog(String Title, String Message, String AcceptButtonText, String CancelButtonText, final String DialogId) {
        // Uses the context from setContext; showing a dialog depends on it being an
        // activity-backed context.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title)
               .setMessage(Message)
               .setNegativeButton(CancelButtonText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                      UnityPlayer.UnitySendMessage("SylaraEventListener", "OnCancelButtonClick", DialogId);
               }
        })
        .setPositiveButton(AcceptButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                UnityPlayer.UnitySendMessage("SylaraEventListener", "OnAcceptButtonClick", DialogId);
            }
        })
        .setCancelable(false);
        mMessageBoxDialog = builder.create();
        mMessageBoxDialog.show();
    }

    public void showMessageBox(String Message, String Title, String ButtonText, final String DialogId){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title)
        .setMessage(Message)
        .setNeutralButton(ButtonText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   UnityPlayer.UnitySendMessage("SylaraEventListener", "OnNeutralButtonClick", DialogId);
               }
        })
        .setCancelable(false);
        mMessageBoxDialog = builder.create();
        mMessageBoxDialog.show();
    }

    /**
     * Unlike the other methods, no DialogId is sent. The listener receives the zero-based index of
     * the tapped item as text, so tapping the third name sends "2".
     */
    public void showListMessageBox(String Title, String[] ButtonNames){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title)
                .setItems(ButtonNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UnityPlayer.UnitySendMessage("SylaraEventListener", "OnListButtonClickEvent", Integer.toString(id));
                    }
                })
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
