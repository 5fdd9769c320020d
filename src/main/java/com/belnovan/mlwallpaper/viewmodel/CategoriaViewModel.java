/*
 * Pairs a private listener field with a callback interface that receives a single string.
 */
package com.belnovan.mlwallpaper.viewmodel;

public class CategoriaViewModel {

    private CategoryListener listener;

    public void loadFirebase(){

    }

    public interface CategoryListener{

        void setText(String text);

    }

}
