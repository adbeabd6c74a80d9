/*
 * Stand-in for the Chainway (rscja) BarcodeFactory, because the vendor SDK cannot be had: it hands
 * out the one scan engine decoder of the device.
 */
package com.rscja.barcode;

public class BarcodeFactory {
    private static final BarcodeFactory instance = new BarcodeFactory();
    private final BarcodeDecoder decoder = new BarcodeDecoder();

    public static BarcodeFactory getInstance() {
        return instance;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return decoder;
    }
}
