// Stand-in for the Dropbox SDK: the error an upload reports.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(Throwable cause) {
		super(cause);
	}
}
