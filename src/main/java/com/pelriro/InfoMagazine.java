/*
 * Shows a magazine's title and description from the launching Intent, plus extended information
 * fetched as JSON from urlInfoExtendida with the magazine id appended. onCreate reads the id,
 * waits for the fetch before inflating the layout and fills the three text views. Any touch closes
 * the screen after telling ActivityMain not to refresh.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelriro.itfebooks.R;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoMagazine extends Activity {
    public static final String IDE_INFO = "ide_info";
    public static final String TITULO_INFO = "titulo";
    public static final String DESCRIPCION_INFO = "descripcion";


    private String ide = "";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode checks on the main thread, where getAllData waits for the fetch.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        String data;
        Intent intent = getIntent();
        ide = intent.getStringExtra(IDE_INFO);
        data = getAllData();
        setContentView(R.layout.info_magazine);
        TextView tTitulo =  (TextView)findViewById(R.id.titulo_magazine);
        TextView tDescripcion =  (TextView)findViewById(R.id.descripcion_info_magazine);
        TextView tInfo =  (TextView)findViewById(R.id.info_info_magazine);
        tTitulo.setText(intent.getStringExtra(TITULO_INFO));
        tDescripcion.setText(intent.getStringExtra(DESCRIPCION_INFO));
        tInfo.setText(data);
    }

    private String getAllData () {
        String data = "";
        String url = getApplicationContext().getResources().getString(R.string.urlInfoExtendida);
        String JSONRespuesta = "";
        try {
            // get() blocks until the AsyncTask's background fetch returns, so onCreate waits here.
            // If the wait is interrupted or fails, the response stays "".
            JSONRespuesta=new getData().execute(url+ide).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        try {
            // A failed request leaves the response empty, and the JSONObject constructor then
            // throws a JSONException, so the info stays empty.
            JSONObject jsonInfo = new JSONObject(JSONRespuesta);
            // Only the "informacionExtendida" field is shown; a response without it throws and
            // leaves data empty.
            data = jsonInfo.getString("informacionExtendida");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private class getData extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            return Utils.leerJSON(urls[0]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event, including the first down, closes the screen; returning false reports
        // the event as not consumed.
        ActivityMain.setShouldRefresh(false);
        finish();
        return false;
    }
}
