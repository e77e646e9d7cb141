/*
 * Binds downloaded PDF file names to library grid cells, padding the grid with blank cells. Each
 * cell shows its cover from portadas under the app's files dir. A tap opens the PDF from the
 * external downloads directory in MuPDFActivity or, in edit mode, deletes it and reports
 * "remove_pdf" to the CoversListener. Edit mode is a static flag, so every instance shares it,
 * including the fresh adapter the listener builds after a deletion.
 */
package com.pelriro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.pelriro.itfebooks.R;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterLibrary extends ArrayAdapter<String> {

	ArrayList<String> pathArray = new ArrayList<String>();
	int layoutResourceId;
	private static boolean editMode;
	private Context mContext;
	int emptyCells;
	CoversListener coversListener;
	Utils utils;
	Animation animshake;

	public ListAdapterLibrary(Context mContext, int layoutResourceId, ArrayList<String> pathArray, CoversListener coversListener, Utils utils) {
		super(mContext, layoutResourceId, pathArray);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.pathArray = pathArray;
		this.coversListener = coversListener;
		this.utils = utils;
		
		animshake = AnimationUtils.loadAnimation(mContext, R.anim.shakeimage);
	}

	@Override
	public int getCount() {
		
		// A tablet is padded to at least 12 cells and then to a multiple of 3, and a phone to at
		// least 6 and then to an even count. For example, 13 or 14 tablet items give 15 cells, and
		// 7 phone items give 8. Unlike the catalog, an empty list still shows the blank cells.
		emptyCells = 0;
		if (utils.isTablet()) {
			if (pathArray.size() < 12) {
				emptyCells = 12 - pathArray.size();
			} else {
				if (pathArray.size() % 3 == 1) {
					emptyCells = 2;
				} else {
					if (pathArray.size() % 3 == 2) {
						emptyCells = 1;
					}
				}
			}
		} else {
			if (pathArray.size() < 6) {
				emptyCells = 6 - pathArray.size();
			} else {
				if (pathArray.size() % 2 == 1) {
					emptyCells = 1;
				}
			}
		}

		return pathArray.size() + emptyCells;
	}

	@Override
	public String getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {

		RecordHolder holder = null;

		if (row == null) {

			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();

			holder.coverImage = (ImageView) row.findViewById(R.id.caja_lib_portada);
			
			holder.removeImage = (ImageView) row.findViewById(R.id.remove_view);
			
			holder.shadowImage = (ImageView) row.findViewById(R.id.caja_lib_sombra);
			
			holder.frameImage = (RelativeLayout) row.findViewById(R.id.caja_portada_lib);
			
			RelativeLayout rl_row_library = (RelativeLayout) row.findViewById(R.id.layout_row_library);
			
			// On small screens, and only when the row is inflated, the row height is fixed at 210
			// dp converted to pixels, e.g. 420 px at a density of 2.0; recycled rows keep it.
			if(!utils.isBig()){
				rl_row_library.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210, mContext.getResources().getDisplayMetrics());
			}
			
			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}

		if (position < pathArray.size()) {
			final File d = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			final String path_final = d +"/"+pathArray.get(position);
			// replace swaps every "pdf" in the name, not only the extension, so "pdfguide.pdf"
			// becomes "jpgguide.jpg".
			String name_desc_pdf = pathArray.get(position).replace("pdf", "jpg");
			Bitmap bitmap = loadCover(name_desc_pdf);
		
			holder.coverImage.setImageBitmap(bitmap);
			holder.coverImage.setVisibility(View.VISIBLE);
			holder.shadowImage.setVisibility(View.VISIBLE);
			holder.frameImage.setVisibility(View.VISIBLE);
			
			// Edit mode shows the remove badge and shakes the frame; otherwise the animation is
			// cleared, which matters because recycled rows may still carry it.
			if(editMode){
				holder.removeImage.setVisibility(View.VISIBLE);
				holder.frameImage.startAnimation(animshake);
			}else{
				holder.removeImage.setVisibility(View.INVISIBLE);
				holder.frameImage.setAnimation(null);
			}
				
			holder.coverImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// editMode is read at tap time, not bind time, so toggling it changes what an
					// already bound cover does.
					if(editMode){
						removeMagazine(path_final);
					}else{
						openMagazine(path_final);
					}
				}
			});
			
		}else{
			
			holder.removeImage.setVisibility(View.INVISIBLE);
			holder.coverImage.setVisibility(View.INVISIBLE);
			holder.shadowImage.setVisibility(View.INVISIBLE);
			holder.frameImage.setVisibility(View.INVISIBLE);
		}
		
		return row;
	}

	static class RecordHolder {
		
		ImageView coverImage;
		ImageView removeImage;
		ImageView shadowImage;
		RelativeLayout frameImage;
	}
	
	/**
	 * The listener is told only when delete returns true; a failed delete leaves the grid
	 * unchanged.
	 */
	private void removeMagazine(String path_final){
		
		File file = new File(path_final); 
		if(file.delete()){
			coversListener.callback("remove_pdf");
		}
	}
	
	public void setEditMode(boolean editing){
	  editMode = editing;
	}
	
	/**
	 * Returns null when no cover file exists and, unlike the catalog adapter, starts no download.
	 * The second replace finds nothing left to change when given the name built in getView.
	 */
	private Bitmap loadCover(String name_desc_pdf){
		
		Bitmap cover = null;
		String namejpg = name_desc_pdf.replace("pdf", "jpg");

		String path_final = mContext.getFilesDir() + "/portadas/" + namejpg;
		
		
		File f = new File (path_final);
			
		if (f.exists()) {
			cover = BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		
		return cover;
	}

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
}
