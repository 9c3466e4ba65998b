// Stand-in for Google Play licensing (not served by any registry): the members this app calls.
package com.google.android.vending.licensing;

/** Turns stored values into text that only this app on this device reads back. */
public interface Obfuscator {
    String obfuscate(String original, String key);

    String unobfuscate(String obfuscated, String key) throws ValidationException;

    /**
     * Nested here, unlike the library's top-level ValidationException.
     */
    class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
