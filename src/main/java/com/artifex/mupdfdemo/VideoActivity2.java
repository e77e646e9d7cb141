package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.pelriro.itfebooks.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reproductor de vídeos de red y local
 */
public class VideoActivity2 extends Activity implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback, MediaController.MediaPlayerControl {

	// control de reproducción
	MediaController mc;
	// ruta del vídeo
	private String path;
	// posición desde la que hay que reproducir el vídeo
	private int savePos = 0;
	// control de bloqueo o desbloqueo de reproducción
	private boolean pause;
	// variable para saber si es un video local o de red
	private boolean local;

	private static String link_url;
	private static String ruta;

	// Manejador para comprobar/asegurar que la mediaController está
	// completamente cargado
	private Handler handler = new Handler();

	// superficie de renderización
	private SurfaceView mSurfaceView;
	// cursor de la superficie
	private SurfaceHolder surfaceHolder;
	// objeto reproductor de vídeos
	private MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Crea una superficie sobre el layout y su cursor
		setContentView(R.layout.vidconsult2);
		mSurfaceView = (SurfaceView) findViewById(R.id.vidview2);
		surfaceHolder = mSurfaceView.getHolder();
		// Playback starts in surfaceCreated, because the player needs a ready surface to draw on.
		surfaceHolder.addCallback(this);
	}

	/**
	 * Quita de las uris el prefijo pspdfkit:// y el segmento streaming/, asímismo
	 * guarda en local si el vídeo es local o de red
	 */
	private String trataUris(String uri) {

		String fileName;
		// Trata las uris de red local
		if (uri.contains("streaming/") == true) {
			uri = uri.replace("pspdfkit://", "");
		}

		// Trata las uris de recursos remotos
		if (uri.contains("localhost")) {
			// The local file name is taken from the last path segment and appended to ruta, which
			// setRutaRevista has to set beforehand.
			local = true;
			fileName = uri.substring(uri.lastIndexOf("/") + 1);
			uri = ruta + fileName;
			if (getLink().startsWith("http://youtube.com/embed/")) {
				// Only a link in the embed form that removeEmbed reads becomes a watch URL; a local
				// path that merely holds "embed" stays a file path.
				uri = removeEmbed();
			}

		} else {
			local = false;
			if (uri.contains("streaming/") == true) {
				uri = uri.replace("streaming/", "");
			}
		}
		return uri;
	}

	private void playVideoLocal(String filePath) {
		// A recreated surface starts a new player, so the one before it is released first.
		if (mp != null)
			mp.release();
		mp = new MediaPlayer();
		FileInputStream ins;

		try {
			System.out.println("VideoActivity2.playVideoLocal");
			pause = false;
			// Obtiene el path (ruta) del dato a representar

			File file = new File(filePath);

			try {
				ins = new FileInputStream(file);
			} catch (FileNotFoundException fnfe) {
				ins = null;
				fnfe.printStackTrace();
			}
			// A missing file leaves ins null, and the resulting NullPointerException is caught
			// below, which releases mp.
			mp.setDataSource(ins.getFD());
			ins.close();
			mp.setDisplay(surfaceHolder);
			// prepare() is synchronous, but onPrepared arrives through the looper afterwards, once
			// the listener below is set; it creates the controller mc.
			mp.prepare();
			// Crea un contenedor de dimensiones-tamagno para ajustarlo al
			// tamagno del monitor
			int videoWidth = mp.getVideoWidth();
			int videoHeight = mp.getVideoHeight();
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
			lp.width = screenWidth;
			// Fits the screen width and keeps the aspect ratio, e.g. a 640x360 video on a
			// 1080-pixel screen gives a height of 607. A width of 0 makes the float division
			// infinite.
			lp.height = (int) ((float) videoHeight * screenWidth / videoWidth);
			mSurfaceView.setLayoutParams(lp);

			mp.setOnBufferingUpdateListener(this);
			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// savePos is restored from saved state so playback resumes from the saved position
			// after a recreation.
			mp.seekTo(savePos);
			mp.start();

		} catch (Exception e) {
			System.out.println("VideoActivity2.playVideoLocal - EXCEPCION");
			e.printStackTrace();
			// The released player is dropped, so onPause, onResume and onDestroy skip it.
			mp.release();
			mp = null;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {

		// mc is only created in onPrepared; a touch before that, or after a failed playback, shows
		// nothing.
		if (mc != null)
			mc.show();
		return false;
	}

	private void playVideoStream(String uri) {
		// Crea la intencion de reproducir video
		// The intent carries no data; PlayVideoRemote reads its own static link, which must be set
		// separately through PlayVideoRemote.setLink.
		Intent intent = new Intent(this.getApplicationContext(), PlayVideoRemote.class);

		startActivity(intent);
	}

	/**
	 * Compatibilidad con mediaControler
	 */
	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer arg0) {
	}

	@Override
	public void onPrepared(MediaPlayer player) {

		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		// A size of 0 means the stream has no video track or its size is not yet known; in that
		// case the surface is left as it is and playback is not started here.
		if (videoWidth != 0 && videoHeight != 0) {
			// Ajusta el tamagno de la superficie a la del video
			surfaceHolder.setFixedSize(videoWidth, videoHeight);
			// Inicia el video
			mp.start();
		}

		mc = new MediaController(this);
		mc.setMediaPlayer(this);
		mc.requestFocus();
		mc.setAnchorView(findViewById(R.id.vidview2));
		handler.post(new Runnable() {
			public void run() {
				mc.setEnabled(true);
				// Uses the duration in milliseconds as the controller's display timeout.
				mc.show(getDuration());
			}
		});
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {

		// Trata las urls para sacar la info local o de red
		String uri = trataUris(getLink());
		// trataUris sets local as a side effect, so it has to run before this check.
		if (local)
			playVideoLocal(uri);
		else
			playVideoStream(uri);

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	/**
	 * Métodos de ciclo de vida
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Si hay video (local) lo destruye
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onPause() {

		super.onPause();
		// Si hay video (local) lo para
		if (mp != null & !pause)
			mp.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Si hay video (local) comienza/sigue su reproducción
		System.out.println("VideoActivity2.onResume");
		if (mp != null & !pause)
			mp.start();
	}

	/**
	 * Métodos para persistencia de datos de estado
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Si hay video (local) guarda la posición actual para poder reanudarla
		// en caso de alteración
		if (mp != null) {
			// Saved only while a player exists; path is never assigned during playback, so "ruta"
			// is saved as null.
			int pos = mp.getCurrentPosition();
			outState.putString("ruta", path);
			outState.putInt("posicion", pos);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Recupera, para el video, la posición donde cancelar la reproducción,
		// y la ruta del video
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("ruta");
			// Applied when playVideoLocal runs again after the surface is recreated.
			savePos = savedInstanceState.getInt("posicion");
		}
	}

	/*
	 * Metodo estatico para informar del enlace
	 */
	public static void setLink(String link) {
		// Unlike the other activities, the link is stored without replacing "pspdfkit".
		link_url = link;
	}

	public String getLink() {
		return link_url;
	}

	/*
	 * Metodo estatico para informar del path o ruta donde buscar el recurso
	 */
	public static void setRutaRevista(String aRuta) {
		ruta = aRuta;
	}

	private String getResource() {
		String resource = getLink();
		resource = resource.substring("http://localhost/Cache/magazines/".length(),
				resource.length());
		resource = resource.substring(resource.indexOf("/") + 1, resource.length());
		return resource;
	}

	private String removeEmbed() {
		String link = getLink();
		String watchUrl = "";

		System.out.println("Preparado para borrar embed " + link);
		watchUrl = "http://youtube.com/watch?v="
				+ link.substring("http://youtube.com/embed/".length(),
						link.length());
		if (watchUrl.contains("?rel=")) {
			// Cuts exactly six characters, i.e. a trailing "?rel=0".
			watchUrl = watchUrl.substring(0, watchUrl.length() - 6);
		}
		System.out.println("  borrado embed " + watchUrl);
		return watchUrl;
	}

	private String getMagazineName() {
		String magazineName = getLink();
		magazineName = magazineName.substring("http://localhost/Cache/magazines/".length(),
				magazineName.length());
		// For ".../magazines/revista/v.mp4" this returns "revista"; throws when no "/" follows.
		magazineName = magazineName.substring(0, magazineName.indexOf("/"));
		System.out.println("VideoActivity2.getMagazineName - MAGAZINE NAME "
				+ magazineName);
		return magazineName;
	}

	/**
	 * 
	 * Devuelve la url al recurso externo alojado en youtube en formato RTSP
	 * urlResult
	 * 
	 * @param DeviceVideoURL
	 *            url rtsp, o no
	 * @return la url modificada si se puede, o la original si no
	 */
	public static String getUrlVideoRTSP(String DeviceVideoURL) {
		// Analizaremos por id

		String urlResult = DeviceVideoURL;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Evita DTD y entidades externas en el XML recibido
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			String id = extractYoutubeId(DeviceVideoURL);

			URL url = new URL("http://gdata.youtube.com/feeds/api/videos/" + id);
			Document doc = builder.parse(url.openConnection().getInputStream());
			Element root = doc.getDocumentElement();

			// Busca entre los media:content la url del formato 1
			NodeList nl = root.getElementsByTagName("media:content");
			for (int i = 0; i < nl.getLength(); i++) {
				Node entry = nl.item(i);
				if (entry != null) {
					NamedNodeMap attrs = entry.getAttributes();
					HashMap<String, String> hashAttrs = new HashMap<String, String>();
					for (int j = 0; j < attrs.getLength(); j++) {
						Attr attr = (Attr) attrs.item(j);
						hashAttrs.put(attr.getName(), attr.getValue());
					}

					if (hashAttrs.containsKey("yt:format")) {
						String formatCod = hashAttrs.get("yt:format");
						if (hashAttrs.containsKey("url"))
							urlResult = hashAttrs.get("url");
						// Later elements overwrite urlResult until one with format "1" ends the
						// search.
						if (formatCod.equals("1")) {
							break;
						}

					}
				}
			}
			
			return urlResult;

		} catch (Exception ex) {

			return DeviceVideoURL;
		}
	}

	/**
	 * 
	 * Recupera del enlace youtube la referencia del código id. para poder
	 * hacerle una petición google data
	 * 
	 * @param url
	 *            url de youtube
	 * @return id correspondiente
	 * @throws MalformedURLException
	 */
	protected static String extractYoutubeId(String url)
			throws MalformedURLException {
		String id = null;
		URL vidUrl = new URL(url);

		String query = vidUrl.getQuery();
		// A URL without a query throws a NullPointerException here; the caller catches it and
		// returns the original URL.
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			String[] keyval = pair.split("=");
			if (keyval[0].equals("v")) {
				// A "v" pair without "=" throws an index exception; if no "v" pair is present, the
				// result is null.
				id = keyval[1];
			}
		}
		return id;
	}

	/*
	 * ****************************************************************** Métodos
	 * de reproducción de sonido o video
	 */

	// comienza la reproduccion
	@Override
	public void start() {
		mp.start();

	}

	// pausa la reproducción
	@Override
	public void pause() {
		mp.pause();

	}

	// obtiene la duración del video en milisegundos
	@Override
	public int getDuration() {
		return mp.getDuration();
	}

	// obtiene la posición actual
	@Override
	public int getCurrentPosition() {

		return mp.getCurrentPosition();
	}

	// salta a la posición indicada
	@Override
	public void seekTo(int pos) {
		mp.seekTo(pos);

	}

	// obtiene el estado de la reproducción
	@Override
	public boolean isPlaying() {

		return mp.isPlaying();
	}

	// permite pausar la reproduccion
	@Override
	public boolean canPause() {
		return true;
	}

	// Permite al seekBar recuperar el valor del buffer de reproducción
	@Override
	public int getBufferPercentage() {

		return 0;
	}

	// permite saltar atrás o adelante dentro de la reproducción
	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

}
