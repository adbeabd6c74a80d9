/*
 * Stand-in for the Chainway (rscja) device SDK's UHFTAGInfo, because the vendor SDK is not
 * published in any repository: one tag seen by the UHF antenna (EPC in hex, RSSI as text).
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;
    private final String rssi;

    public UHFTAGInfo(String epc, String rssi) {
        this.epc = epc;
        this.rssi = rssi;
    }

    public String getEPC() {
        return epc;
    }

    public String getRssi() {
        return rssi;
    }
}
