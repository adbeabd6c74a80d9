/*
 * Callback receiving each scanned NFC value as a string.
 */
package it.ies.support.components.identificazione;

public interface NFCReciver {
    void newNFCScanned(String value);
}
