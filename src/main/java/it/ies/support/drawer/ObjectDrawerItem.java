/*
 * Holds the data for one drawer row in public fields, filled by one of six constructors. Each
 * constructor sets only its own subset of fields and leaves the rest at 0, null or false. Some
 * constructors take integer icon values and others take String icon fonts. The class is
 * Serializable, and the fragment passes these items to DrawerItemCustomAdapter as an array.
 */
package it.ies.support.drawer;

import java.io.Serializable;

/**
 * Holds drawer item information.
 */
public class ObjectDrawerItem implements Serializable {
    public int icon;
    public String name;
    public int void_icon;
    public boolean selected;
    public String iconFont;
    public String void_iconFont;
    public int mainColor;
    public int voidColor;
    public String sectionTitle;
    public String sectionDefinition;


    public ObjectDrawerItem(int icon, String name, boolean selected, int void_icon) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.void_icon = void_icon;
    }

    /**
     * The String parameter named void_icon is stored in void_iconFont, and the int field void_icon
     * stays 0.
     */
    public ObjectDrawerItem(String iconFont, String name, boolean selected, String void_icon) {
        this.iconFont = iconFont;
        this.name = name;
        this.selected = selected;
        this.void_iconFont = void_icon;
    }

    /**
     * This constructor and the next are the only ones that set sectionTitle and sectionDefinition;
     * every other constructor leaves them null.
     */
    public ObjectDrawerItem(int icon, int mainColor, String name, boolean selected, int void_icon, String sectionTitle, String sectionDefinition) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.mainColor = mainColor;
        this.void_icon = void_icon;
        this.sectionTitle = sectionTitle;
        this.sectionDefinition = sectionDefinition;
    }

    public ObjectDrawerItem(String iconFont, int mainColor, String name, boolean selected, String void_icon, String sectionTitle, String sectionDefinition) {
        this.iconFont = iconFont;
        this.name = name;
        this.selected = selected;
        this.mainColor = mainColor;
        this.void_iconFont = void_icon;
        this.sectionTitle = sectionTitle;
        this.sectionDefinition = sectionDefinition;
    }

    public ObjectDrawerItem(int icon, String name, boolean selected, int mainColor, int voidColor) {
        this.icon = icon;
        this.name = name;
        this.selected = selected;
        this.mainColor = mainColor;
        this.voidColor = voidColor;
    }

    public ObjectDrawerItem(String iconFont, String name, boolean selected, int mainColor, int voidColor) {
        this.iconFont = iconFont;
        this.name = name;
        this.selected = selected;
        this.mainColor = mainColor;
        this.voidColor = voidColor;
    }

    /**
     * Returns the public field directly, so code that assigns selected changes what this returns.
     */
    public boolean getSelected() {
        return selected;
    }


}
