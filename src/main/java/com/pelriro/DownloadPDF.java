/*
 * Downloads one magazine's file from S3 through TransferUtility and drives the catalog cell's
 * progress UI. startDownload looks up the cell's views, switches them to the downloading look,
 * starts the transfer and registers a TransferListener. Progress events update the bar and text on
 * the UI thread when the context is an Activity. Completion unzips ".zip" files and reports
 * "magazine_download" plus the file name to the CoversListener, and cancel or failure restores the
 * cell's buttons. The cancel button cancels the transfer by the id saved from the observer.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.pelriro.itfebooks.R;

import java.io.File;

/**
 * Class: DownloadPDF
 * Description: Clase con los métodos necesarios para la descarga de un pdf
 * desde los servidores de AMAZON.
 */
class DownloadPDF {
    private TransferUtility transferUtility;
    private TextView percentage_text;
    Context context;
    private Magazine magazine;
    private int idDownload;
    private CoversListener coverListener;
    private ProgressBar progressBar;
    private Button botonCancelar;
    private Button botonInfo;
    private ImageView spinnerImage;
    Utils util;


    DownloadPDF(Context context, Magazine magazine, CoversListener coverListener)    {
        this.context = context;
        this.magazine = magazine;
        this.coverListener = coverListener;
        util = new Utils(this.context);
        // The TransferUtility comes from Utils, built with the same context as this object.
        transferUtility = util.getTransferUtility(this.context);
    }

    /**
     * Method: startDownload
     * @param v
     * Parámetros de entrada:    v = Vista inflada en la que se pueden encontrar los botones.
     * Descripción:    Método encargado de iniciar la descarga de un pdf. Establece el fichero,
     * el nivel de la barra de progreso y setea las imágenes para que aparezca el icono
     * correspondiente.
     */

    void startDownload(View v) {
        // v must be the inflated cell holding all five views looked up here, because findViewById
        // returns null for a missing id and the calls below would then throw.
        Resources res = context.getResources();
        percentage_text = (TextView) v.findViewById(R.id.text_percentage);
        progressBar = (ProgressBar) v.findViewById(R.id.caja_cat_progress);
        botonCancelar = (Button) v.findViewById(R.id.caja_cat_btn_desc);
        botonInfo = (Button) v.findViewById(R.id.caja_cat_btn_info);
        spinnerImage = (ImageView) v.findViewById(R.id.caja_cat_cortina);
        progressBar.setProgressDrawable(res.getDrawable(R.drawable.my_progress));
        percentage_text.setText("0 %");
        botonCancelar.setBackgroundResource(R.drawable.custom_button_info);
        botonCancelar.setTextColor(Color.WHITE);
        botonCancelar.setText(R.string.wait);

        percentage_text.setVisibility(View.VISIBLE);
        botonInfo.setVisibility(View.INVISIBLE);
        botonCancelar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        spinnerImage.setVisibility(View.VISIBLE);


        // The transfer always writes to a name with only "jpg" replaced, so a ".zip" is stored
        // under its own name and unpacked on completion. For zip names, pathOnDevice instead names
        // the ".pdf" with the same base name.
        String nameLocalFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + magazine.getNamePDF().replace("jpg", "pdf");
        if (magazine.getNamePDF().contains("zip")) {
            magazine.setPathOnDevice(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + magazine.getNamePDF().replace("zip", "pdf"));
        } else {
            magazine.setPathOnDevice(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + magazine.getNamePDF().replace("jpg", "pdf"));
        }
        File file = new File(nameLocalFile);
        // IN_PROGRESS marks the download as running. Completion, cancel and failure all set
        // DOWNLOADED, which here only means that it is no longer running.
        magazine.setDescarga_completada(Magazine.IN_PROGRESS);
        // The object key is the "itfebooks" prefix plus the file name, e.g.
        // "itfebooks/issue12.zip"; the observer's id is kept so the cancel button can stop this
        // transfer.
        TransferObserver observer = transferUtility.download(
                "documents-bucket.example",        /* El nombre de nuestro bucket */
                "itfebooks" + "/" + magazine.getNamePDF(),    /* La clave del objeto */
                file
        );
        idDownload = observer.getId();

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                Log.d("ContentValues", "onStateChanged: " + id + ", " + state);
                // Only COMPLETED, CANCELED and FAILED change anything; other states are just
                // logged.
                if (state == TransferState.COMPLETED) {
                    if (magazine.getNamePDF().contains("zip")) {
                        // Zip archives are unpacked into the Downloads folder before the listener
                        // is told the download finished.
                        util.unpackCodecZip(String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)), magazine.getNamePDF());
                    }
                    magazine.setDescarga_completada(Magazine.DOWNLOADED);
                    coverListener.callback("magazine_download" + magazine.getNamePDF());
                } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                    // On cancel or failure the cell returns to its idle look: the info button
                    // shows again, progress and spinner are hidden, and the cancel button becomes
                    // an empty download button.
                    magazine.setDescarga_completada(Magazine.DOWNLOADED);
                    botonInfo.setVisibility(View.VISIBLE);
                    percentage_text.setVisibility(View.INVISIBLE);
                    spinnerImage.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    botonCancelar.setBackgroundResource(R.drawable.custom_button_download);
                    botonCancelar.setText("");
                }
            }

            @Override
            public void onProgressChanged(int id, final long bytesCurrent, final long bytesTotal) {
                Log.d("ContentValues", String.format("onProgressChanged: %d, total: %d, current: %d", id, bytesTotal, bytesCurrent));
                // bytesTotal is 0 until the size is known, and skipping that case avoids a
                // division by zero.
                if (bytesTotal != 0) {
                    // Multiplying before dividing keeps integer precision: 2,500,000 of 10,000,000
                    // bytes gives 25.
                    final int dl_progress = (int) ((bytesCurrent * 100) / bytesTotal);
                    Activity activity = null;
                    // Views are only updated when the context is an Activity; otherwise progress
                    // is only logged.
                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(dl_progress);
                                // Sizes use 1,000,000 bytes per MB, so 2,500,000 of 10,000,000
                                // bytes reads "2.5MB de" and "10.0MB" on two lines, with the
                                // default locale's decimal separator.
                                percentage_text.setText(String.format("%.1fMB de\n" + "%.1fMB", (float) bytesCurrent / 1000000, ((float) bytesTotal / 1000000)));
                                // Once a zip has fully arrived, the text switches to
                                // "Instalando..." until the COMPLETED state unpacks it.
                                if (magazine.getNamePDF().contains("zip") && (bytesCurrent == bytesTotal)) {
                                    percentage_text.setText("Instalando...");
                                }
                                Log.d("Pogress ->", String.valueOf(dl_progress));
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e("ContentValues", "onError: " + id, ex);
            }
        });

        botonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels by the id saved when the transfer started; the resulting CANCELED state
                // is handled by the branch above.
                transferUtility.cancel(idDownload);
            }
        });
    }
}
