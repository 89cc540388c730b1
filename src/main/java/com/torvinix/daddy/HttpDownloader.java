/*
 * Makes one blocking HTTP GET and copies the body to a file. Error statuses and listed content
 * types are rejected before any body is read. The Callback first learns the total size, then is
 * asked for its step and told the bytes read so far, and a true answer from onProgress ends the
 * copy. complete becomes true only when the last report returns false. In every other case the
 * finally block deletes the file.
 */
package com.torvinix.daddy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file over HttpURLConnection on the calling thread.
 */
final class HttpDownloader
{
	interface Callback
	{
		int getProgressStep();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long downloaded);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * An HTTP error status or a content type listed in unacceptableMimeTypes throws IOException.
	 * Progress is reported every getProgressStep bytes and once at the end. A stopped or failed
	 * download leaves no file behind.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException
	{
		HttpURLConnection connection=(HttpURLConnection)new URL(fromUri).openConnection();
		boolean complete=false;
		try
		{
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int responseCode=connection.getResponseCode();
			if (responseCode >= 400)
			{
				throw new IOException("HTTP " + responseCode + " for " + fromUri);
			}
			String contentType=connection.getContentType();
			// Parameters are dropped, so "text/html; charset=UTF-8" becomes "text/html". A missing
			// Content-Type becomes an empty string, which the set can also list.
			String mimeType=contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
			{
				throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
			}
			// getContentLengthLong gives -1 when the server sends no length, and that -1 is passed
			// on as is.
			callback.setTotalBytes(connection.getContentLengthLong());
			try (InputStream in=connection.getInputStream(); OutputStream out=new FileOutputStream(file))
			{
				byte[] buffer=new byte[16384];
				long downloaded=0;
				long nextReport=callback.getProgressStep();
				int count;
				while ((count=in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					downloaded+=count;
					if (downloaded >= nextReport)
					{
						// The next mark is one step past the bytes read now, not past the old
						// mark. With a step of 20000 and full 16384-byte reads, reports come at
						// 32768 (next mark 52768) and then at 65536.
						nextReport=downloaded + callback.getProgressStep();
						if (callback.onProgress(downloaded))
						{
							return;
						}
					}
				}
				complete=!callback.onProgress(downloaded);
			}
		}
		finally
		{
			connection.disconnect();
			if (!complete)
			{
				file.delete();
			}
		}
	}
}
