package com.beldario.cityguides1055;

/**
 * Attribute arrays of the map circle views, as declared in res/values/attrs.xml (index order kept).
 */
public final class StyleableAttributes {

	public static final int[] CircleView = R.styleable.CircleView;
	public static final int[] CircleSmallView = R.styleable.CircleSmallView;
}
