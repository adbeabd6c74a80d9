/*
 * Compares versions over their dot-separated numeric parts. A suffix after the first hyphen is
 * dropped, and parts are compared one by one, with missing parts counted as zero.
 */
package it.ies.appmanager.api;

/**
 * One release of a product in the catalogue of the licensing host. Release is the version name
 * ("1.2.0"), Type "Production" or "Test", Url the address of its package.
 */
public class Release {

    public String Release;
    public String Type;
    public String ReleaseDate;
    public String Description;
    public String Url;

    /**
     * True when this release is newer than version (compared number by number, "1.10" > "1.9");
     * a null or empty version is older than any release.
     */
    public boolean isNewVersion(String version) {
        return compare(Release, version) > 0;
    }

    public boolean isSameVersion(String version) {
        return compare(Release, version) == 0;
    }

    /**
     * Returns negative, zero or positive. "1.10" against "1.9" gives parts [1,10] and [1,9], and
     * 10 > 9 makes it positive. "1.2" equals "1.2.0" because the missing third part counts as 0.
     */
    private static int compare(String a, String b) {
        String[] left = numbers(a);
        String[] right = numbers(b);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? toInt(left[i]) : 0;
            int r = i < right.length ? toInt(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    // "1.2.0-dev" counts as "1.2.0"
    private static String[] numbers(String version) {
        // No parts means every part is 0, so "0.0" is the same version as null, and "1.0" is newer
        // than null.
        if (version == null || version.isEmpty()) return new String[0];
        // "1.2.0-dev" becomes [1,2,0]. Only the text before the first hyphen counts, so "2-beta.3"
        // is just [2].
        return version.split("-")[0].split("\\.");
    }

    private static int toInt(String number) {
        try {
            return Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            // A non-numeric part such as "rc1", or one beyond int range, counts as 0.
            return 0;
        }
    }
}
