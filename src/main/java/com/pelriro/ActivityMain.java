/*
 * Shows a catalogue of magazines in a grid, filtered by a category picked from dialogs and by a
 * search string, and lets the user open the library, enter access codes or follow external links.
 * onCreate builds the layout, starts the catalogue download and a background service, and sets a
 * default category. The string events that reach callback drive everything else:
 * "catalog_download" runs inicializaCompras, which, with the store enabled, sets up in-app
 * billing, sets each magazine's price and purchase flag from the inventory, and then has
 * refreshView rebuild the grid adapter. The static category is shared state that every selection
 * dialog sets before calling refreshView, and filterByCategory reads it. A local broadcast
 * receiver is registered in onResume and unregistered in onPause, so download events only reach
 * this activity while it is in the foreground.
 */
package com.pelriro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.onesignal.OneSignal;
import com.pelriro.itfebooks.R;
import com.pelriro.util.Codigos;
import com.pelriro.util.IabException;
import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Inventory;
import com.pelriro.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityMain extends FragmentActivity implements CoversListener {

	public static final String ACTION_PASA_DATOS = "es.itbook.pmclone2.PASA_DATOS";
	public static final String DIFUSION_NOMBRE_ZIP = "nombreZipRevistaDifusion";
	public static final String DIFUSION_REFERENCIA = "referenciaRevistaDifusion";
	public static final String DIFUSION_FIN = "finServicio";
	public static final String NUEVA_DESCARGA = "revistaNueva";
	public static final String RELOAD = "recargaObjetosRevistas";
	public static final String PREF_DESACARGANDO = "downloading";

	public GridView gridView;
	/**
	 * Read from a boolean resource in onCreate; it hides the codes button when false and decides
	 * whether a Codigos object is built after the inventory query.
	 */
	public Boolean codigosActivos;
	private EditText codeText = null;
	public Codigos codigos;
	/**
	 * Passed to refreshView to mean no text filter, because filterByCategory accepts every title
	 * when the search equals "".
	 */
	public String empty_search = "";
	Utils utils;
	public ManagerMagazines managerMagazines;
	PDFBroadcastReceiver pdfBroadcastReceiver;
	/**
	 * Static, so the selected category is shared by every instance of the activity and survives
	 * the activity being recreated within the same process.
	 */
	private static String category;

	public ListAdapterCatalog adapterCatalog;

	public static void setCategory(String cat) {
		category = cat;
	}
	public static String getCategory() {
		return category;
	}
	/**
	 * When true, onResume rebuilds the grid with an empty search; onResume reads this flag but
	 * does not clear it.
	 */
	private static boolean shouldRefresh;
	public static boolean isShouldRefresh() {
		return shouldRefresh;
	}
	public static void setShouldRefresh(boolean shouldRefresh) {
		ActivityMain.shouldRefresh = shouldRefresh;
	}

	private static final String TAG = "CatalogoActivity";

	/**
	 * A single list object that filterByCategory clears and refills on every pass and then hands
	 * to the new adapter.
	 */
	ArrayList<Magazine> array_to_show = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Flurry is initialised here with the resource key, before onResume opens a session with
		// the same key.
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, getResources().getString(R.string.flurryKey));
	 	OneSignal.startInit(this)
	 		.init();

		// Must exist before setNumColumns, which asks utils whether the device is big.
		utils = new Utils(this);
		codigosActivos = getResources().getBoolean(R.bool.codigosActivos);

		// Both layouts must provide every view id looked up below, or findViewById returns null
		// and the listener setup fails.
		if (utils.isTablet()) {
			setContentView(R.layout.activity_main_tablet);
		} else {
			setContentView(R.layout.activity_main_movil);
		}

		ImageButton buttonCodigos = (ImageButton) findViewById(R.id.catalogo_boton_codigos);

		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if (!codigosActivos) {
			buttonCodigos.setVisibility(View.INVISIBLE);
		} else {
			// The buttons share one touch pattern: press dims the view to half alpha, release
			// restores it and acts. Returning false leaves the event unconsumed for the view's
			// normal handling.
			buttonCodigos.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						view.setAlpha(.5f);
						break;
					case MotionEvent.ACTION_UP:
						view.setAlpha(1f);
						leerCodigos(view);
						break;
					}
					return false;
				}
			});
		}
		gridView = (GridView) findViewById(R.id.gridviewcatalog);

		Button btnEstanteria = (Button) findViewById(R.id.library_button);
		btnEstanteria.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_UP:
					view.setAlpha(1f);
					Intent i = new Intent(ActivityMain.this, LibraryActivity.class);
					// Request code 1; results come back through onActivityResult, which hands them
					// to the billing helper only while the store is enabled.
					startActivityForResult(i, 1);
					break;
				}
				return false;
			}
		});

		ImageButton buttonWeb = (ImageButton) findViewById(R.id.web);

		buttonWeb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_UP:
					view.setAlpha(1f);
					inputLink();
					break;
				}
				return false;
			}
		});

		// The manager must exist before the download starts, since the download fills it and
		// inicializaCompras later reads its catalogue.
		managerMagazines = new ManagerMagazines(this);
		new DownloadMagazines(ActivityMain.this.getApplicationContext(), managerMagazines, this).startCatalogDownload();

		// Allocated before any refreshView call, because filterByCategory clears it in place.
		array_to_show = new ArrayList<Magazine>();
		// gridView has already been looked up above, which setNumColumns needs.
		setNumColumns();
		// Seeds the static category from the device language so the first grid shows that
		// language's titles.
		setCategory(getDefaultCategorie());
		ImageButton buttonCategorias = (ImageButton) findViewById(R.id.categorias);

		buttonCategorias.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					view.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_UP :
					view.setAlpha(1f);
					String[] cat = managerMagazines.getCategories();
					showCategories(cat);
					break;
				}
				return false;
			}
		});

		startService(new Intent(this, BroadcastService.class));

		
		final RelativeLayout splash = (RelativeLayout) findViewById(R.id.splash);
		// The Handler is bound to the main thread, so the splash is hidden on the UI thread 2000
		// ms after onCreate.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				splash.setVisibility(View.INVISIBLE);
			}
		}, 2000);
		

	}
	/**
	 * Maps the device's ISO language code to a category label; for example "pt" gives "Português",
	 * and any language not listed falls back to "English". The labels must appear in the
	 * magazines' category text, because filtering is a substring match.
	 */
	private String getDefaultCategorie() {
		String category = Locale.getDefault().getLanguage();
		if (category.equals("fr"))
			return  "Français";
		else if (category.equals("es"))
			return "Español";
		else if (category.equals("ru"))
			return "Русский";
		else if (category.equals("pt"))
			return "Português";
		else if (category.equals("ar"))
			return "العربية";
		else
			return "English";
	}
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurryKey));

		// A fresh receiver is made on each resume and routes its events back into callback through
		// this listener; it is unregistered in onPause so it never outlives the paused activity.
		pdfBroadcastReceiver = new PDFBroadcastReceiver();
		pdfBroadcastReceiver.setListener(this);
		IntentFilter intentFilter = new IntentFilter(MyIntentService.ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(pdfBroadcastReceiver, intentFilter);

		if(isShouldRefresh())
			refreshView(empty_search);

	}

	@Override
	protected void onPause() {
		super.onPause();

		FlurryAgent.onEndSession(this);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(pdfBroadcastReceiver);
	}


	private void setNumColumns() {

		int orientation = getResources().getConfiguration().orientation;
		// Portrait gives 1 column and landscape 2; a big device always gets 2, so a big device in
		// portrait still shows 2 columns.
		int totalcolums = orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
		boolean bigdevice = utils.isBig();
		totalcolums = bigdevice ? 2 : totalcolums;
		
		gridView.setNumColumns(totalcolums);
	}
	
	/**
	 * Shown when a non-empty search finds nothing; pressing OK rebuilds the grid with an empty
	 * search so the full category comes back.
	 */
	public void noItems() {
		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

		alert_box.setTitle(getResources().getString(R.string.no_items));

		alert_box.setIcon(android.R.drawable.ic_dialog_alert);

		alert_box.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				refreshView(empty_search);
			}
		});

		alert_box.show();
	
	}

	/**
	 * Re-finds the grid and builds a new adapter from the filtered list, passing mHelper, which is
	 * still null if the store is disabled or setup has not run.
	 */
	public void refreshView(String search) {
		gridView = (GridView) findViewById(R.id.gridviewcatalog);
		adapterCatalog = new ListAdapterCatalog(this, R.layout.row_grid, filterByCategory(search), utils, mHelper, this);

		gridView.setAdapter(adapterCatalog);
	}

	/**
	 * Keeps each catalogue magazine whose category matches the selected one and whose title or
	 * number description contains the search, both compared in lower case. For example, search
	 * "Open" keeps a magazine titled "The Open Game".
	 */
	private ArrayList<Magazine> filterByCategory(String search) {
		array_to_show.clear();

		for (Magazine mag: managerMagazines.getCatalog()) {
			String category = ActivityMain.getCategory();
			// The "todas" string resource stands for all categories, so only the search test
			// applies.
			if (getCategory().equals(getResources().getString(R.string.todas))) {
				if (mag.getTitle().toLowerCase().contains(search.toLowerCase()) || search.equals("") || mag.getNumberDescription().toLowerCase().contains(search.toLowerCase()))
					array_to_show.add(mag);
			} else {
				// Category matching is a case-insensitive substring test, so a selected category
				// "Tennis" also keeps a magazine whose category text is "Tennis Coaching".
				if(mag.getCategorie().toString().toLowerCase().contains(category.toLowerCase())) {
					if (mag.getTitle().toLowerCase().contains(search.toLowerCase()) || search.equals("") || mag.getNumberDescription().toLowerCase().contains(search.toLowerCase()))
						array_to_show.add(mag);
				}
			}
		}
		// An empty result with an empty search returns silently; only a failed text search raises
		// the dialog.
		if (array_to_show.size() == 0 &&  !(search.equals("")))
			noItems();

		return array_to_show;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNumColumns();
	}

	// ===============
	// LISTENERS
	// ===============

	@Override
	public void callback(String callback) {
		
		// "catalog_download" must match exactly, while any event containing "magazine_download"
		// counts as a finished download.
		if(callback.equals("catalog_download")){
			inicializaCompras();
		}
		else if(callback.contains("magazine_download")){
			
			for(Magazine mag:  managerMagazines.getCatalog()){
				// A magazine is matched when the event string contains its PDF name with "jpg"
				// removed; it is flagged as downloaded and the current adapter is redrawn.
				if(callback.contains(mag.getNamePDF().replace("jpg", ""))){
					mag.setDownloaded(true);
					adapterCatalog.notifyDataSetChanged();
					
				}
			}
		}
		else if(callback.equals("progreso")){
			// Progress events only redraw the existing adapter so item views can show updated
			// state.
			adapterCatalog.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing the activity, so the
		// catalogue stays loaded.
		moveTaskToBack(false);
	}
	
	private void showCategories(final String[] cat_to_show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.edition_title_categorias));

		builder.setItems(cat_to_show, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {

				// Subcategory keys have the form parent_suffix; a key such as "A_1" belongs to
				// category "A" and its map value is the subcategory's label.
				if(managerMagazines.getSub_map().size()>0) {
					boolean subList = false;
					String[] array = null;
					List<String> myList = new ArrayList<String>();

					for (String magKey : managerMagazines.getSub_map().keySet()) {
						String[] key = magKey.split("_");

						if (key.length > 0) {
							if (cat_to_show[which].equals(key[0])) {
								subList = true;
								String subcategory = managerMagazines.getSub_map().get(magKey);
								myList.add(subcategory);
							}
						}
					}
					// A category with at least one subcategory opens a second dialog instead of
					// filtering; otherwise the category is applied directly.
					if(subList){
						array = myList.toArray(new String[myList.size()]);
						showSubCategories(array);
					}
					else{
						setCategory(cat_to_show[which]);
						refreshView(empty_search);
					}

				} else {
		        setCategory(cat_to_show[which]);
				refreshView(empty_search);
				}
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showSubCategories(final String[] cat_to_show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.edition_title_categorias));

		builder.setItems(cat_to_show, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen subcategory label becomes the category, so filterByCategory matches
				// it as a substring of each magazine's category text.
				setCategory(cat_to_show[which]);
				refreshView(empty_search);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// -------------------
	// Servicio de tienda
	// -------------------
	
	// a. Incorporacion de la clase IabHelper
	private IabHelper mHelper;

	// b. Metodo para inicializar la tienda

	public void inicializaCompras() {

		// With the store disabled the grid is built at once and no magazine's price or purchase
		// flag is touched.
		Boolean tiendaActiva = getResources().getBoolean(R.bool.tiendaActiva);

		if(!tiendaActiva){
			Log.d("inicializaCompras", "Crea crearCatalogo si la tienda NO esta activa");
			refreshView("");
		}
		else {
			try {
				String base64EncodedPublicKey = getResources().getString(R.string.base64EncodedPublicKey);
				// These checks throw into the catch at the end of this method, which logs the
				// error, so billing setup never starts.
				if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
					throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
				}
				if (getPackageName().startsWith("com.example")) {
					throw new RuntimeException("Please change the sample's package name! See README.");
				}
				Log.d(TAG, "Creating IAB helper.");
				mHelper = new IabHelper(this, base64EncodedPublicKey);

				// enable debug logging
				Boolean debugLog = getResources().getBoolean(R.bool.debugLogging);
				mHelper.enableDebugLogging(debugLog);

				// Inicializar la captura de la respuesta de Google Play
				Log.d("inicializaCompras", "Starting setup.");
				// Setup completes asynchronously; all inventory work and the final refresh happen
				// inside this listener.
				mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						Log.d("inicializaCompras", "Setup finished.");

						Log.d(TAG, "Setup successful. Querying inventory.");

						// Collects every non-empty product id, skipping null entries; magazines
						// with an empty id are handled below as free.
						ArrayList<String> productIdentifiers = new ArrayList<String>();

						try {
							for (Magazine mag : managerMagazines.getCatalog()) {
								if (mag == null)
									continue;
								else if (mag.getProductIdentifier().length() != 0)
									productIdentifiers.add(mag.getProductIdentifier());
							}
						} catch (NullPointerException error) {
							error.printStackTrace();
						}

						try {
							// Passing true asks for SKU details for the collected ids as well as
							// the user's purchases.
							Inventory myInventory = mHelper.queryInventory(true, productIdentifiers);
							for (Magazine mag : managerMagazines.getCatalog()) {
								//caso ejemplares
								if (mag == null)
									continue;
								else if (mag.getProductIdentifier().length() != 0) {
									// The SKU is looked up by the lower-cased id, while the
									// purchase check below uses the id as stored.
									SkuDetails sku = myInventory.getSkuDetails(mag.getProductIdentifier().toLowerCase());

									// With a known SKU the store price is shown and the magazine
									// is purchased only if a purchase exists; an unknown SKU is
									// treated like a free issue, purchased with price "0".
									if (sku != null) {
										// Saca informacion del producto desde
										// myInventory.getSkuDetails(productID)
										mag.setPrice(sku.getPrice());
										if (myInventory.getPurchase(mag.getProductIdentifier()) == null)
											mag.setPurchased(false);
										else
											mag.setPurchased(true);
									} else {
										mag.setPurchased(true);
										mag.setPrice("0");
									}
								}
								// Valores de ejemplar gratuito
								else {
									mag.setPurchased(true);
									mag.setPrice("0");
									Log.d("inicializaCompras", "Entra al haspurchase GRATUITA");
								}
							}
						} catch (IabException error) {
							error.printStackTrace();
						} catch (NullPointerException error) {
							Log.w("inicializaCompras", "Excepcion capturada: " + error.getMessage());
						}

						// Built only after purchase flags are set, with "leer" as its code
						// argument.
						if (codigosActivos) {
						codigos = new Codigos(getApplicationContext(),
								"leer", managerMagazines.getCatalog());
						}
						// Runs after both try blocks, so the grid appears even when the inventory
						// query fails.
						refreshView("");
					}
				});
			} catch (Exception e) {
				Log.w("inicializaCompras", "Error en descargaFichero: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	// -----------------------
	// Redefino los resultados
	// -----------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// With the store disabled the result is neither logged nor passed to super.
		Boolean tiendaActiva = getResources().getBoolean(R.bool.tiendaActiva);

		if(tiendaActiva) {
			Log.d("CatalogoActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// mHelper is null until inicializaCompras creates it; unhandled results fall through
			// to super.
			if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else
				Log.d("CatalogoActivity", "onActivityResult handled by IABUtil.");
		}
	}


	/**
	 * Shows a dialog with a text field; on the button the text is upper-cased and handed with the
	 * catalogue to a new Codigos object, then the grid is rebuilt with no search. codeText is
	 * replaced on each call, so the listener reads the field of the dialog just shown.
	 */
	@SuppressLint("RtlHardcoded")
	public void leerCodigos(View view) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	 	   
	    DialogInterface.OnClickListener accion = new DialogInterface.OnClickListener() {
	    	@Override
            public void onClick(DialogInterface dialog, int which) {
	    		codigos = new Codigos(getApplicationContext(),
	    				codeText.getText().toString().toUpperCase(), managerMagazines.getCatalog());
	    		refreshView("");
            }
	    };
	    alert.setTitle(R.string.codesTitle);

	    codeText = new EditText(this);
	    codeText.setHeight(50);
	    codeText.setWidth(240);
	    codeText.setGravity(Gravity.LEFT);
	    codeText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		alert.setView(codeText);

	    alert.setNeutralButton(getResources().getString(R.string.txt_login), accion);
	    alert.show();
	}

	/**
	 * Offers five fixed entries whose index selects a URL string resource.
	 */
	public void inputLink() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.txt_button_links));

		CharSequence links[] = new CharSequence[] {"ITF Tennis",
				"ITF Coaching", "ITF Tennis iCoach", "Twitter", "Facebook"};

		builder.setItems(links, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each case first tries Utils.openApp with the URL and falls back to a browser
				// view intent only when that returns false.
				switch (which) {
				case 0:
					if(!Utils.openApp(getBaseContext(), getResources().getString(R.string.url_web_2))) {
					Uri uri = Uri.parse(getResources().getString(R.string.url_web_2));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);}
					break;
				case 1:
					if(!Utils.openApp(getBaseContext(), getResources().getString(R.string.url_blog))) {
					Uri uri = Uri.parse(getResources().getString(R.string.url_blog));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);}
					break;
				case 2:
					if(!Utils.openApp(getBaseContext(), getResources().getString(R.string.url_web))) {
					Uri uri = Uri.parse(getResources().getString(R.string.url_web));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);}
					break;
				case 3:
					if(!Utils.openApp(getBaseContext(), getResources().getString(R.string.url_twitter_es))) {
					Uri uri = Uri.parse(getResources().getString(R.string.url_twitter_es));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);}
					break;
				case 4:
					if(!Utils.openApp(getBaseContext(), getResources().getString(R.string.url_facebook_es))) {
					Uri uri = Uri.parse(getResources().getString(R.string.url_facebook_es));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);}
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
