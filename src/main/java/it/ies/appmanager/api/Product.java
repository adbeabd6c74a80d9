/*
 * Plain data object of public fields for one catalogue product, with no logic of its own.
 */
package it.ies.appmanager.api;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A product (app) of the catalogue: package name, public name, description, Base64 icon and its
 * releases, newest first. decodedByte holds the icon once decoded.
 */
public class Product {

    public String ProductName;
    public String PublicName;
    public String Description;
    public String Icon;
    public List<Release> Releases;

    /**
     * transient keeps the bitmap out of serialization. It starts null and is filled separately.
     */
    public transient Bitmap decodedByte;
}
