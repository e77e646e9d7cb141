// Part of the billing stand-in (see IabHelper): a store query that failed.
package com.pelriro.util;

public class IabException extends Exception {
    public IabException(String message) {
        super(message);
    }
}
