package com.beldario.cityguides1055.start;

/**
 * One row of the pop-up offer: type 0 opens the store page of packageName, type 1 hands
 * packageName to IntentChooser as a menu type. Stored as JSON by MainJsonHelper.savePopUpItems.
 */
public class PopUpItem {
    String title;
    String subtitle;
    String packageName;
    int type;

    public PopUpItem(String title, String subtitle, String packageName, int type) {
        this.title = title;
        this.subtitle = subtitle;
        this.packageName = packageName;
        this.type = type;
    }
}
