/*
 * Returns false for a null key without calling LicenseManager; otherwise the ok flag of its
 * activation result decides.
 */
package torlalor;

import torlalor.license.LicenseManager;

/**
 * The key check behind the old registration form (XXXX-XXXX-XXXX-XXXX-XXXX).
 * A key passes only when the licensing portal accepts it; nothing is decided here.
 */
public final class KeyDecoding {

    private KeyDecoding() {}

    public static boolean DecodeKey(String key) {
        return key != null && LicenseManager.activate(key).ok;
    }
}
