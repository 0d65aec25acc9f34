/*
 * Exercises the app's own service classes against the web service that AppDriver starts: login
 * checks, a full first download into the device, and a pushed local change that a second device,
 * simulated with a fresh database, then downloads. download() repeats the server-pull loop that a
 * first login runs.
 */
package cl.velvetor.velvetor.service;

import android.app.Application;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.sqlite.AplicacionDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.DatabaseManager;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.FechaSincronizacionDAO;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.SqLiteMan;
import cl.velvetor.velvetor.sqlite.UsuariosDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's own service layer against the web service stand-in (started by AppDriver). */
public class WebServiceTest extends AppDriver {

    /** What Login does on a first sync. */
    private static void download(String usuario, String clave) throws Exception {
        // The server reports how many pull rounds a full download takes, and each
        // processSyncFromServer call fetches one round.
        int n = ServerSyncService.getEstimatedSyncs(usuario, clave);
        for (int i = 0; i < n; i++) ServerSyncService.processSyncFromServer(usuario, clave, null, null);
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        JSONObject user = UsuariosService.getUsuario("admin", "admin123");
        assertEquals("Administrador", user.getString("rol"));
        // The user object returned includes the password and the organisation.
        assertEquals("admin123", user.getString("clave"));
        assertEquals(1, user.getInt("organizacion_id"));
        try {
            UsuariosService.getUsuario("admin", "wrong-password");
            fail();
        } catch (WebServiceException e) {
            assertEquals("Usuario o clave incorrectos", e.getMessage());
        }
    }

    @Test
    public void firstDownloadFillsTheDevice() throws Exception {
        download("operario", "operario1");
        JSONObject user = UsuariosDAO.getUsuarioLogin("operario", "operario1");
        assertEquals(2, user.getInt("usuario_pg_id"));
        assertEquals(17, AplicacionDAO.getAplicaciones().getJSONArray("results").length());
        assertTrue(AplicacionDAO.getAplicacionUsuario(2).getJSONArray("results").length() > 0);
        assertTrue(FundoDAO.getFundos().getJSONArray("results").length() >= 2);
        // The operario user is linked to exactly two fundos.
        assertEquals(2, FundoDAO.getFundoUsuario(2).getJSONArray("results").length());
        assertNotNull(FechaSincronizacionDAO.getFechaServerSync());
    }

    @Test
    public void pushedRowGetsItsServerIdAndReachesAnotherDevice() throws Exception {
        download("admin", "admin123");
        // Passing true queues each write, so the diio and the ganado give two pending changes.
        long diio = DiioDAO.postDiio(new JSONObject().put("isactive", "Y").put("diio", "7654321").put("eid", ""), true);
        long ganado = GanadoDAO.postGanado(new JSONObject().put("isactive", "Y").put("fecha_nacimiento", "2020-05-01 00:00:00")
                .put("tipo_ganado", "Vaca").put("diio_sqlite_id", diio).put("fundo_pg_id", 1).put("raza_pg_id", 1)
                .put("estado_reproductivo", "Vacía").put("estado_leche", "Seca"), true);
        assertEquals(2, ClientSyncDAO.getPendingSyncsCount());

        ClientSyncService.processSyncFromClient("admin", "admin123", null);

        // The push empties the queue and writes the server ids back into the local rows.
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
        JSONObject sent = GanadoDAO.getGanadoToSync((int) ganado);
        assertTrue(sent.getInt("ganado_pg_id") > 0);
        assertTrue(sent.getInt("diio_pg_id") > 0);

        // Another device: a fresh database, downloaded from the start.
        Application app = RuntimeEnvironment.getApplication();
        // Dropping the file and re-initialising DatabaseManager gives a new empty database;
        // without the re-init the DAOs would still use the old one.
        app.deleteDatabase("agapv");
        DatabaseManager.initializeInstance(new SqLiteMan(app));
        download("operario", "operario1");
        JSONObject received = GanadoDAO.getGanadoDiio("7654321");
        assertEquals("Vacía", received.getString("estado_reproductivo"));
        // The row that arrives carries the same server id that the push assigned.
        assertEquals(sent.getInt("ganado_pg_id"),
                GanadoDAO.getGanadoToSync(received.getInt("ganado_sqlite_id")).getInt("ganado_pg_id"));
    }
}
