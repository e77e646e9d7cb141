package com.artifex.mupdfdemo;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelriro.itfebooks.R;

public class PlayVideoRemote extends Activity {
	
	/**
	 * Static and set through setLink before the activity starts; it is shared by all instances.
	 */
	static String video_file_path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_video);
		VideoView vidPlayer = (VideoView) findViewById(R.id.VideoPlayerView);
		vidPlayer.setMediaController(new MediaController(this));
		
		// A null path throws in trataUris, because setLink was never called.
		vidPlayer.setVideoPath(trataUris(video_file_path));
		vidPlayer.requestFocus();
		vidPlayer.start();
		vidPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
					endActivity();
			}
		});
	}
	
	public void endActivity(){
			finish();		
	}
	
	
	public static void setLink(String aLink){
		video_file_path = aLink;
	}
		
	/*
	 * Quita de las uris de streaming el prefijo pspdfkit:// y el segmento streaming/
	 */
	private String trataUris(String uri){
		
		//Trata las uris de red local
		if (uri.contains("streaming/") == true){
			uri = uri.replace("pspdfkit://", "");
		}
		
		// Trata las uris de recursos remotos
		if (uri.contains("streaming/") == true){
			uri = uri.replace("streaming/", "");
		}
		
		return uri;		
	}
}
