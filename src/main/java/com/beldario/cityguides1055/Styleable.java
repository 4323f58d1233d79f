package com.beldario.cityguides1055;

/**
 * Attribute array of images.LicenseImageView, as declared in res/values/attrs.xml (index order kept).
 */
public final class Styleable {

	public static final int[] LicenseImageView = R.styleable.LicenseImageView;
}
