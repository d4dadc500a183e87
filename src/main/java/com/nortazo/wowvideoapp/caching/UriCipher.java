/*
 * Contract for string encryption keyed by a string, with failures wrapped in the checked
 * CipherException.
 */
package com.nortazo.wowvideoapp.caching;

public interface UriCipher {
    public static class  CipherException extends Exception {
        public CipherException(Exception err) { super(err); }
    }
    public String encrypt(String src, String key) throws CipherException;
    public String decrypt(String enc, String key) throws CipherException;
}
