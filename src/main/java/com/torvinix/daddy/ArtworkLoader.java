/*
 * Each call starts its own thread. The cache file name comes from the URL, so a URL seen before
 * resolves to the same file and skips the download. A failed download is only logged and the
 * listener then hears nothing; onArtworkPath always comes before onArtwork.
 */
package com.torvinix.daddy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Fetches an artwork URL into the cache folder off the main thread, once: a file already there is
 * reused. The listener hears of the file on the main thread, with the size code -1 for a new
 * file and -3 for one that was already there.
 */
final class ArtworkLoader
{
	interface Listener
	{
		void onArtwork(Artwork artwork);
		void onArtworkPath(String localPath,int maxSize);
	}

	private static final HttpDownloader.Callback NO_PROGRESS=new HttpDownloader.Callback()
	{
		@Override
		public int getProgressStep()
		{
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean onProgress(long downloaded)
		{
			return false;
		}

		@Override
		public void setTotalBytes(long totalBytes)
		{
		}
	};

	static void load(Context context,String url,Listener listener)
	{
		// Made on the caller's thread but bound to the main looper, so the listener runs on the
		// main thread whoever calls load.
		Handler handler=new Handler(Looper.getMainLooper());
		File file=new File(context.getCacheDir(),URLUtil.guessFileName(url,null,null));
		new Thread(()->
		{
			try
			{
				int sizeCode=-3;
				if(!file.exists())
				{
					HttpDownloader.download(url,file,"image/*",null,NO_PROGRESS);
					sizeCode=-1;
				}
				// A final copy of sizeCode for the posted lambda.
				int reportedSizeCode=sizeCode;
				handler.post(()->
				{
					listener.onArtworkPath(file.getAbsolutePath(),reportedSizeCode);
					listener.onArtwork(new Artwork(file));
				});
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}).start();
	}
}
