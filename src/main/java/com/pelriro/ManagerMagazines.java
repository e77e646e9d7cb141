/*
 * Keeps the in-memory catalog of Magazine objects, a list of deleted magazines and category data,
 * and publishes changes through java.util.Observable. Observers receive the catalog list from
 * setCatalog, but only after setCatalogFinished(true) has been called. They receive the categories
 * array on every setCategories call. Appending through add, or changing the list returned by
 * getCatalog, sends no notification.
 */
package com.pelriro;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public class ManagerMagazines extends Observable implements Serializable {

    private ArrayList<Magazine> catalog = new ArrayList<Magazine>();
    // temporary list of deleted magazines
    private ArrayList<String> revistasBorradas = new ArrayList<String>();


    Map<String, String> categories_map = new HashMap<String, String>();
    Map<String, Map<String, String>> subcategories_map = new HashMap<String, Map<String, String>>();
    private boolean isCatalogFinished = false;
    private Magazine[] catalog_array;
    private String[] categories;
    private String[] subcategories;
    private String[] priorities;
    JSONObject[] subcat_info;
    Context context;
    String [] cat_key;

    private Map<String,String> sub_map;

    private static int LIMIT_ASYNC_QUEUE = 100; // limit async queue
    public int total_portadas;
    public int portadas_descargadas;

    public ManagerMagazines(Context context){
        this.context = context;
        // Converts the still-empty catalog, so catalog_array starts with length zero and later
        // additions to the catalog do not update it.
        catalog_array = catalog.toArray(new Magazine[catalog.size()]);
        this.total_portadas = 0; // Total de portadas
        this.portadas_descargadas = 0; // Numero de portadas descargadas
        this.sub_map = new HashMap<String, String>();

    }

    public ArrayList<String> getRevistasBorradas(){
        return this.revistasBorradas;
    }

    public ArrayList<Magazine> getCatalog(){
        return this.catalog;
    }

    /**
     * Replaces the list reference. While isCatalogFinished is false, the new list is stored
     * without telling observers.
     */
    public void setCatalog(final ArrayList<Magazine> catalog) {
        this.catalog = catalog;
        if(this.isCatalogFinished) {
            setChanged();
            notifyObservers(this.catalog);
        }
    }

    public boolean isCatalogFinished(){
        return this.isCatalogFinished;
    }

    public void setCatalogFinished(final boolean isCatalogFinished){
        this.isCatalogFinished=isCatalogFinished;
    }

    public String[] getCategories(){
        return this.categories;
    }

    public void setCategories(String[] categories){
        this.categories = categories;
        triggerObservers();
    }

    /**
     * setChanged must come before notifyObservers, otherwise Observable delivers nothing.
     */
    private void triggerObservers(){
        setChanged();
        notifyObservers(this.categories);
    }

    public void setRevistasBorradas(ArrayList<String> revistas_borradas){

        this.revistasBorradas = revistas_borradas;
    }

    public void add(Magazine mag){
        // Inserting at index size is the same as appending to the end.
        this.getCatalog().add(this.getCatalog().size(),mag);
    }

    public Map<String,String> getSub_map(){
        return this.sub_map;
    }

    public void setSub_map(Map<String,String> map){
        this.sub_map = map;
    }
}
