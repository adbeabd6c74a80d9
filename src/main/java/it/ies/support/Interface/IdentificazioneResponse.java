/*
 * Two callbacks: one receives the read code as text, the other takes no arguments.
 */
package it.ies.support.Interface;

/**
 * Receives what IdentificazioneFragment reads: a code (keypad, barcode, UHF, LF, NFC, OCR) or the
 * request to use the GPS position.
 */
public interface IdentificazioneResponse {
    void processReadCode(String code);
    void PosizioneGPS();
}
