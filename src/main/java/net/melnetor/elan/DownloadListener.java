/*
 * Callback that receives a URL, a target file path and a download id.
 */
package net.melnetor.elan;

public interface DownloadListener {
    void onDownloadFile(final String url, final String filePath, final int downloadId);
}
