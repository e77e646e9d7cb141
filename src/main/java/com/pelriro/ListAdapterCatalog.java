/*
 * Binds Magazine entries to catalog grid cells, padding the grid with blank cells so rows fill
 * out. A tap on a cover or its button leads to one of three actions: opening the stored PDF in
 * MuPDFActivity, starting an in-app purchase through IabHelper, or starting a DownloadPDF. A
 * purchase is tracked across the asynchronous flow by three pieces of state set in click: the
 * tapped product id in the tapped shared preference, the magazine's index in magazineToDownload,
 * and the row in row_down. mPurchaseFinishedListener reads them back to mark the item purchased
 * and start its download.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.flurry.android.FlurryAgent;
import com.pelriro.itfebooks.R;
import com.pelriro.util.IabHelper;
import com.pelriro.util.IabResult;
import com.pelriro.util.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ListAdapterCatalog extends ArrayAdapter<Magazine>{
    private static final String TAG = "CatalogoActivity";

    /**
     * Extra keys placed on the InfoMagazine intent by the info button.
     */
    public static final String 	IDE_INFO = "ide_info";
	public static final String 	TITULO_INFO = "titulo";
	public static final String 	TAMANO_TITULO_INFO = "tamanoLetraTitulo";
	public static final String 	DESCRIPCION_INFO = "descripcion";
	public static final String 	TAMANO_DESCRIPCION_INFO = "tamanoLetraDescripcion";
	public static final String 	TAMANO_INFO_INFO = "tamanoLetraInfo";
	private static final String	PORTADA_INFO = "portada";
	/**
	 * Serves as both the preference file name and the key; it holds the product id of the magazine
	 * whose purchase was last launched.
	 */
	public final static String	PREF_TAPPED	="tapped";
	
	/**
	 * Index in magazineArray of the item whose purchase is in flight; set in click and read by
	 * mPurchaseFinishedListener.
	 */
	public int magazineToDownload;
	int emptyCells;
    private static final int RC_REQUEST = 10001;
	int layoutResourceId;
	ArrayList<Magazine> magazineArray = new ArrayList<Magazine>();
	Utils utils;
	private IabHelper mHelper = null;
	private Context mContext;
	CoversListener coversListener;
	/**
	 * Row view handed to DownloadPDF when a purchase succeeds; captured in click.
	 */
	View row_down = null;
	/**
	 * Guards launchPurchaseFlow so a second tap cannot start another flow until the listener
	 * clears it.
	 */
	public boolean mTaskIsRunning = false;

	public ListAdapterCatalog(Context mContext, int layoutResourceId, ArrayList<Magazine> magazines, Utils utils, IabHelper mHelper, CoversListener coversListener) {
		super(mContext, layoutResourceId, magazines);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.magazineArray = magazines;
		this.utils = utils;
		this.mHelper = mHelper;
		this.coversListener = coversListener;
	}
	
	/**
	 * Linear search by product id; returns null when no item matches.
	 */
	private Magazine getMagazineByProductId(String productIdentifier){
		
		for (Magazine magazine:magazineArray) {
			
			if(magazine.getProductIdentifier().equals(productIdentifier)){
				return magazine;
			}
		}	
		return null;
	}

	@Override
	public int getCount() {
		
		// Pads the grid. A tablet with fewer than 8 items is filled to 8, a list under 2 is filled
		// to 2, and a longer tablet list of odd length gets one blank cell. For example, 3 items
		// on a tablet give 5 blanks and 8 cells, 9 on a tablet give 10, and 3 on a phone stay 3.
		// An empty list gets no padding.
		emptyCells = 0;
		if(utils.isTablet() && magazineArray.size()<8){
			emptyCells = 8 - magazineArray.size();
		}else {
			if(magazineArray.size() < 2){
				emptyCells = 2 - magazineArray.size();
			}else{
				if (magazineArray.size() % 2 != 0 && utils.isTablet()) {
					emptyCells = 1;
				}
			}
		}
		
		if(magazineArray.size()==0)emptyCells = 0;
		
		return magazineArray.size() + emptyCells;
	}

	@Override
	public Magazine getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {

		// Ends up as the row actually bound, either the recycled view or the newly inflated one;
		// the click listeners hand it to DownloadPDF.
		View row_static = row;
		RecordHolder holder = null;
		
		// Rows are recycled, so the child views are looked up once and kept in a RecordHolder on
		// the row's tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();
			
			holder.txtTitle = (TextView) row.findViewById(R.id.caja_cat_titulo);
			
			holder.spinnerImage = (ImageView) row.findViewById(R.id.caja_cat_cortina);
			
			holder.txtDescription = (TextView) row.findViewById(R.id.caja_cat_descripcion);
			
			holder.bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sombra);
			
			holder.coverImage = (ImageView) row.findViewById(R.id.caja_cat_portada);
			
			holder.progressBar = (ProgressBar) row.findViewById(R.id.caja_cat_progress);
			
			holder.downloadButton = (Button) row.findViewById(R.id.caja_cat_btn_desc);
			
			holder.infoButton = (Button)row.findViewById(R.id.caja_cat_btn_info);
			
			holder.txtPercent = (TextView)row.findViewById(R.id.text_percentage);
			
			holder.shadowImage = (ImageView)row.findViewById(R.id.caja_cat_sombra);
			
			row_static = row;
			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}
		
		// Positions past the end of the list are padding cells from getCount and are hidden
		// entirely.
		if(position < magazineArray.size()){
			
			final Magazine magazine = magazineArray.get(position);
			
			String namejpg = magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1,
					magazine.getUrl().lastIndexOf("."))+".jpg";
			
			// The edition date must be a numeric millisecond string, or parseLong throws
			// NumberFormatException.
			long date = Long.parseLong(magazine.getEditionDate());
			Calendar calendar = Calendar.getInstance(Locale.FRANCE);
			calendar.setTimeInMillis(date);
			
			holder.txtTitle.setText(magazine.getTitle());
			holder.txtDescription.setText(editDescription(magazine.getNumberDescription()));
			Bitmap bitmap = loadCover(magazine);	
			holder.coverImage.setImageBitmap(bitmap);
			// Every visibility is reset on each bind because a recycled row may carry the state of
			// another magazine.
			holder.txtPercent.setVisibility(View.INVISIBLE);
			holder.spinnerImage.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.txtTitle.setVisibility(View.VISIBLE);
			holder.txtDescription.setVisibility(View.VISIBLE);
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.shadowImage.setVisibility(View.VISIBLE);
			holder.downloadButton.setVisibility(View.VISIBLE);
		
			final Utils utils = new Utils(mContext);
			
			final File file_pdf = new File(magazine.getPathOnDevice());
			
			// Button state is chosen in order. A download in progress shows the wait text and
			// progress views, and an existing file shows the see button. Otherwise an unbought or
			// zero-priced item shows its price, or the free label for price "0". A bought item
			// shows the download button, as does an item with no price while the store is turned
			// off.
			if (magazine.getDescarga_completada() == Magazine.IN_PROGRESS) {
				
				holder.downloadButton.setBackgroundResource(R.drawable.custom_button_info);
				holder.infoButton.setVisibility(View.INVISIBLE);
				holder.txtPercent.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.spinnerImage.setVisibility(View.VISIBLE);
				holder.downloadButton.setTextColor(Color.WHITE);
				holder.downloadButton.setText(R.string.wait);

			} else {

				if (file_pdf.exists()) {

					holder.downloadButton.setText("");
					holder.downloadButton.setBackgroundResource(R.drawable.custom_button_see);
					holder.infoButton.setVisibility(View.INVISIBLE);
					
				} else {
					if (magazine.getPrice() != null) {
						if (!magazine.getPurchased() || magazine.getPrice().equals("0")) {
							
							holder.downloadButton.setBackgroundResource(R.drawable.custom_button_info);
							holder.downloadButton.setTextColor(Color.WHITE);
							
							if (magazine.getPrice().equals("0"))
								holder.downloadButton.setText(R.string.gratis);
							else
								holder.downloadButton.setText(magazine.getPrice());
							
						} else {
							holder.downloadButton.setBackgroundResource(R.drawable.custom_button_download);
							holder.downloadButton.setText("");
							
						}
					} else if (!mContext.getResources().getBoolean(R.bool.tiendaActiva)) {
						holder.downloadButton.setBackgroundResource(R.drawable.custom_button_download);
						holder.downloadButton.setText("");
					}
					
				}
			}

			// This sets the info button's final visibility, overriding the INVISIBLE set in the
			// branches above.
			if (magazine.isExtendedInfo()) {
				holder.infoButton.setVisibility(View.VISIBLE);
			} else {
				holder.infoButton.setVisibility(View.INVISIBLE);
			}
			
			final View row_down = row_static;
			
			// Listeners are set on every bind so they capture this position's magazine and file
			// rather than those of the row's previous use.
			holder.coverImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(file_pdf, magazine, row_down);
				}
			});
			
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click(file_pdf, magazine, row_down);
				}
			});
			
			holder.infoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent info = new Intent(mContext, InfoMagazine.class);
					info.putExtra(IDE_INFO, magazine.getIde());
					info.putExtra(PORTADA_INFO, "");
					info.putExtra(TITULO_INFO, magazine.getTitle());
					// Text sizes are passed as floats scaled by Utils from base values of 24, 22
					// and 20.
					info.putExtra(TAMANO_TITULO_INFO, (float)utils.getScaledTextSize(24));
					info.putExtra(DESCRIPCION_INFO, magazine.getNumberDescription());
					info.putExtra(TAMANO_DESCRIPCION_INFO, (float)utils.getScaledTextSize(22));
					info.putExtra(TAMANO_INFO_INFO, (float)utils.getScaledTextSize(20));
							
					mContext.startActivity(info);
				}
			});
		}else{
			holder.txtTitle.setVisibility(View.INVISIBLE);
			holder.txtDescription.setVisibility(View.INVISIBLE);
			holder.coverImage.setVisibility(View.INVISIBLE);
			holder.txtPercent.setVisibility(View.INVISIBLE);
			holder.spinnerImage.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.downloadButton.setVisibility(View.INVISIBLE);
			holder.infoButton.setVisibility(View.INVISIBLE);
			holder.shadowImage.setVisibility(View.INVISIBLE);
		}
			
			return row;
	}

	static class RecordHolder {
		
		TextView txtTitle;
		TextView txtDescription;
		Bitmap bitmap;
		ImageView coverImage;
		ImageView spinnerImage;
		ImageView shadowImage;
		ProgressBar progressBar;
		Button downloadButton;
		Button infoButton;
		TextView txtPercent;
	}
	
	/**
	 * Derives the cover name from the URL's last path segment without its extension; for example,
	 * a URL ending in /issue12.pdf gives issue12.jpg. It looks for that file in portadas under the
	 * app's files dir and decodes it if found. Otherwise it returns null and starts a
	 * DownloadImageTask with the magazine, context and covers listener.
	 */
	private Bitmap loadCover(Magazine magazine){
		Bitmap cover = null;
		
		String namejpg = magazine.getUrl().substring(magazine.getUrl().lastIndexOf("/") + 1,
				magazine.getUrl().lastIndexOf("."))+".jpg";
		String path_final = mContext.getFilesDir() + "/portadas/" + namejpg;

		File f = new File (path_final);
			
		if (f.exists()) {
			cover = BitmapFactory.decodeFile(f.getAbsolutePath());
		}else{		
			DownloadImageTask download = new DownloadImageTask();
			download.execute(magazine, mContext, coversListener);
		}
		return cover;
	}

	/**
	 * Parses the local path into a Uri and opens it in MuPDFActivity with ACTION_VIEW.
	 */
	private void openMagazine(String path_final){

		Uri uri = Uri.parse(path_final);
		
		Activity act = null;
		if (mContext instanceof Activity)
			act = (Activity) mContext;

		Intent intent = new Intent(act, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		
		mContext.startActivity(intent);
	}
	
	/**
	 * Keeps only the text before the first ";hide;" marker, so "Issue 3;hide;notes" becomes "Issue
	 * 3"; a description without the marker is returned whole.
	 */
	private String editDescription(String description){
		String[] _desc_array = description.split(";hide;");
		return _desc_array[0];
	}
	
	/**
	 * Does nothing while the magazine is downloading. An existing file is opened. Otherwise an
	 * unpurchased item with the store active goes to the purchase flow, and anything else is
	 * downloaded at once and logged to Flurry. Purchase status alone decides, so a zero-priced
	 * item not yet marked purchased still goes through the store.
	 */
	public void click(File file_pdf, Magazine magazine, View row_down){
	
		Activity act = null;
		if (mContext instanceof Activity)
			act = (Activity) mContext;
				
		if (magazine.getDescarga_completada() != Magazine.IN_PROGRESS) {
			
			if (file_pdf.exists()) {
				
				openMagazine(magazine.getPathOnDevice());
				
			} else {
				
				if (!magazine.getPurchased() && mContext.getResources().getBoolean(R.bool.tiendaActiva)) {
					this.row_down = row_down;
					this.magazineToDownload = magazineArray.indexOf(magazine);
					
					// Stored before launching so the listener can check which product was tapped
					// after the flow returns.
					setTappedOnPreferences(magazine.getProductIdentifier());
					
					Log.d(TAG, "Launching purchase flow for infinite gas subscription .");
					Log.d("crearVistaRevista", "catalog[magazineActual]: " + magazine.getProductIdentifier());
					
					// While a flow is running the tap is ignored, but the tapped preference and
					// index above have already been overwritten.
					if(!mTaskIsRunning) {
						mHelper.launchPurchaseFlow(act, magazine.getProductIdentifier(),
								RC_REQUEST, mPurchaseFinishedListener, "developerPayload");
						mTaskIsRunning = true;
					}
					
				} else {

					DownloadPDF download = new DownloadPDF(mContext, magazine, coversListener);
					download.startDownload(row_down);
					
					java.util.Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("Titulo_pdf", magazine.getNamePDF());
					FlurryAgent.logEvent("Descarga_pdf", flurryParams);
				}
			}
		}
	}
	
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            
        	// Cleared first so a new purchase can be launched whatever the outcome.
        	mTaskIsRunning = false;
        	
        	if (result.isSuccess()) {
        		
            	// On success the item at the saved index is marked purchased. The download starts
            	// only if a tapped product id was saved, a row was captured and that id matches a
            	// catalog item; the Flurry event is logged either way.
            	magazineArray.get(magazineToDownload).setPurchased(true);
            	String tapped_magazine = getViewTapped();
            	
        		if (tapped_magazine.length() > 0) {
        			
        			if (row_down != null) {
        				if (getMagazineByProductId(tapped_magazine) != null) {
        					DownloadPDF download = new DownloadPDF(mContext, magazineArray.get(magazineToDownload), coversListener);
        					download.startDownload(row_down);
        				}
        			}
        		}
        		
				java.util.Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("Titulo_pdf", magazineArray.get(magazineToDownload).getNamePDF());
				FlurryAgent.logEvent("Descarga_pdf", flurryParams);
        		
            } else {
            	
            	// On failure the saved product id is emptied; commit writes the change
            	// synchronously.
            	SharedPreferences pref = mContext.getSharedPreferences(PREF_TAPPED, Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = pref.edit();
        		
        		editor.putString(PREF_TAPPED, "");
        		editor.commit();
            }
            
        }
    };
    
    private void setTappedOnPreferences(String productIdentifier){
    	SharedPreferences pref = mContext.getSharedPreferences(PREF_TAPPED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(PREF_TAPPED, productIdentifier);
		editor.commit();
    }
    
    private String getViewTapped() {
    	
    	SharedPreferences pref = mContext.getSharedPreferences(PREF_TAPPED, Context.MODE_PRIVATE);
		return pref.getString(PREF_TAPPED, "");
	}
}
