/*
 * Stand-in for the Chainway (rscja) device SDK's ConfigurationException, because the vendor SDK is
 * not published in any repository. It is what RFIDWithUHFUART.getInstance() may throw.
 */
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
