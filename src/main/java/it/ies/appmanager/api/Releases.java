/*
 * Plain holder of the catalogue's product list. Products may be null, so callers check it before
 * iterating.
 */
package it.ies.appmanager.api;

import java.util.List;

/**
 * The release catalogue answered by the licensing host.
 */
public class Releases {

    public List<Product> Products;
}
