package com.pelriro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.pelriro.Magazine;
import com.pelriro.Utils;
import com.pelriro.itfebooks.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Aplica los codigos de regalo al catalogo. El backend comprueba cada codigo y, si lo acepta,
 * responde con el array JSON de los productIdentifier que desbloquea; esas revistas quedan
 * compradas y el codigo se guarda en las preferencias. Con "leer" se vuelven a comprobar los
 * codigos guardados. El trabajo se hace en el hilo que llama (DownloadMagazines relaja StrictMode).
 */
public class Codigos {
	private static final String TAG = "Codigos";
	private static final String PREF_CODIGOS = "codigos";
	private static final String LEER = "leer";

	/**
	 * With "leer" every saved code is checked again. Otherwise a non-empty code is checked, and it
	 * is saved only when the backend's reply parsed as a JSON array.
	 */
	public Codigos(Context context, String codigo, ArrayList<Magazine> catalog) {
		SharedPreferences preferencias = context.getSharedPreferences(PREF_CODIGOS, Context.MODE_PRIVATE);
		if (LEER.equals(codigo)) {
			// A saved code the backend now refuses stays saved. It just unlocks nothing this time.
			for (String guardado : preferencias.getAll().keySet()) {
				aplicaCodigo(context, guardado, catalog);
			}
		} else if (codigo.length() > 0 && aplicaCodigo(context, codigo, catalog)) {
			// Only the key is read back, through getAll().keySet(), so the stored value has no
			// meaning.
			preferencias.edit().putBoolean(codigo, true).commit();
		}
	}

	private boolean aplicaCodigo(Context context, String codigo, ArrayList<Magazine> catalog) {
		String respuesta = Utils.leerJSON(context.getResources().getString(R.string.urlCodigos) + Uri.encode(codigo));
		// An empty reply unlocks nothing and keeps the code from being saved.
		if (respuesta.length() == 0) {
			return false;
		}
		try {
			JSONArray productos = new JSONArray(respuesta);
			for (int i = 0; i < productos.length(); i++) {
				for (Magazine mag : catalog) {
					// Identifiers match ignoring case, and every catalogue entry that matches is
					// unlocked. An array that matches nothing still returns true, so that code is
					// saved.
					if (mag.getProductIdentifier().equalsIgnoreCase(productos.getString(i))) {
						mag.setPurchased(true);
					}
				}
			}
			return true;
		} catch (JSONException e) {
			Log.w(TAG, "Respuesta no valida para el codigo: " + e.getMessage());
			return false;
		}
	}
}
