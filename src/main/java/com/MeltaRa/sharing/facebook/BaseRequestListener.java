package com.MeltaRa.sharing.facebook;

import com.millennialmedia.android.ap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.b.c_2;
import org.b.d_2;

/**
 * Skeleton base class for RequestListeners, providing default error 
 * handling. Applications should handle these error conditions.
 *
 */
public abstract class BaseRequestListener implements ap {

	private static c_2 LOGGER = d_2.a(BaseRequestListener.class);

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
