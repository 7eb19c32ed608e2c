/*
 * An empty base class; its constructor ignores the context and keeps no state.
 */
package com.alvilin.backend.downloader;

import android.content.Context;

/**
 * Base of the download servers. P2pDownloadServer only calls its constructor.
 */
public class BtDownloadServer {

	public BtDownloadServer(Context ctxt) {
	}
}
