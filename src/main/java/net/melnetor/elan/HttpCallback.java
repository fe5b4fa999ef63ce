/*
 * Receives a result string and an id; implementers here route on the id.
 */
package net.melnetor.elan;

public interface HttpCallback {
    void onJsonResult_HTTP(String result, int id);
}
