/* Stand-in for the SSH library's stream connector: copies an input stream to an output stream on its own thread. */
package com.maverick.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOStreamConnector {

	public IOStreamConnector(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[32768];
			int r;
			try {
				while ((r = in.read(buf)) != -1) {
					out.write(buf, 0, r);
					out.flush();
				}
			} catch (IOException e) {
				// the copy ends with either stream
			}
		}, "IOStreamConnector");
		t.setDaemon(true);
		t.start();
	}
}
