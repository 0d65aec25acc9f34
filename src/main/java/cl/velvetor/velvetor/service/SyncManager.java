/*
 * Holds one lazily created shared instance that routes sync errors to the UI. A caller registers
 * an Android Handler, and sync code posts error messages to it with code SYNC_ERROR.
 * activitySyncError instead shows an alert directly in a given Context.
 */
package cl.velvetor.velvetor.service;

import android.content.Context;
import android.os.Handler;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.utils.ShowAlert;

public class SyncManager{

    private static SyncManager instance;
    private Handler handler;

    public static SyncManager getInstance() {
        if (instance == null){
            instance = new SyncManager();
        }
        return instance;
    }

    public static final int SYNC_ERROR = 102;

    public void setHandler(Handler handler){
        this.handler = handler;
    }

    /**
     * Drops the error silently when no handler has been set; otherwise it prefixes a fixed Spanish
     * notice and posts the text to the handler's thread.
     */
    void notifySyncError(String error){
        if(null != handler){
            handler.obtainMessage(SYNC_ERROR, "ERROR DE SINCRONIZACIÓN.\n" + "Favor contactar inmediatamente con el administrador del sistema.\n" + error).sendToTarget();
        }
    }

    public void activitySyncError(Context ctx, String error){
        ShowAlert.showAlert(ctx.getString(R.string.error), error, ctx);
    }

}
