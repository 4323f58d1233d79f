/*
 * Pairs a place's field map with its distance and a recommended flag. Ordering follows the static
 * sortType shared by all instances: 1 compares names case-insensitively when both exist, and any
 * other value compares distances.
 */
package com.beldario.cityguides1055.map_module;

import java.util.HashMap;

public class MarkersSorted implements Comparable {
    final String LOG_TAG = "MarkersSorted";
    public HashMap<String,String> item;
    public float distance = 0;
    private boolean isRecommended = false;

    public MarkersSorted(HashMap<String,String> item, float distance, boolean recommended) {
        this.item = item;
        this.distance = distance;
        this.isRecommended = recommended;
    }

    /**
     * Comparisons put the other entry first, so an ascending sort places larger distances and
     * later names first. A recommended entry compares as greater than one that is not.
     */
    @Override
    public int compareTo(Object another) {
        MarkersSorted markersSorted = (MarkersSorted) another;

        int result=0;
        if (isRecommended == markersSorted.isRecommended) {
            if (sortType == 1 && markersSorted.item.get("name") != null && item.get("name")!=null) {
                result = markersSorted.item.get("name").compareToIgnoreCase(item.get("name"));
            } else {
                result = Float.compare(markersSorted.distance, distance);
            }
        } else {
            result = isRecommended ? 1 : -1;
        }
        return result;
    }

    public static int sortType = 0;
}
