/*
 * Shows a fragment listing records for the current fundo, fetched from AltaMuertoDAO and rendered
 * through AltaMuertoCustomCell. The list is first loaded sorted by "Ingreso". Choosing the
 * action_settings menu item opens a dialog, and the chosen label is passed back to the DAO as the
 * new sort key. A new adapter then replaces the old one. The fundo id is read from the shared
 * Aplicaciones.jsonFundo each time a query runs.
 */
package cl.velvetor.velvetor.areteos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.sqlite.AltaMuertoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class AltaMuertoHistorial extends Fragment {

    private ListView lvHistorial;
    private View rootView;

    public AltaMuertoHistorial(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_historial, container, false);
        lvHistorial = (ListView) rootView.findViewById(R.id.lvHistorial);
        try {
            // optInt gives 0 if jsonFundo lacks fundo_pg_id; if the DAO result has no "results"
            // array, the list is left without an adapter.
            JSONArray altas = AltaMuertoDAO.getAltaMuertos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Ingreso").getJSONArray("results");
            AltaMuertoCustomCell adapter = new AltaMuertoCustomCell(getActivity(), altas);
            lvHistorial.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
        return rootView;
    }
    private void ordenarPor(){
        // The labels double as sort keys: the clicked index, which, picks the string sent to the
        // DAO, e.g. which 0 sends "DIIO".
        final String[] items = {"DIIO", "Ingreso"};
        ShowAlert.selectItem("Ordenar por", items, getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONArray altas = AltaMuertoDAO.getAltaMuertos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), items[which]).getJSONArray("results");
                    AltaMuertoCustomCell adapter = new AltaMuertoCustomCell(getActivity(), altas);
                    // A fresh adapter is set because the existing one only reads the array it was
                    // built with.
                    lvHistorial.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;
        switch(id){
            case R.id.action_settings:
                ordenarPor();
                break;
            default:
                // Unhandled items go to the superclass so other handlers can still respond to
                // them.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_areteos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
