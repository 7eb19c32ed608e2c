/*
 * Per-url callbacks from a download server: success, failure with engine codes, and the server's
 * release.
 */
package com.alvilin.backend.downloader;

/**
 * Implemented by the calling app and handed in with P2pDownloadServer.startDownload.
 */
public interface IDownloadCallback {

	void onDownloadServerRelease();

	void onDownloadSuccess(String url);

	/**
	 * msg is the engine message code, or -5 when Wi-Fi/Ethernet is lost; ext1 the error status.
	 */
	void onDownloadFailed(int msg, int ext1, float ext2, String url);
}
