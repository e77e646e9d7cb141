/*
 * Callback interface through which a task reports a string event to its caller.
 */
package com.pelriro;

public interface CoversListener {
    public void callback(String cadena);

}
