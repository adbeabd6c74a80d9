/*
 * The response handed back may be null, because ProcessExpirationResponse forwards a null response
 * with isExpired set to true.
 */
package it.ies.support.utils;

import it.ies.support.license.JsonLicenseResponse;

/**
 * A screen that checks the licence: Utils.ProcessExpirationResponse calls it back with the verdict.
 */
public interface LicenseCheckerActivity {
    void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse response);
}
