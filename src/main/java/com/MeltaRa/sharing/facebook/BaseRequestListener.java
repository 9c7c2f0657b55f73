/*
 * Abstract base for listeners that gives default handling of malformed-URL, I/O and file-not-found
 * failures. Each handler logs the exception message at error level through SLF4J and prints the
 * stack trace. The state argument is ignored.
 */
package com.MeltaRa.sharing.facebook;

import com.millennialmedia.android.ap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Skeleton base class for RequestListeners, providing default error 
 * handling. Applications should handle these error conditions.
 *
 */
public abstract class BaseRequestListener implements ap {

	private static Logger LOGGER = LoggerFactory.getLogger(BaseRequestListener.class);

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state){
		LOGGER.error(e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onIOException(IOException e, Object state) {
		LOGGER.error(e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		LOGGER.error(e.getMessage());
		e.printStackTrace();
	}
}
