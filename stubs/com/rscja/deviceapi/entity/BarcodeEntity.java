/*
 * Stand-in for the Chainway (rscja) device SDK's BarcodeEntity, because the vendor SDK is not
 * published in any repository: the outcome of one scan (result code 1 = decoded).
 */
package com.rscja.deviceapi.entity;

public class BarcodeEntity {
    private final int resultCode;
    private final String barcodeData;

    public BarcodeEntity(int resultCode, String barcodeData) {
        this.resultCode = resultCode;
        this.barcodeData = barcodeData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
