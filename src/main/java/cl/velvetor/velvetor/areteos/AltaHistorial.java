/*
 * Lists the alta rows of the current fundo, starting with the "Hoy" filter and the "Ingreso"
 * order. The options menu picks another date filter, and a dialog then picks the order, so a new
 * query always gets both. Each query builds a fresh AltaCustomCell over the result array and puts
 * the row count in the activity title.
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
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaHistorial extends Fragment {
    private ListView lvHistorial;
    private JSONArray array;
    private View v;
    private AltaCustomCell adapter;
    /**
     * The dialog lists these entries, and its chosen index selects the order argument, so index 1
     * means "Ingreso".
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.activity_historial, container, false);

// Inicializando los objetos
        lvHistorial = (ListView) v.findViewById(R.id.lvHistorial);

        // Ya que queremos mostrar el historial este fragmento se encargará de ejecutar el getCandidatos con el date filter predeterminado
        getCandidatos("Hoy", 1);
        setHasOptionsMenu(true);
        return v;
    }

    /**
     * On a JSONException the previous adapter and title stay, since both are replaced only after
     * the results array is read.
     */
    private void getCandidatos(String dateFilter, int which) {
        try {
            JSONObject jsonCandidatos = AltaDAO.getAltas(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), dateFilter, items[which]);
            array = jsonCandidatos.getJSONArray("results");
            adapter = new AltaCustomCell(getActivity(), array);
            lvHistorial.setAdapter(adapter);
            setTitle();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    // Llamada cada vez que cambia el conteo del array
    private void setTitle() {
        getActivity().setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    // Filtra por Hoy/Todos y pregunta el criterio de orden
    private void ordenarPor(final String dateFilter) {
        ShowAlert.selectItem("Ordenar por", items, getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean value = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_hoy:
                ordenarPor("Hoy");
                break;
            case R.id.action_todos:
                ordenarPor("Todos");
                break;
            default:
                value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_date_filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
