/*
 * Callback interface that receives a site data set to work on.
 */
package com.garderel.wave;

public interface SiteDataSetUser {
	public void use(SiteDataSet sds);
}
