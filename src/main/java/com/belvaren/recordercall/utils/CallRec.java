/*
 * One saved recording as listed and passed between screens: display title, the audio file and the
 * call details parsed from its name; Gson turns it into the "call_details" extra.
 */
package com.belvaren.recordercall.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

public class CallRec {
	/**
	 * The contact name when it was looked up and found, otherwise the number.
	 */
	public String title;
	@JsonAdapter(PathAdapter.class)
	public File file;
	public CallDet callDet;

	/**
	 * Keeps the file as its path: a File that Gson fills by reflection loses its transient
	 * prefix length, so an absolute path turns relative to the working directory.
	 */
	static class PathAdapter extends TypeAdapter<File> {
		@Override
		public void write(JsonWriter out, File file) throws IOException {
			out.value(file == null ? null : file.getPath());
		}

		@Override
		public File read(JsonReader in) throws IOException {
			return new File(in.nextString());
		}
	}
}
