/*
 * Started service that turns completed DownloadManager downloads into unpacked folders under the
 * app's files directory. Each start command clears the "downloading" preferences, registers the
 * inner receiver if it is not registered yet, and fetches DownloadManager. The receiver stores an
 * id and zip name from each PASA_DATOS broadcast in descargas. On a completion broadcast with a
 * stored id, it checks that the folder and the zip stay inside the files directory and hands the
 * opened download to an AsyncTask. The task copies it to the zip and extracts it if every entry
 * stays inside the folder. It then removes the matching preference key, broadcasts the magazine
 * name and shows a toast.
 */
package com.pelriro;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class BroadcastService extends Service {
	private static final String TAG = "ServicioBroadcast";
	/**
	 * Assigned on every start command; the receiver uses it to open a completed download by its
	 * id.
	 */
	private DownloadManager downloadManager = null; // Referencia a DownloadManager que se utilizara
	/**
	 * Filled only by PASA_DATOS broadcasts and never pruned here, so a completion is handled only
	 * if its id was announced earlier.
	 */
	private ArrayList<DataService> descargas = new ArrayList<DataService>(); // ArrayList que guardara las revistas que se van descargando
	private BroadCastPersonalizado broadcast = null;
    
	@Override
	public void onCreate() {		
		super.onCreate();
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	this.unregisterReceiver(broadcast);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Es preciso vaciar SharedPreferences downloading de revistas sin descargar
		SharedPreferences sharedPref = this.getSharedPreferences("downloading", Context.MODE_PRIVATE);		
		SharedPreferences.Editor editorPref = sharedPref.edit();
		editorPref.clear();
		editorPref.commit();
		
		IntentFilter filter = new IntentFilter();		
		// The receiver is registered on the first start command only; onDestroy unregisters it.
		if (this.broadcast == null) {
			this.broadcast = new BroadCastPersonalizado();
			
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			filter.addAction("es.itbook.pmclone2.PASA_DATOS");
			this.registerReceiver(broadcast, filter);
		}

		this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);		
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service is driven only through start
		// commands.
		return null;
	}

	private class BroadCastPersonalizado extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {			
			String action = intent.getAction();
			File dir = null;
			File archivoZip = null;			
			ArrayList<String> pass = new ArrayList<String>();
			
			// The value is -1 when the extra is absent; only the completion branch uses it.
			long downloadIDRecibido = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				for (DataService valorDatos : descargas) {
					long valorRef = valorDatos.getReferenciaRevista();				
					if (valorRef == downloadIDRecibido) {					
						String nombreZIP = valorDatos.getNombreZip();
						// For nombreZip "abc.zip" the folder is filesDir/Dir_abc and the zip goes
						// to filesDir/Dir_abc/abc.zip.
						dir = new File(getFilesDir() + "/" + valorDatos.getCarpeta());
						archivoZip = new File(dir, nombreZIP);
						// A name holding "../" resolves outside its base, so the entry is skipped
						// before anything is created or deleted.
						if (!dentroDe(getFilesDir(), dir) || !dentroDe(dir, archivoZip)) {
							Log.w("ServicioBroadcast.BroadCastPersonalizado", "Ruta de descarga no valida: " + nombreZIP);
							continue;
							}
						dir.mkdir();	
						// Any earlier zip with the same name is removed before the task writes the
						// new copy.
						archivoZip.delete();
						
						try {
				            // Throws FileNotFoundException when the download cannot be opened;
				            // that case is only logged.
				            ParcelFileDescriptor file = downloadManager.openDownloadedFile(valorRef);
				            
		                	// The task reads index 0 as the zip path and index 1 as the folder to
		                	// extract into.
		                	pass.add(dir + "/" + nombreZIP);
		            		pass.add(dir.toString());
		            	// El guardado y la descompresion se realizan en segundo plano
		            	new Asincrona().execute(file, archivoZip, pass, context, valorDatos.getCarpeta());
						}
			            catch (FileNotFoundException e) {
							Log.w("ServicioBroadcast.BroadCastPersonalizado", e.getMessage());
							e.printStackTrace();
							}
						}
					}
				}
			else if ("es.itbook.pmclone2.PASA_DATOS".equals(action)
					&& !intent.getBooleanExtra("finServicio", false)) {
				// Reached only for PASA_DATOS intents whose finServicio extra is false or missing;
				// setNombreZip also derives the Dir_ folder.
				DataService valorDatos = new DataService();
				valorDatos.setNombreZip(intent.getStringExtra("nombreZipRevistaDifusion"));
				valorDatos.setReferenciaRevista(intent.getLongExtra("referenciaRevistaDifusion", -1));
				
				descargas.add(valorDatos);
				}
			}
		}
			
		/**
		 * Parameters by position: 0 is the download descriptor, 1 the target zip file, 2 the path
		 * list, 3 the context and 4 the folder name.
		 */
		private class Asincrona extends AsyncTask<Object, Void, File> {
			/**
			 * These fields are set in doInBackground and read later in onPostExecute on the main
			 * thread.
			 */
			Context contexto = null;
			ArrayList<String> passPath;
			String revistaId = "";
			
            @Override
            protected File doInBackground(Object... params) {
            	contexto = (Context) params[3];
            	revistaId = (String) params[4];
            	
            	ParcelFileDescriptor file = (ParcelFileDescriptor) params[0];
            	File dir = (File) params[1];
            	
		        FileInputStream fis = null;
		        FileOutputStream fos = null;
		        byte[] buffer = new byte[1024];
            	
		        int numero;
		        
		        passPath = (ArrayList<String>) params[2];
		        try {
					// AutoCloseInputStream closes the descriptor when the stream is closed.
					fis = new ParcelFileDescriptor.AutoCloseInputStream(file);
			        fos = new FileOutputStream(dir);
		            // Copies in 1 KB chunks until read returns -1 at the end of the download.
		            while ((numero = fis.read(buffer)) > 0) {
		            	fos.write(buffer, 0, numero);
		            	}
		            fos.flush();
		            fos.close();
		            fis.close();
                	} 
		        catch (IOException e) {
					// A failed copy is only logged; extraction is still attempted on whatever
					// bytes were written.
					Log.w("ServicioBroadcast.graba", e.getMessage());
					e.printStackTrace();
					}
				Log.d("ServicioBroadcast Asincrona", "--- Finaliza el guardado");
				
                // Only paths ending in ".zip" are opened as archives; any other file is just
                // saved.
                if (passPath.get(0).endsWith(".zip")) {
					try {
						ZipFile zipFile = new ZipFile(passPath.get(0));
						if (zipFile.isEncrypted()) {
							zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
							}
						// One entry such as "../x" blocks the whole extraction, because every
						// header is checked first.
						if (entradasDentroDe(zipFile, new File(passPath.get(1)))) {
						    Log.d("ServicioBroadcast Asincrona", "--- Inicia la descomresion");
							zipFile.extractAll(passPath.get(1));
						    Log.d("ServicioBroadcast Asincrona", "--- Finaliza la descomresion");
							}
						else {
							Log.w("ServicioBroadcast Asincrona", "El ZIP contiene rutas fuera de la carpeta de destino");
							}
						}
					catch (ZipException e) {
						Log.w("ServicioBroadcast Asincrona", e.getMessage());
						e.printStackTrace();
						}
					}
                // onPostExecute ignores this value and works from passPath instead.
                return dir;
            	}
            
            protected void onPostExecute(File applist) {
            	Log.w("ServicioBroadcast OnPostExecute", "Entra al onPostExecute");            	
            	super.onPostExecute(applist);            	
            	
//              Este es el nombre del fichero ZIP sin extension
            	String nombreRevista = DataService.sinExtension(passPath.get(0).substring(passPath.get(0).lastIndexOf("/") + 1));
            	
            	// The name is the zip name without its extension, for example "abc" for
            	// ".../Dir_abc/abc.zip".
            	cambiaPreferencias(nombreRevista);
            	refrescaVista(nombreRevista);
            	
            	Toast.makeText(contexto, "Termina -> " + nombreRevista, Toast.LENGTH_LONG).show();
            	}
        	}
				
		/**
		 * Finds the key through revistasEnDescarga and commits its removal synchronously.
		 */
		private void cambiaPreferencias(String nombreRevista) {
			Log.w("ServicioBroadcast cambiaPreferencias", "Entra al cambiaPreferencias");
			
            // Eliminamos el elemento cuyo valor coincide con nombreRevista en SharedPreferences downloading
            String valorRef = revistasEnDescarga(nombreRevista);
        	SharedPreferences sharedPref = this.getSharedPreferences("downloading", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editorPref = sharedPref.edit();
        	editorPref.remove(valorRef);
        	editorPref.commit();
			}

		private void refrescaVista(String nombreRevista) {
    		ArrayList<String> revistaNueva = new ArrayList<String>();
    		revistaNueva.add(nombreRevista);
    		
            // The broadcast is implicit and carries the single name in a list under
            // "revistaNueva".
            Intent intent = new Intent();
            intent.setAction("recargaObjetosRevistas");
            intent.putStringArrayListExtra("revistaNueva", revistaNueva);
            this.sendBroadcast(intent);    
            
            }
		
		// metodo que comprueba que archivo queda dentro de la carpeta base
		private boolean dentroDe(File base, File archivo) {
			// Canonical paths resolve ".." and links. Appending the separator keeps "/f/Dir_a2"
			// from matching a base of "/f/Dir_a". An IOException counts as outside.
			try {
				String rutaBase = base.getCanonicalPath();
				String ruta = archivo.getCanonicalPath();
				return ruta.equals(rutaBase) || ruta.startsWith(rutaBase + File.separator);
				}
			catch (IOException e) {
				return false;
				}
			}

		// metodo que comprueba que todas las entradas del ZIP quedan dentro de destino
		private boolean entradasDentroDe(ZipFile zipFile, File destino) throws ZipException {
			// Each header name is joined to destino and checked with the same canonical-path rule.
			for (Object cabecera : zipFile.getFileHeaders()) {
				String nombre = ((FileHeader) cabecera).getFileName();
				if (!dentroDe(destino, new File(destino, nombre))) {
					return false;
					}
				}
			return true;
			}

		// metodo que devuelve la clave de la revista en descarga cuyo valor coincide con nombreRevista
		private String revistasEnDescarga(String nombreRevista) {
        	// If several values match, the key seen last in the map wins.
        	String valorRef = "";
        	SharedPreferences sharedPref = this.getSharedPreferences("downloading", Context.MODE_PRIVATE);
        	Map<String, ?> claves = sharedPref.getAll();
        	
			if (claves != null) {
		        for(Map.Entry<String, ?> entry : claves.entrySet()){
		            // Values are compared as strings, ignoring case.
		            if (entry.getValue().toString().equalsIgnoreCase(nombreRevista)) {
		            	valorRef = entry.getKey();
		            	}
		        	Log.d("ServicioBroadcast" + "revistasEnDescarga",
		        			"--- " + entry.getKey() + ": " + entry.getValue().toString());
		        	}
			}
			return valorRef;
		}
		}
