/*
 * Stand-in for the hdhe UHF SDK's TagModel, because the vendor SDK is not published in any
 * repository: one tag seen by the UHF antenna (EPC bytes and RSSI).
 */
package com.android.hdhe.uhf.readerInterface;

public class TagModel {
    private final byte[] mEpcBytes;
    private final int mRssi;

    public TagModel(byte[] epcBytes, int rssi) {
        mEpcBytes = epcBytes;
        mRssi = rssi;
    }

    public byte[] getmEpcBytes() {
        return mEpcBytes;
    }

    public int getmRssi() {
        return mRssi;
    }
}
