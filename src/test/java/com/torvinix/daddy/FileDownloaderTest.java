/*
 * Runs FileDownloader against the Loopback HTTP server and checks the local broadcasts it sends: a
 * large file arrives whole with progress, bad input ends in an error with no file left, and a
 * cancel stops only the download it names. download() builds the start intent and Services.start
 * runs it, then Services.await pumps started services and the main looper until the recorded
 * broadcasts meet the condition.
 */
package com.torvinix.daddy;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private static final String PREFIX="com.torvinix.daddy.FileDownloader.";
	/**
	 * Spelled out as strings, these actions pin the exact names the service broadcasts under.
	 */
	private static final String DOWNLOADING=PREFIX+"broadcast.DOWNLOADING",PROGRESS=PREFIX+"broadcast.PROGRESS",DOWNLOADED=PREFIX+"broadcast.DOWNLOADED",
			CANCELLED=PREFIX+"broadcast.CANCELLED",ERROR=PREFIX+"broadcast.ERROR";
	private Loopback server;
	private Services broadcasts;
	private final File folder=RuntimeEnvironment.getApplication().getCacheDir();

	@Before
	public void setUp() throws Exception
	{
		server=new Loopback();
		broadcasts=Services.record(DOWNLOADING,PROGRESS,DOWNLOADED,
				CANCELLED,ERROR);
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private ServiceController<FileDownloader> download(String path)
	{
		Intent intent=new Intent(RuntimeEnvironment.getApplication(),FileDownloader.class);
		// A null path leaves out the source URI, which is how the invalid-parameters error is
		// produced.
		if(path!=null)
			intent.putExtra(AudioCacheService.EXTRA_FROM_URI,server.url(path));
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH,folder.getAbsolutePath());
		// text/html is refused, so the .html path, which Loopback serves as text/html, ends in an
		// error instead of a saved file.
		intent.putStringArrayListExtra("com.torvinix.daddy.extra.UNACCEPTABLE_MIME_TYPES",new ArrayList<>(Arrays.asList("text/html")));
		return Services.start(intent);
	}

	@Test
	public void downloadsALargeFileWithProgress()
	{
		download("/big.mp3");
		Services.await(()->broadcasts.count(DOWNLOADED)==1);
		Intent downloaded=broadcasts.last(DOWNLOADED);
		assertEquals(new File(folder,"big.mp3").getAbsolutePath(),downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertEquals(5*1024*1024,new File(folder,"big.mp3").length());
		// At least two progress broadcasts, the last at the full 5242880 bytes, show progress is
		// reported during the copy and ends at the total.
		assertTrue(broadcasts.count(PROGRESS)>=2);
		assertEquals(5*1024*1024,broadcasts.last(PROGRESS).getLongExtra("com.torvinix.daddy.extra.PROGRESS_BYTES",0));
	}

	@Test
	public void reportsErrors()
	{
		download(null);
		download("/page.html");
		download("/missing");
		Services.await(()->broadcasts.count(ERROR)==3);
		// The missing-URI request's error must be the first broadcast recorded.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				broadcasts.received.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(0,broadcasts.count(DOWNLOADED));
		assertFalse(new File(folder,"page.html").exists());
		assertFalse(new File(folder,"missing").exists());
	}

	@Test
	public void cancelsTheRunningDownload()
	{
		ServiceController<FileDownloader> downloader=download("/slow.mp3");
		Services.await(()->broadcasts.count(DOWNLOADING)==1);
		// The cancel names the running URI and the service is then destroyed while the server
		// still holds back the second half of the body; counting the latch down afterwards lets
		// the held response finish.
		downloader.withIntent(new Intent(PREFIX+"action.CANCEL").putExtra(AudioCacheService.EXTRA_FROM_URI,server.url("/slow.mp3"))).startCommand(0,2).destroy();
		server.release.countDown();
		// Two CANCELLED broadcasts are expected for the one download, with no DOWNLOADED and no
		// partial file left.
		Services.await(()->broadcasts.count(CANCELLED)==2);
		assertEquals(0,broadcasts.count(DOWNLOADED));
		assertFalse(new File(folder,"slow.mp3").exists());
	}

	@Test
	public void aCancelForAnotherDownloadIsNoDownload()
	{
		ServiceController<FileDownloader> downloader=download("/slow.mp3");
		Services.await(()->broadcasts.count(DOWNLOADING)==1);
		// A cancel naming another URI must leave the slow download running, and the action-less
		// request started after it must also finish, for two DOWNLOADED broadcasts.
		downloader.withIntent(new Intent(PREFIX+"action.CANCEL").putExtra(AudioCacheService.EXTRA_FROM_URI,server.url("/other.mp3"))).startCommand(0,2);
		downloader.withIntent(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI,server.url("/a.mp3")).putExtra(AudioCacheService.EXTRA_TO_PATH,folder.getAbsolutePath())).startCommand(0,3);
		server.release.countDown();
		Services.await(()->broadcasts.count(DOWNLOADED)==2);
		assertEquals(0,broadcasts.count(ERROR)+broadcasts.count(CANCELLED));
	}
}
