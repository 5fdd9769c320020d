/*
 * Declares a class in the viewmodel package with no fields or methods.
 */
package com.belnovan.mlwallpaper.viewmodel;

public class MainViewModel {

}
