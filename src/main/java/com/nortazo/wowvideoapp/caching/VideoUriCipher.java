/*
 * Adapts a UriCipher to video URIs by deriving the key from the decimal video id plus a fixed
 * suffix, one for download links and another for HLS links, so the same id yields two distinct
 * keys. A null input returns null without calling the cipher, and cipher failures propagate as
 * CipherException.
 */
package com.nortazo.wowvideoapp.caching;

class VideoUriCipher {
    private final UriCipher cipher;

    public VideoUriCipher(UriCipher cipher) {
        this.cipher = cipher;
    }


    public String decryptDownloadUri(String encoded, int videoId) throws UriCipher.CipherException {
        if (encoded == null) return null;
        String key = Integer.toString(videoId);
        return cipher.decrypt(encoded, key + "dwnl");
    }

    public String decryptHlsUri(String encoded, int videoId) throws UriCipher.CipherException {
        if (encoded == null) return null;
        String key = Integer.toString(videoId);
        return cipher.decrypt(encoded, key + "strl");
    }

    public String encryptDownloadUri(String src, int videoId) throws UriCipher.CipherException {
        if (src == null) return null;
        String key = Integer.toString(videoId);
        return cipher.encrypt(src, key + "dwnl");
    }

    public String encryptHlsUri(String src, int videoId) throws UriCipher.CipherException {
        if (src == null) return null;
        String key = Integer.toString(videoId);
        return cipher.encrypt(src, key + "strl");
    }
}
