/*
 * Holds one catalog entry for a magazine: string fields from the catalog feed, purchase and access
 * flags, and tracking of the copy downloaded to the device. Most members are plain getters and
 * setters. The setters that do work are setIsMultiProduct, setState, setNode and splitProducts.
 * They turn raw feed text into a boolean, one of the fixed state strings, a single node, and an
 * ordered array of lowercased product identifiers. setState reads productIdentifier, so the
 * identifier has to be set first for the free-state check to see it.
 */
package com.pelriro;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Magazine {

    // Estados de descarga de una revista (para el catálogo)
    public static final int NO_DOWNLOADED = 0;
    public static final int IN_PROGRESS = 1;
    public static final int DOWNLOADED = 2;

    // Identifiers
    private String ide = "";
    private String title = "";
    private String url = ""; // urlpdf
    private String imageUrl = ""; // portada
    /**
     * Starts as an empty list. setCategorie replaces it with the caller's own list, so later
     * changes the caller makes to that list show through getCategorie.
     */
    private ArrayList<String> categorie = new ArrayList<String>();
    private String numberDescription = "";
    private String productIdentifier = "";
    private String editionDate = "";
    private boolean extendedInfo = false;
    private String infoExtended = "";
    private String downloadPortada = "";

    private String fichaPais = "";
    private String tag = "";

    private Boolean isMultiProduct = false;
    private String password = "";
    private Boolean purchased = false;
    /**
     * Has no initial value, unlike the other strings, so getPrice returns null until setPrice is
     * called.
     */
    private String price;
    private Boolean enabled = false; // para comprobar si está activa o no

    // state puede ser: "gratis", "papel", "regalo"
    private String state = "";

    private String node = "";


    // Identificadores de los productos múltiples
    private String[] multiProducts;
    private String namePDF;

    // Portada de la revista
    private boolean hasCover = false;

    // Control Descarga
    private boolean isDownloaded = false;
    private String pathOnDevice = "";

    private static String TAG = "es.itbook.pelriro.Magazine";

    public long queueId;
    /**
     * One of NO_DOWNLOADED, IN_PROGRESS or DOWNLOADED, tracked separately from the isDownloaded
     * flag.
     */
    private int descarga_completada = NO_DOWNLOADED;

    /**
     * The values setState stores, whatever extra text the raw input carries around the matched
     * word.
     */
    private static final String STATE_PAPEL = "papel";
    private static final String STATE_REGALO = "regalo";
    private static final String STATE_GRATIS = "gratis";
    private static final String STATE_NODO = "nodo";

    public String getIde() {
        return this.ide;
    }

    public void setIde(String ide) {
        this.ide = ide;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ArrayList<String> getCategorie() {
        return this.categorie;
    }

    public void setCategorie(ArrayList<String> categorie) {
        this.categorie = categorie;
    }

    public String getNumberDescription() {
        return this.numberDescription;
    }

    public void setNumberDescription(String numberDescription) {
        this.numberDescription = numberDescription;
    }

    public String getProductIdentifier() {
        return this.productIdentifier;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getEditionDate() {
        return this.editionDate;
    }

    public void setEditionDate(String editionDate) {
        this.editionDate = editionDate;
    }


    public boolean isExtendedInfo() {
        return this.extendedInfo;
    }

    public void setExtendedInfo(boolean extendedInfo) {
        this.extendedInfo = extendedInfo;
    }

    public String getInfoExtended() {
        return this.infoExtended;
    }

    public void setInfoExtended(String infoExtended) {
        this.infoExtended = infoExtended;
    }

    public String getDownloadPortada() {
        return this.downloadPortada;
    }

    public void setDownloadPortada(String downloadPortada) {
        this.downloadPortada = downloadPortada;
    }

    public String getFichaPais() {
        return this.fichaPais;
    }

    public void setFichaPais(String fichaPais) {
        this.fichaPais = fichaPais;
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Boolean getIsMultiProduct() {
        return this.isMultiProduct;
    }

    /**
     * Only the exact lowercase string false gives false; any other text, including False or an
     * empty string, gives true. The argument must not be null, since equals is called on it.
     */
    public void setIsMultiProduct(String isMultiProduct) {
        if (isMultiProduct.equals("false"))
            this.isMultiProduct = false;
        else
            this.isMultiProduct = true;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getPurchased() {
        return this.purchased;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        // Checks run in this order, so input containing both words, such as papel regalo, becomes
        // papel. Input matching neither word changes state only when productIdentifier is empty,
        // setting it to gratis; for example, input nodo with identifier x.100 keeps the previous
        // state.
        if (state.contains(STATE_PAPEL)) {
            this.state = STATE_PAPEL;
        } else if (state.contains(STATE_REGALO)) {
            this.state = STATE_REGALO;
        } else {
            if (this.productIdentifier.equals("") || this.productIdentifier.equals(null)) {
                this.state = STATE_GRATIS;
            }
        }
    }

    public String getNode() {
        return this.node;
    }

    public void setNode(String node) {
        // Si vienen varios nodos se queda con el primero
        if (node.contains(",")) {
            this.node = node.substring(0, node.indexOf(","));
        } else {
            this.node = node;
        }
    }

    public String[] getMultiProducts() {
        return this.multiProducts;
    }

    /**
     * Parses a JSON array of objects, each with a productIdentifier string, into multiProducts
     * sized to the array length. Each identifier is lowercased; one ending in .100 goes to index 0
     * and any other to index 1, with a later match overwriting an earlier one. For
     * [{productIdentifier:A.200},{productIdentifier:A.100}] the result is [a.100, a.200]. A
     * JSONException while parsing the array keeps the previous array, while one raised inside the
     * loop leaves the new, partly filled array; either way it is only printed.
     */
    public void splitProducts(String codec) {
        try {
            JSONArray jArray = new JSONArray(codec);

            // Extract data from json and store into the array
            multiProducts = new String[(jArray.length())];

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);

                // El producto terminado en .100 va en la primera posición
                if (json_data.getString("productIdentifier").endsWith(".100"))
                    this.multiProducts[0] = json_data.getString("productIdentifier").toLowerCase();
                else
                    this.multiProducts[1] = json_data.getString("productIdentifier").toLowerCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNamePDF() {
        return this.namePDF;
    }

    public void setNamePDF(String namePDF) {
        this.namePDF = namePDF;
    }

    public boolean hasCover() {
        return this.hasCover;
    }

    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }

    public boolean isDownloaded() {
        return this.isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getPathOnDevice() {
        return this.pathOnDevice;
    }

    public void setPathOnDevice(String pathOnDevice) {
        this.pathOnDevice = pathOnDevice;
    }

    public int getDescarga_completada() {
        return this.descarga_completada;
    }

    public void setDescarga_completada(int descarga_completada) {
        this.descarga_completada = descarga_completada;
    }
}
