/*
 * Fetches a byte array, wrapping any underlying exception as FetchException's cause.
 */
package com.nortazo.wowvideoapp.download;

public interface DataFetcher {
    byte[] fetch() throws FetchException;

    class FetchException extends Exception {
        public FetchException(Exception e) {
            super(e);
        }
    }
}
