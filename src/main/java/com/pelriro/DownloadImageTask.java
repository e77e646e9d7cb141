package com.pelriro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Params are, in order, a Magazine, a Context and a CoversListener. Covers are cached under
 * getFilesDir()/portadas.
 */
public class DownloadImageTask extends AsyncTask<Object, Void, Void> {

    private Bitmap portada;
    private CoversListener coversListener;
    private Context contexto;
    private String fname;
    private File archivoPortada;

    @Override
    protected Void doInBackground(Object... params) {
        Magazine revista = (Magazine) params[0];
        String imagenUrl = revista.getImageUrl();
        contexto = (Context) params[1];
        coversListener = (CoversListener) params[2];

        // Extrae el nombre del fichero asociado a la portada, modificando la extensión a JPGE antes de realizar el guardado
        String urlRevista =  revista.getUrl();
        // The extension is already cut off here, so the replace calls below only act on a dot left
        // earlier in the name; in most cases ".jpg" is appended.
        fname = urlRevista.substring(urlRevista.lastIndexOf("/") + 1, urlRevista.lastIndexOf("."));
        fname = fname.replace(".pdf", ".jpg");
        fname = fname.replace(".zip", ".jpg");
        if (!fname.endsWith(".jpg")) {
            fname += ".jpg";
        }

        try {
            descargaFichero(imagenUrl);
        }
        catch (Exception e) {
            Log.w("doInBackground", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    private void descargaFichero(String imagenUrl) {

        String pathCompletoFichero = contexto.getFilesDir() + "/portadas/" + fname;
        try {
            archivoPortada = new File(pathCompletoFichero);
            // A cached cover is decoded from disk and not downloaded again.
            if (archivoPortada.exists()) {
                // Si ya existe el archivo de la portada lo leemos a través de un Bitmap
                portada = BitmapFactory.decodeFile(pathCompletoFichero);
            }
            else {
                // además de crear un InputStream, descomprimimos los datos guardandolos en un Bitmap
                try {
                    // decodeStream gives null for data it cannot decode; onPostExecute then saves nothing.
                    portada = BitmapFactory.decodeStream(new URL(imagenUrl).openStream());
                }
                catch (MalformedURLException e) {
                    Log.w("malformedUrlPortada", e.getMessage());
                    e.printStackTrace();
                }
                catch (IOException e) {
                    Log.w("descargaPortada", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            Log.w("leerPortada", e.getMessage());
            e.printStackTrace();
        }
    }

    protected void onPostExecute(Void result) {
        try {
            // llama al método graba para guardar los datos leidos de la portada en nuestro dispositivo
            if (!archivoPortada.exists() && portada != null) {
                graba(portada);
                coversListener.callback("progreso");
            }
        }
        catch (Exception e) {
            Log.w(".onPostExecute", "No ha sido posible cargar la portada");
            e.printStackTrace();
        }
    }

    private void graba(Bitmap portada) {
        File dir = new File(contexto.getFilesDir() + "/portadas");
        try {
            if(!dir.exists()) {
                // mkdir creates a single level, which is enough because getFilesDir() already
                // exists.
                dir.mkdir();
            }
            File file = new File(dir, fname);
            FileOutputStream fOut = new FileOutputStream(file);

            // The quality value 100 asks for the best JPEG quality.
            portada.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (FileNotFoundException e) {
            Log.w(".graba", e.getMessage());
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.w(".graba", e.getMessage());
            e.printStackTrace();
        }
    }

}
