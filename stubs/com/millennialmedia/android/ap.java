// Stand-in for the request-listener interface shrunk into the Millennial Media SDK (old Facebook SDK RequestListener shape).
package com.millennialmedia.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface ap {

    void onMalformedURLException(MalformedURLException e, Object state);

    void onIOException(IOException e, Object state);

    void onFileNotFoundException(FileNotFoundException e, Object state);
}
