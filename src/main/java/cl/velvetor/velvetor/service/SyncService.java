/*
 * Runs one synchronization round each time its Timer fires. It pushes client changes with
 * ClientSyncService, then pulls server changes with ServerSyncService, using the credentials
 * stored in Login.jsonUsuario.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.login.Login;

import java.io.IOException;
import java.util.TimerTask;

import org.json.JSONException;

public class SyncService extends TimerTask {

    public static final String INSERT = "INSERT";
    public static final String UPDATE = "UPDATE";

    @Override
    public void run() {
        try {
            // If the client step throws, the server step is skipped for this round.
            ClientSyncService.processSyncFromClient(Login.jsonUsuario.getString("usuario"), Login.jsonUsuario.getString("clave"), null);
            ServerSyncService.processSyncFromServer(Login.jsonUsuario.getString("usuario"), Login.jsonUsuario.getString("clave"), null, null);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException | WebServiceException e) {
            e.printStackTrace();
            SyncManager.getInstance().notifySyncError(e.getMessage());
        }
    }
}
