/*
 * Loads resources from the jar by numeric id. getBytes and getImage return null when the resource
 * is missing or cannot be read, and the string table is built once, on the first getString.
 */
package com.jalvirel.mad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the jar's resources by id: /res/ID holds bytes, /res/ID.png an image, and line ID of
 * /res/strings.txt a string, where \n stands for a line break.
 */
public final class Resources {

	private static String[] strings;

	public static final byte[] getBytes(int id) {
		return read("/res/" + id);
	}

	public static final Image getImage(int id) {
		byte[] bytes = read("/res/" + id + ".png");
		if (bytes == null) {
			return null;
		}
		return Image.createImage(bytes, 0, bytes.length);
	}

	public static final String getString(int id) {
		if (strings == null) {
			// Built on the first request and kept for every later one.
			strings = split(read("/res/strings.txt"));
		}
		// An id past the last line gives an empty string.
		return id < strings.length ? strings[id] : "";
	}

	/**
	 * Counts the lines first, then copies each one, dropping \r so CRLF files work. For example, a
	 * line a\nb followed by CRLF and c gives "a" line-break "b", then "c". A final newline leaves
	 * an empty last entry.
	 */
	private static String[] split(byte[] bytes) {
		String text;
		try {
			text = new String(bytes, "UTF-8");
		} catch (IOException e) {
			// If UTF-8 is not supported, the platform's default encoding is used.
			text = new String(bytes);
		}
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		String[] lines = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			StringBuffer line = new StringBuffer();
			for (int j = start; j < end; j++) {
				char c = text.charAt(j);
				if (c == '\\' && j + 1 < end && text.charAt(j + 1) == 'n') {
					line.append('\n');
					j++;
				} else if (c != '\r') {
					line.append(c);
				}
			}
			lines[i] = line.toString();
			start = end + 1;
		}
		return lines;
	}

	private static byte[] read(String name) {
		InputStream in = Resources.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies 1 KB at a time until read returns no more bytes.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
