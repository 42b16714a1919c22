package com.pelnevel.premium.plugin.youtube;

/**
 * One signature as read from the page and its deciphered value.
 */
public class DecipheredSignature {
    private final String original;
    private final String deciphered;

    public DecipheredSignature(String original, String deciphered) {
        this.original = original;
        this.deciphered = deciphered;
    }

    public String getOriginal() {
        return original;
    }

    public String getDeciphered() {
        return deciphered;
    }
}
