package com.MeltaRa.network;

import java.io.InputStream;

/**
 * Receives the answer of a NetworkModule request: the body stream, or the exception, with the
 * HTTP status (-1 when no answer came).
 */
public interface NetworkModuleListener {

	void receiveResponse(InputStream response, Exception error, int statusCode);
}
