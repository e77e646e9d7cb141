/*
 * Downloads the magazine catalog and its category list from JSON feeds on a background task, hands
 * the result to ManagerMagazines and then notifies the CoversListener. startCatalogDownload first
 * marks the manager's catalog as unfinished. DescargarCatalogo parses the feeds off the UI thread
 * into the catalog list, the categories list and sub_map. Its onPostExecute publishes them on the
 * UI thread and shows a dialog when no magazine was read. DescargarPortada loads one cover, from
 * the app's files directory if a copy exists or from its URL otherwise, and writes new covers back
 * to that directory before signalling progress.
 */
package com.pelriro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.pelriro.itfebooks.R;
import com.pelriro.util.IabHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadMagazines {
	private final String TAG = "Download Magazines";
	private static final int ALERT = 2;
	private static final int SALIR = 3;
	private static final int RC_REQUEST = 10001;
	private static final int WITHOUT_CATALOG = 1;
	private String urlInfo = null;
	private Context context = null;
	private ManagerMagazines manager;
	private Utils utils = null;
	private ArrayList<Magazine> catalog;
	/**
	 * Category names in descending "Prioridad" order, appended to by crearEdicionCatalogo and
	 * passed to the manager as an array.
	 */
	private List<String> categories = new ArrayList<String>();
	/**
	 * Maps a category name plus a subcategory index to the subcategory's name; filled by
	 * crearEdicionCatalogo and given to the manager.
	 */
	private Map<String,String> sub_map = new HashMap<String,String>();
	private SharedPreferences preferencias = null;
	private SharedPreferences.Editor editor = null;
	private static IabHelper mHelper;
	private static Activity activity;
	private int magazineToDownload;
	/**
	 * Raw JSON text of the catalog and categories feeds, shared by every instance of this class.
	 */
	private static String readCatalogInfo;
	private static String readCategories;


	CoversListener coversListener;

	public static final String PREF_DESACARGANDO = "descargando";
	public static final String PREF_DOWNLOADING = "downloading";
	View llMagazine;

	public DownloadMagazines(Context context, ManagerMagazines manager, CoversListener coverListener) {
		// Lifts every StrictMode thread check for the calling thread, so disk and network calls
		// made on it are not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		this.context = context;
		this.manager = manager;
		this.coversListener = coverListener;

		utils = new Utils(this.context);

		// The download fills a list of its own and hands it to the manager in onPostExecute, so the
		// screen never iterates a list that the background thread is still filling.
		catalog = new ArrayList<Magazine>();

		// The catalog URL is two string resources joined; crearEdicionCatalogo builds the
		// categories URL with the same id suffix.
		urlInfo = this.context.getResources().getString(R.string.urlInfo) + this.context.getResources().getString(R.string.backPressId);
	}

	/**
	 * The manager reports the catalog as unfinished from here until
	 * DescargarCatalogo.onPostExecute sets the flag back to true.
	 */
	public void startCatalogDownload(){

		manager.setCatalogFinished(false);
		DescargarCatalogo catalogDownloader = new DescargarCatalogo();
		catalogDownloader.execute(urlInfo, context);

	}

	/**
	 * A description may hold two language variants separated by ";PME:". The text before the
	 * marker is returned when the device's display language name is "español" or "català", and the
	 * text after it otherwise. For example, "Hola;PME:Hello" gives "Hola" on a Spanish device and
	 * "Hello" on an English one, and a text without the marker is returned whole.
	 */
	private String selectLenguaje (String descripcion){
		String cadena = null;
		if (descripcion.contains(";PME:") ) {
			String idioma = java.util.Locale.getDefault().getDisplayLanguage();
			int pos = descripcion.indexOf(";PME:");
			if (idioma.equals("espa\u00f1ol") || idioma.equals("catal\u00e0")) {
				cadena = descripcion.substring(0, pos);
			} else {
				cadena = descripcion.substring(pos + ";PME:".length(), descripcion.length());
			}
		} else {
			cadena = descripcion;
		}
		return cadena;
	}

	/**
	 * params[0] is the Magazine and params[1] the Context; the cover file name comes from the
	 * magazine's url, not from its imageUrl.
	 */
	private class DescargarPortada extends AsyncTask <Object,Void,Void>{

		private final String TAG ="DescargaPortada";
		private Context contexto = null;
		private Bitmap portada = null;
		private String fname = "";
		private File archivoPortada = null;

		@Override
		protected Void doInBackground(Object... params) {
			Magazine mag = (Magazine)params[0];
			String urlPortada = mag.getImageUrl();
			contexto = (Context)params[1];
			// Takes the part between the last "/" and the last ".", so ".../issue12.pdf" gives
			// "issue12". The replace calls then find no extension, so ".jpg" is appended, giving
			// "issue12.jpg".
			fname = mag.getUrl().substring(mag.getUrl().lastIndexOf("/")+1,
					mag.getUrl().lastIndexOf("."));
			fname = fname.replace(".pdf", ".jpg");
			fname = fname.replace(".zip", ".jpg");
			if (!fname.endsWith(".jpg"))
				fname += ".jpg";
			try {
				descargaFichero(urlPortada);
			} catch (Exception e) {
				Log.w("doInBackground",e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		private void descargaFichero(String urlPortada) {
			// Covers live under the app's private files directory in "portadas"; an existing file
			// there is decoded instead of downloaded.
			String pathToFile = contexto.getFilesDir()+"/portadas/"+fname;
			try {
				archivoPortada = new File(pathToFile);

				if (archivoPortada.exists()) {
					portada  = BitmapFactory.decodeFile(pathToFile);
				} else {
					URL newurl = new URL(urlPortada);

					HttpURLConnection conn = (HttpURLConnection)newurl.openConnection();
					conn.connect();

					// decodeStream returns null when the response is not a decodable image, which
					// makes onPostExecute skip saving.
					portada = BitmapFactory.decodeStream(conn.getInputStream());

				}
			} catch (Exception e) {
				Log.w("DescargaPortada.descargaFichero",e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Runs on the UI thread. archivoPortada still refers to the path checked in
		 * doInBackground, so a cover decoded from disk is not written again and triggers no
		 * "progreso" callback.
		 */
		@Override
		protected void onPostExecute(Void result) {
			try {
				// Only a newly downloaded cover is written and reported. If the download failed,
				// portada is null and nothing is written.
				if (!archivoPortada.exists() && portada != null){
					graba(portada);
					coversListener.callback("progreso");
				}
			} catch (Exception e) {
				Log.w("DescargaPortada.onPostExecute","No ha sido posible cargar la portada");
				e.printStackTrace();
			}
		}

		/**
		 * Creates the "portadas" folder on first use and writes the bitmap as a JPEG at quality
		 * 100 under fname, overwriting any file of that name.
		 */
		public void graba(Bitmap img) {
			File mFolder =  new File(contexto.getFilesDir()+"/portadas");
			try {
				if (!mFolder.exists()) {
					mFolder.mkdir();
				}
				File f = new File(mFolder, fname);
				FileOutputStream fOut = new FileOutputStream(f);
				img.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				Log.w("DescargaPortada.graba",e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.w("DescargaPortada.graba",e.getMessage());
				e.printStackTrace();
			}
		}
	}


	/**
	 * params[0] is the catalog URL; the Context passed as params[1] is not read here, and the
	 * outer class's context is used instead.
	 */
	private class DescargarCatalogo extends AsyncTask <Object,Integer,Void>{

		private static final String TAG = "DescargarCatalogo";

		@Override
		protected Void doInBackground(Object... params) {

			String urlInfo = (String)params[0];

			try {
				crearEdicionCatalogo(urlInfo);
			} catch (Exception e) {
				Log.w("DescargarCatalogo","Error en doInBackground");
				e.printStackTrace();
			}

			return null;

		}

		@Override
		protected void onPostExecute(Void v) {

			// Runs on the UI thread after doInBackground. The catalog is flagged finished before
			// it is set, and the listener is told "catalog_download" after both; an empty list,
			// from a failed or empty feed, also opens the not-found dialog.
			manager.setCatalogFinished(true);
			manager.setCatalog(catalog);
			coversListener.callback("catalog_download");
			if (catalog.isEmpty()) {
				showDialogCatalogNotFound();
			}
		}



		@SuppressLint("NewApi")
		public void crearEdicionCatalogo(String urlInfoCatalogo){
			String urlCategorias = context.getResources().getString(R.string.urlCategories) + context.getResources().getString(R.string.backPressId);
			String urlInfoExtendida = context.getResources().getString(R.string.urlInfoExtendida);
			JSONObject jsonObject = null;
			try{

				// Both feed strings are static, so they are fetched once per process and reused by
				// every later catalog download; a failed fetch leaves them empty and is tried again.
				if(readCategories==null || readCategories.isEmpty()) {
					readCategories = Utils.leerJSON(urlCategorias);
				}
				if(readCatalogInfo==null || readCatalogInfo.isEmpty()) {
					readCatalogInfo = Utils.leerJSON(urlInfoCatalogo);
				}
				// A string that is not a JSON array makes this throw into the outer catch, so no
				// categories are set and the catalog stays empty.
				JSONArray jsonArray = new JSONArray(readCatalogInfo); // Crear un JSONArray a partir de la cadena devuelta

				if (!readCategories.equals(null)) {
					JSONArray jsonArrCategorias = new JSONArray(readCategories);
					utils.splitCategories(jsonArrCategorias);

					int quantity = jsonArrCategorias.length();

					// Categories are keyed by their "Prioridad" value in descending order, so
					// priorities 5 for "A" and 9 for "B" give the order B, A. Two categories with
					// the same priority keep only the one read last.
					TreeMap<Integer, String> catPriority = new TreeMap<Integer, String>(Collections.<Integer>reverseOrder());

					for (int i = 0; i< quantity; i++) {
						JSONObject myJSONObject = jsonArrCategorias.getJSONObject(i);

						catPriority.put(myJSONObject.getInt("Prioridad"), myJSONObject.getString("Categoria"));
						String nombreCategoria = myJSONObject.getString("Categoria");
						if(myJSONObject.has("Subcategorias")) {
							JSONArray arrSubcategorias = myJSONObject.getJSONArray("Subcategorias");
							for(int j=0; j< arrSubcategorias.length(); j++) {
								JSONObject arrEdition = arrSubcategorias.getJSONObject(j);
								if(arrEdition.has("Nombre")) {
									// Subcategory names are keyed by category name plus their
									// array index, e.g. "Revistas_0" and "Revistas_1"; an entry
									// without "Nombre" leaves a gap in that numbering.
									sub_map.put(nombreCategoria+"_"+(j), arrEdition.getString("Nombre"));
								}
							}
						}

					}

					// The "all" entry gets key 1000, so it comes ahead of every category whose
					// priority is below 1000; a feed category with priority 1000 is replaced by
					// it.
					catPriority.put(1000, context.getResources().getString(R.string.todas));

					Collection<String> ordenadasPrioridad = catPriority.values();

					for (String s : ordenadasPrioridad) {
						categories.add(s);
					}
				}

				manager.setCategories(categories.toArray(new String[categories.size()]));
				manager.setSub_map(sub_map);

				// total_portadas counts every entry of the feed, including entries whose fields
				// fail to parse below.
				manager.total_portadas = jsonArray.length();

				for (int i = 0; i < jsonArray.length(); i++) {
					ArrayList<String> dispCat = new ArrayList<String>();
					jsonObject = jsonArray.getJSONObject(i); // Obtener la informacion en la posicion i del Array

					Magazine magazine  = new Magazine();

					// A missing or mistyped field throws into the catch below, so the magazine
					// keeps only the fields set before it and the loop carries on with the path
					// and downloaded checks.
					try {
						magazine.setIde(jsonObject.getString("ide"));
						magazine.setTitle(jsonObject.getString("title"));
						magazine.setUrl(jsonObject.getString("url"));
						magazine.setImageUrl(jsonObject.getString("imageUrl"));
						JSONArray jsonArrCategory = jsonObject.getJSONArray("categorie");
						for (int k = 0; k<jsonArrCategory.length();k++){
							dispCat.add(jsonArrCategory.getString(k));
						}
						magazine.setCategorie(dispCat);
						magazine.setNumberDescription(jsonObject.getString("numberDescription"));
						if(jsonObject.has("productIdentifier")) {

							// Product identifiers are lower-cased; an entry without one gets an
							// empty string.
							magazine.setProductIdentifier(jsonObject.getString("productIdentifier").toLowerCase());
							Log.d("crearEdicionCatalogo", "productIdentifier "+magazine.getProductIdentifier());
						} else {
							magazine.setProductIdentifier("");
						}

						magazine.setEditionDate(jsonObject.getString("editionDate"));
						magazine.setExtendedInfo(jsonObject.getBoolean("isExtendedInfo"));
						magazine.setDownloadPortada(jsonObject.getString("downloadPortada"));
						magazine.setFichaPais(jsonObject.getString("fichaPais"));
						magazine.setTag(jsonObject.getString("tag"));
						magazine.setNode(jsonObject.getString("tag"));
						magazine.setState(jsonObject.getString("tag"));
						magazine.setIde(jsonObject.getString("ide"));
						// namePDF is the last path segment of the url, e.g.
						// ".../files/issue12.zip" gives "issue12.zip".
						magazine.setNamePDF(magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/")+1));

						// getString throws when "androidID" is absent rather than returning null,
						// so this branch runs whenever the key exists.
						if(jsonObject.getString("androidID")!=null) {
							String local_path = utils.obtenerFile(magazine.getUrl());
							// The key is obtenerFile's result without its last four characters.
							// The password is saved under that key in the private
							// "MisPreferencias" file, and commit writes it synchronously on this
							// background thread.
							local_path = local_path.substring(0, local_path.length()-4);
							magazine.setPassword(jsonObject.getString("androidID"));
							preferencias = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
							editor = preferencias.edit();
							editor.putString(local_path, magazine.getPassword());
							editor.commit();
						}

					} catch (Exception e2) {
						Log.w(TAG,"Error en ejecucion al obtener ID: "+e2.getMessage());
						e2.printStackTrace();
					}

					if (magazine.getNamePDF().contains("zip")){
						// A ".zip" name maps to the matching ".pdf" in the external Downloads
						// files directory, e.g. "issue12.zip" gives "issue12.pdf"; other names
						// only have "jpg" replaced, so a ".pdf" name stays as it is.
						magazine.setPathOnDevice(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+magazine.getNamePDF().replace("zip","pdf"));
					} else {
						magazine.setPathOnDevice(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/"+magazine.getNamePDF().replace("jpg","pdf"));
					}

					File filePDF = new File(magazine.getPathOnDevice());
					// Only the presence of the file at that path marks the magazine as downloaded;
					// the flag is not set to false when the file is absent.
					if (filePDF.exists()){
						magazine.setDownloaded(true);
					}
					//Guardar todos los intereses de revistas en el Array resultante
					catalog.add(magazine);

				}

				if (catalog != null){

					// editionDate strings are compared as text in reverse order, so a string that
					// sorts later, such as a later year-month-day value, comes first.
					Collections.sort(catalog, new Comparator<Magazine>() {

						@Override
						public int compare(Magazine mag1, Magazine mag2) {
							return mag2.getEditionDate().compareTo(mag1.getEditionDate());
						}
					});

				}

			}catch(Exception e1){
				Log.w(TAG,"Error en ejecucion de crearEdicionCatalogo: "+e1.getMessage());
				e1.printStackTrace();
			}
		}

		private void showDialogCatalogNotFound() {
			// The listener is cast to Activity to build the dialog, so the CoversListener given to
			// the constructor must be an Activity for it to show; the OK button only dismisses it.
			AlertDialog.Builder builder = new AlertDialog.Builder((Activity) coversListener);
			builder.setMessage(R.string.catNotFound_Title)
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}


}
