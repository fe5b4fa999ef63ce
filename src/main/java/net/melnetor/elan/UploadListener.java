/*
 * Upload progress callbacks: start with a size, percent transferred, end with a result.
 */
package net.melnetor.elan;

public interface UploadListener {
    void onUploadStarted(long size);
    void onUploadTransferred(int percent);
    void onUploadEnd(String result);
}
