// Stand-in for the Dropbox SDK: uploads are stored as files in a local folder standing for the
// account, named by the system property "dropbox.stub.dir" (default <tmp>/dropbox-stub).
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Entry putFileOverwrite(String path, InputStream is, long length) throws DropboxException {
		File file = new File(System.getProperty("dropbox.stub.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()), path);
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			// The length argument is ignored and the whole stream is copied; the Dropbox SDK
			// uploads exactly that many bytes.
			return new Entry(path, is.transferTo(os));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	public static class Entry {
		public final String path;
		public final long bytes;

		Entry(String path, long bytes) {
			this.path = path;
			this.bytes = bytes;
		}
	}
}
