package com.pelnevel.premium.plugin.youtube;

import java.util.List;
import java.util.concurrent.ExecutionException;

public interface SignatureDecipher {
    /**
     * Returns one entry per signature, deciphered with the given player script; resolution
     * failures surface as ExecutionException.
     */
    List<DecipheredSignature> decipher(String playerJsUrl, List<String> signatures) throws ExecutionException;
}
