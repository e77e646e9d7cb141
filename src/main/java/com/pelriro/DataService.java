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
		// For "abc.zip" the folder is "Dir_abc"; a name without a dot is used whole.
		this.nombreZip = nombreZip;
		
		this.carpeta = "Dir_" + (nombreZip.contains(".") ? nombreZip.substring(0, nombreZip.lastIndexOf(".")) : nombreZip);
	}
	public String getCarpeta() {
		return this.carpeta;
	}
}
