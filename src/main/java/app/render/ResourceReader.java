/*
 * Reads a raw resource as text line by line, ending every line with a newline, and returns null if
 * reading fails; the reader is closed in the finally block.
 */
package app.render;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ResourceReader {
	public static String readRawResource(Context context, int resId) {
		final InputStream inputStream = context.getResources().openRawResource(resId);
		final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String nextLine;
		final StringBuilder body = new StringBuilder();
		try {
			// readLine drops line endings, so a last line without one still gets a newline
			// appended.
			while ((nextLine = bufferedReader.readLine()) != null) {
				body.append(nextLine);
				body.append('\n');
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				bufferedReader.close();
			} catch (IOException e) {
				// the text is already read
			}
		}
		return body.toString();
	}
}
