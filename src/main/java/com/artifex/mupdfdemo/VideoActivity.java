/*
 * Plays a video in a VideoView from a link that setLink stores statically, so setLink must be
 * called before the activity starts. Links holding "localhost" are mapped to a file under the
 * app's files directory, built from the magazine name and the resource path. Other links are first
 * rewritten from embed form to watch form when they hold "embed". They are then resolved on a
 * background task through the YouTube GData feed, falling back to the link itself. A touch while
 * the controller is hidden closes the activity.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelriro.itfebooks.R;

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
 * Clase para la reproducción de archivos de vídeo.
 */
@SuppressLint("NewApi")
public class VideoActivity extends Activity {

	MediaController mediaController;
	/**
	 * Holds the link after setLink has turned "pspdfkit" into "http"; it is shared by all
	 * instances and read through getLink.
	 */
	private static String link_url;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vidconsult);

		final VideoView vv = (VideoView) findViewById(R.id.vidview);
		String vidpath;
		String link = getLink();
		// si no es un enlace local

		if (!getLink().contains("localhost")) {
			if (link.contains("embed")) {
				link = removeEmbed();
			}

			// The lookup uses the network, so it runs in the background; the video started below
			// plays once its URI is set.
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... links) {
					// getUrlVideoRTSP returns its input on any exception, so onPostExecute gets a
					// string to parse even when the lookup fails.
					return getUrlVideoRTSP(links[0]);
				}

				@Override
				protected void onPostExecute(String vidpath) {
					System.out.println("  vidpath " + vidpath);
					vv.setVideoURI(Uri.parse(vidpath));
				}
			}.execute(link);
		} else {
			vidpath = getFilesDir() + "/Dir_" + getMagazineName() + "/"
					+ getResource();
			System.out.println("  vidpath " + vidpath);
			vv.setVideoPath(vidpath);
		}

		mediaController = new MediaController(vv.getContext()) {
			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
				show();
			}
		};

		vv.setMediaController(mediaController);
		mediaController.setAnchorView(vv);
		vv.requestFocus();
		vv.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Both branches show the controller, but a touch that finds it hidden also finishes the
		// activity.
		if (mediaController.isShowing()) {
			mediaController.show();
		} else {
			mediaController.show();
			this.finish();
		}
		return super.onTouchEvent(me);
	}

	/* ************************************************************
	 * Recuperación de la URL adecuada
	 * 
	 * @param DeviceVideoURL
	 */
	public static String getUrlVideoRTSP(String DeviceVideoURL) {

		String urlResult = DeviceVideoURL;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Evita DTD y entidades externas en el XML recibido
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// Parsers that reject the feature leave entity references unexpanded instead.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A link without a query makes extractYoutubeId throw, and the outer catch then
			// returns the link unchanged.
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

					// Each media:content with yt:format and url overwrites urlResult, so the last
					// such entry wins unless a format "1" entry is reached, which stops the loop.
					// For entries of formats 5, 6, 1 the result is the format-1 url; for formats
					// 5, 6 it is the format-6 url.
					if (hashAttrs.containsKey("yt:format")) {
						String formatCod = hashAttrs.get("yt:format");
						if (hashAttrs.containsKey("url"))
							urlResult = hashAttrs.get("url");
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
	 * extractYoutubeId
	 * 
	 * @param url
	 * @return - devuelve el codigo identificador de youtube
	 * @throws java.net.MalformedURLException
	 */
	protected static String extractYoutubeId(String url)
			throws MalformedURLException {
		String id = null;
		URL vidUrl = new URL(url);

		String query = vidUrl.getQuery();

		// For the query v=abc&feature=share the id is abc; with several v pairs the last one wins,
		// and with none the id stays null.
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			String[] keyval = pair.split("=");
			if (keyval[0].equals("v")) {
				id = keyval[1];
			}
		}
		
		return id;
	}

	/*
	 * Metodo estatico para informar del enlace
	 */
	public static void setLink(String link) {
		link = link.replace("pspdfkit", "http");
		link_url = link;
	}

	public String getLink() {
		return link_url;
	}

	private String getResource() {
		String resource = getLink();
		resource = resource.substring("http://localhost/Cache/magazines/".length(),
				resource.length());
		// Drops the prefix and the first path segment, which is the magazine name, leaving the
		// path within it.
		resource = resource.substring(resource.indexOf("/") + 1, resource.length());
		return resource;
	}

	/**
	 *  Elimina la clave embed de una url de youtube
	 */
	private String removeEmbed() {
		String link = getLink();
		String watchUrl = "";

		System.out.println("Preparado para borrar embed " + link);
		watchUrl = "http://youtube.com/watch?v="
				+ link.substring("http://youtube.com/embed/".length(),
						link.length());
		if (watchUrl.contains("?rel=")) {
			watchUrl = watchUrl.substring(0, watchUrl.length() - 6);
		}
		System.out.println("  borrado embed " + watchUrl);
		return watchUrl;
	}

	/**
	 * Extrae del link el nombre de la revista
	 */
	private String getMagazineName() {
		String magazineName = getLink();
		magazineName = magazineName.substring("http://localhost/Cache/magazines/".length(),
				magazineName.length());
		// The magazine name is the first segment after the fixed prefix.
		magazineName = magazineName.substring(0, magazineName.indexOf("/"));
		System.out.println("MAGAZINE NAME " + magazineName);
		return magazineName;
	}
}
