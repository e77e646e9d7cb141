package com.pelriro;

/*
 * Esta clase reflejara los valores del intent enviado
 * al servicio BroadcastService, que seran el id de la
 * descarga y la referencia a la revista ya que ambos
 * valores seran utilizados más tarde para su recuperación
 * y uso con DownloadManager 
 */

public class DataService {
	private long referenciaRevista = 0;
	private String nombreZip = "";
	private String carpeta = "";
	
	public long getReferenciaRevista() {
		return referenciaRevista;
	}
	public void setReferenciaRevista(long referenciaRevista) {
		this.referenciaRevista = referenciaRevista;
	}
	public String getNombreZip() {
		return nombreZip;
	}
	public void setNombreZip(String nombreZip) {
		// For "abc.zip" the folder is "Dir_abc".
		this.nombreZip = nombreZip;
		
		this.carpeta = "Dir_" + sinExtension(nombreZip);
	}
	// Quita la extension tras el ultimo punto; un nombre sin punto se devuelve entero.
	static String sinExtension(String nombre) {
		return nombre.contains(".") ? nombre.substring(0, nombre.lastIndexOf(".")) : nombre;
	}
	public String getCarpeta() {
		return this.carpeta;
	}
}
