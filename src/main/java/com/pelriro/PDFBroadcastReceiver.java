/*
 * Handles DownloadManager completion broadcasts by looking up the finished download by its id. For
 * a successful download whose source URI matches, it unzips zip files into the app folder on
 * external storage. It then reports the local path to the shared CoversListener and sends a local
 * broadcast so the download queue moves on. The listener is static, so setListener on any instance
 * sets it for all instances, and it must be set before a matching download finishes.
 */
package com.pelriro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelriro.itfebooks.R;

/**
 * Reacts to DownloadManager completions and handles only downloads whose URI contains "pelriro"
 * or "itbook".
 */
public class PDFBroadcastReceiver extends BroadcastReceiver {

    private static CoversListener coverListener;
    Utils utils;


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        utils = new Utils(context);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Defaults to 0 when the intent carries no download id extra.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            //Consulta el estado de la descarga con el id de la descarga
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(query);

            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {

                    String urlString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

                    if((urlString.contains("pelriro"))||urlString.contains("itbook")) {
                        // Local file path of the download. For /storage/emulated/0/App/issue.zip,
                        // the text after the last slash, issue.zip, is the name passed to
                        // unpackCodecZip together with the app folder.
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        // Unpack the .zip
                        if (uriString.contains("zip"))
                            utils.unpackCodecZip(Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name), uriString.substring(uriString.lastIndexOf("/") + 1));


                        // Se pasa el path completo del fichero descargado.
                        coverListener.callback("magazine_download"+uriString);

                        // Avisa para continuar con la cola de descargas.
                        Intent queueIntent = new Intent();
                        // The callback just before this gets magazine_download joined directly to
                        // the full path with no separator. This intent carries only the ID extra
                        // queueDownload and goes out through LocalBroadcastManager, so only
                        // receivers registered in this process get it.
                        queueIntent.putExtra("ID", "queueDownload");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(queueIntent);
                    }

                } else {
                    cursor.getInt(columnIndex);
                }
            }
            // Closed whether or not a row was found and whether or not the download succeeded.
            cursor.close();
        }
    }
    public void setListener(CoversListener listener) {
        PDFBroadcastReceiver.coverListener = listener;
    }
}
