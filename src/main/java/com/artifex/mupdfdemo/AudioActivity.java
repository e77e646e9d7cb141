package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.Toast;

import com.pelriro.itfebooks.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Clase para la reproducción de archivos de audio.
 */
@SuppressLint("NewApi")
public class AudioActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	private MediaPlayer mediaPlayer;
	private Handler handler = new Handler();
	private MediaController mediaController;
	private int duration;
	private boolean local;
	private static String link_url;
	private static String ruta;
	private static final String TAG = "AudioActivity";
	public static final String AUDIO_FILE_NAME = "audio";
	
	public static void setRuta(String aRuta){
		ruta = aRuta;
	}
	
	@Override
	public void onBackPressed(){
		finish();
	}
	
	private String removeEmbed(){
		String link = getLink();
		String watchUrl = "";
		
		System.out.println("Preparado para borrar embed "+link);
		watchUrl = "http://youtube.com/watch?v="+link.substring("http://youtube.com/embed/".length(), link.length());
		if (watchUrl.contains("?rel=")){
			// Drops the last six characters, which matches a trailing "?rel=0" (six characters)
			// and nothing longer; a longer rel value leaves part of it in place.
			watchUrl = watchUrl.substring(0, watchUrl.length() - 6);
		}
		System.out.println("  borrado embed "+watchUrl);
		return watchUrl;
	}

	/* Hace diversas conversiones en las uris leidas
	 * Asimismo guarda en la variable local si la uri era local o remota
	 */
	private String convPath(String vidpath){
		
		if (vidpath.contains("streaming/") == true){
			vidpath = vidpath.replace("pspdfkit://", "");
		}
		
		if (vidpath.contains("localhost")){
			local = true;
			String file_name = vidpath.substring(vidpath.lastIndexOf("/")+1);
			// Only the last path segment of the link is kept and appended to the directory given
			// to setRuta, so ruta must end with a separator and be set before onCreate.
			vidpath = ruta + file_name;
			if (getLink().startsWith("http://youtube.com/embed/")){
				// Only a link in the embed form that removeEmbed reads is turned into a watch URL; a
				// local path that merely holds "embed" stays a file path.
				vidpath = removeEmbed();
			}
		}
		else {
			local = false;
			if (vidpath.contains("streaming/") == true){
				vidpath = vidpath.replace("streaming/", "");
			}
		}		
		
		return vidpath;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_view);	
		
		FileInputStream ins;
		// link_url is static and must be set through setLink before this activity starts; getLink
		// returns null otherwise and convPath fails.
		String path = convPath(getLink());
		
		File file = new File(path);
		
		try {
			ins = new FileInputStream(file);
		} catch (FileNotFoundException e2) {
			// A missing file is shown and closes the activity before any player is made.
			e2.printStackTrace();
			Toast.makeText(this, e2.toString(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		
		// Creo un controller personalizado para solventar la no actuacion del back de Android
		// como en otros controles del video, donde pulsar el back cierra el video y la actividad
		// tambien se cierra
		mediaController = new MediaController(this) {
			
			@Override
			public boolean dispatchKeyEvent(KeyEvent ie){
				// Back closes the activity here as well as in the controller's default handling,
				// because the controller consumes the key while it is showing.
				if (ie.getKeyCode() == KeyEvent.KEYCODE_BACK){
					((Activity)this.getContext()).finish();
				}
				return super.dispatchKeyEvent(ie);
			}
			
			@Override
			public void setMediaPlayer(MediaPlayerControl player){
				super.setMediaPlayer(player);
				// Shows the controller as soon as it is bound to the player instead of waiting for
				// a touch.
				show();
			}			
		};
		
		try {					
			mediaPlayer.setDataSource(ins.getFD());
			// The player holds its own copy of the descriptor, so the stream is closed here, before
			// anything below can fail.
			ins.close();
			// prepare() is synchronous, so onPrepared may run during this call, before the
			// completion listener is set and before start().
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
			mediaPlayer.start();
		} 
		catch (IOException e) {
			Log.e(TAG, "Could not open file " + path + " for playback.", e);
		}
		catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			Toast.makeText(this, e1.toString(), Toast.LENGTH_LONG).show();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			Toast.makeText(this, e1.toString(), Toast.LENGTH_LONG).show();
		}		
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Playback pauses while the activity is hidden; the controller resumes it on return.
		if (mediaPlayer.isPlaying()) mediaPlayer.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released only when the activity goes away; a missing file leaves none.
		if (mediaPlayer != null) mediaPlayer.release();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		mediaController.show();
		// Returning false leaves the touch unconsumed; every touch shows the controller again.
		return false;
	}
		
	/* ****** Recursos relativos a la reproduccion ******
	 * 
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}
	
	@Override
	public int getAudioSessionId(){
		// 0 is returned instead of the player's own session id.
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public void start() {
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
	
	/** Prepara el MediaController para la reproduccion cuando onPrepared es llamado **/	
	@Override
	public void onPrepared(MediaPlayer mp){
		Log.d(TAG, "onPrepared");
		duration = mp.getDuration();
		
		mediaController.setMediaPlayer(this);
		mediaController.requestFocus(); 
		mediaController.setAnchorView(findViewById(R.id.main_audio_view));
		
		// show(duration) uses the duration as the controller timeout in milliseconds, so it stays
		// visible for about the length of the audio. It is posted so that it runs after the anchor
		// view has been set.
		handler.post(new Runnable() {
			public void run() {
				mediaController.setEnabled(true);
				mediaController.show(duration);
			}
		});
	}
		
	/*
	 * Metodo estatico para informar del enlace 
	 */
	public static void setLink(String link){
		// Every "pspdfkit" in the link becomes "http", wherever it appears, not only in the
		// scheme.
		link_url = link.replace("pspdfkit", "http");
	}
	
	public String getLink(){
		return link_url;
	}
	
	private String getResource(){
		String resource = getLink();
		resource = resource.substring("http://localhost/Cache/magazines/".length(), resource.length());
		resource = resource.substring(resource.indexOf("/")+1, resource.length());
		return resource;
	}
	
	private String getMagazineName(){
		String magazineName = getLink();
		magazineName = magazineName.substring("http://localhost/Cache/magazines/".length(), magazineName.length());
		// For ".../magazines/revista/v.mp3" this returns "revista"; with no further "/", indexOf
		// returns -1 and substring throws.
		magazineName = magazineName.substring(0, magazineName.indexOf("/"));
		System.out.println("MAGAZINE NAME "+magazineName);
		return magazineName;		
	}
}
