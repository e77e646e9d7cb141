/*
 * Shows the downloaded PDFs in a grid through ListAdapterLibrary and lets the user switch an edit
 * mode on and off. In edit mode, tapping a cover deletes that file. The adapter reports each
 * deletion through callback, which rebuilds the adapter from a fresh getDownloadedPDF list. When
 * that list becomes empty, callback shows the note again and switches edit mode off. The catalog
 * button leaves edit mode, sets ActivityMain's refresh flag and finishes.
 */
package com.pelriro;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.pelriro.itfebooks.R;

public class LibraryActivity extends Activity implements CoversListener {

	public Utils utils;
	public GridView gridView;
	public ListAdapterLibrary adapterLibrary;
	Button mode_edit;
	RelativeLayout top_note;
	/**
	 * Mirrors the adapter's edit flag; setViewEditMode is the only place that flips both, so they
	 * stay in step.
	 */
	private boolean editing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.revistero);
		overridePendingTransition(R.anim.salir_inicio, R.anim.salir_fin);
		utils = new Utils(this);
		
		top_note = (RelativeLayout)findViewById(R.id.sub_bar);
		
		
		// The note is hidden when any PDF is downloaded; callback shows it again once the last one
		// is deleted.
		if(utils.getDownloadedPDF(LibraryActivity.this).size()>0){
			top_note.setVisibility(View.INVISIBLE);
		}
		
		gridView = (GridView) findViewById(R.id.gridviewlibrary);
		setNumColumns();
		
		adapterLibrary = new ListAdapterLibrary(LibraryActivity.this, R.layout.row_library, utils.getDownloadedPDF(this), this, utils);
		gridView.setAdapter(adapterLibrary);
		
		Button btnEditar = (Button) findViewById(R.id.edit_button);
		// Dims the button to half opacity while pressed and runs the action on release; returning
		// false leaves the event unconsumed.
		btnEditar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					editar();
					break;
				}
				return false;
			}
		});
		
		Button btnCatalogo = (Button) findViewById(R.id.catalog_button);
		btnCatalogo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(.5f);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha(1f);
					catalogo();
					break;
				}
				return false;
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setNumColumns();
	}
	
	/**
	 * Picks the column count from screen size and orientation: a big screen gets 4 in landscape
	 * and 3 in portrait, others get 3 in landscape and 2 in portrait. It runs again on every
	 * configuration change.
	 */
	private void setNumColumns(){
		int numColumns = 3;
		if(utils.isBig()){
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				numColumns = 4;
			}
		}else{
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) numColumns = 2;
		}
		gridView.setNumColumns(numColumns);
	}

	public void editar(){
		if(utils.getDownloadedPDF(LibraryActivity.this).size()>0){
			
			setViewEditMode();
		}
	}
	
	public void catalogo(){
		
		// Leaving edit mode first matters because the adapter's flag is static, so it would still
		// be set the next time a library grid is built.
		if(editing){
			setViewEditMode();
		}
		
		ActivityMain.setShouldRefresh(true);
		finish();
		
		overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
	}
	
	private void setViewEditMode(){
		
		editing = !editing;
		
		if(editing){
			
			mode_edit = (Button)findViewById(R.id.edit_button);
			mode_edit.setText(R.string.txt_button_done);
			adapterLibrary.setEditMode(true);
			
		}else{
			mode_edit = (Button)findViewById(R.id.edit_button);
			mode_edit.setText(R.string.txt_button_edit);
			adapterLibrary.setEditMode(false);
		}
		adapterLibrary.notifyDataSetChanged();
	}

	@Override
	public void callback(String url) {
		if(url.equals("remove_pdf")){
			adapterLibrary = new ListAdapterLibrary(LibraryActivity.this, R.layout.row_library, utils.getDownloadedPDF(this), this, utils);
			gridView.setAdapter(adapterLibrary);
			
			// Deletion only happens in edit mode, so editing is true here and this toggle turns it
			// off once the last PDF is gone.
			if(utils.getDownloadedPDF(LibraryActivity.this).size()==0){
				top_note.setVisibility(View.VISIBLE);
				setViewEditMode();
			}
		}
	}
}
