/*
 * Robolectric tests of AudioCacheService against a local HTTP server. They cover downloading into
 * the cache and its saved map, cancelling and deleting, and saving, loading and merging cache
 * files across a service restart. The service reports its results asynchronously, so each test
 * waits on broadcast counts or state with Services.await. setUp records the broadcasts those waits
 * count. Each test first switches to its own cache file name.
 */
package com.torvinix.daddy;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private Loopback server;
	private Services broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		server=new Loopback();
		// Only the actions listed here can be counted below, so a new wait on another action has
		// to be added to this list.
		broadcasts=Services.record(AudioCacheService.ACTION_DOWNLOADING,AudioCacheService.ACTION_DOWNLOADED,AudioCacheService.ACTION_ALREADY_IN_CACHE,
				AudioCacheService.ACTION_DELETED,AudioCacheService.ACTION_SAVED,AudioCacheService.ACTION_LOADED,
				AudioCacheService.LOADER_LOADED,AudioCacheService.LOADER_FILE_NOT_FOUND,AudioCacheService.SAVER_SAVED);
		// create runs onCreate only; every command is sent later through withIntent and
		// startCommand.
		controller=Robolectric.buildService(AudioCacheService.class).create();
		service=controller.get();
	}

	@After
	public void tearDown()
	{
		// The local broadcast manager outlives the test, so its receivers must go.
		controller.destroy();
		server.close();
	}

	private void download(String url)
	{
		// Sends the command with flags 0 and start id 1. The delete command below uses start id 2.
		controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI,url)).startCommand(0,1);
	}

	/**
	 * Switches the cache file and waits for the loader to read it or find it missing.
	 */
	private void switchTo(String name)
	{
		// The count is taken before switching, so a load result from an earlier switch cannot end
		// the wait.
		int before=broadcasts.count(AudioCacheService.LOADER_LOADED)+broadcasts.count(AudioCacheService.LOADER_FILE_NOT_FOUND);
		service.switchCurrentFile(name);
		Services.await(()->broadcasts.count(AudioCacheService.LOADER_LOADED)+broadcasts.count(AudioCacheService.LOADER_FILE_NOT_FOUND)>before);
	}

	private static File cacheFile(String name)
	{
		return RuntimeEnvironment.getApplication().getFileStreamPath(name);
	}

	@Test
	public void downloadsIntoTheCacheAndSavesIt() throws Exception
	{
		switchTo("j7");
		String a=server.url("/a.mp3"),b=server.url("/b.mp3");
		download(a);
		download(b);
		// The wait needs exactly one ACTION_SAVED after two downloads, so both downloads are
		// expected to be written by a single save.
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_DOWNLOADED)==2&&broadcasts.count(AudioCacheService.ACTION_SAVED)==1);
		for(String url:new String[]{a,b})
		{
			CacheItem item=service.getCacheItem(url);
			assertTrue(item.cached);
			assertEquals(CacheItem.Status.DOWNLOADED,item.status);
			// getCacheDirectory has to match File.getParent exactly, with no trailing separator.
			assertEquals(service.getCacheDirectory(),new File(item.path).getParent());
			// Loopback.body gives the bytes the server sends for a path, so the cached file must
			// match it byte for byte.
			assertArrayEquals(Loopback.body(new java.net.URL(url).getPath()),Files.readAllBytes(new File(item.path).toPath()));
		}
		// Reads the map file straight from disk, which shows that b was written to the j7 file and
		// is not only held in memory.
		assertTrue(AudioCacheMap.read(cacheFile("j7"),10).isCached(b));

		download(a);
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_ALREADY_IN_CACHE)==1);
		// The repeated download made no request, so the server has still seen only the two first
		// downloads.
		assertEquals(2,server.requests.get());
		// Once the queue is empty, the service has left the foreground and has no further service
		// start queued.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void cancelsADownloadAndDeletesACachedTrack()
	{
		switchTo("j8");
		// The server holds this body back until release is counted down, so the download is still
		// running when it is cancelled.
		String slow=server.url("/slow.mp3");
		download(slow);
		// The cache service starts FileDownloader as its own service, and that start intent has to
		// be run here for the download to begin.
		ServiceController<FileDownloader> downloader=Services.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_DOWNLOADING)==1);
		service.cancelDownload(slow);
		// Android destroys the downloader once it stops itself for the cancel.
		downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0,2).destroy();
		// The server finishes the slow body only now, after the cancel has been delivered.
		server.release.countDown();
		// Taken before the wait, so the check below can see that the partial file was removed.
		String path=service.getCachePath(slow);
		Services.await(()->service.getCacheItem(slow).status==CacheItem.Status.CANCELLED&&!new File(path).exists());
		assertFalse(service.isCached(slow));

		String track=server.url("/c.mp3");
		download(track);
		Services.await(()->service.isCached(track));
		String trackPath=service.getCachePath(track);
		// The delete command goes to the running cache service as a second start.
		controller.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI,track)).startCommand(0,2);
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_DELETED)==1);
		assertFalse(new File(trackPath).exists());
		assertFalse(service.isCached(track));
	}

	@Test
	public void savesLoadsMergesAndUpdatesCacheFiles() throws Exception
	{
		String track=server.url("/d.mp3");
		// What is in memory before the first cache file is chosen goes into that file.
		service.setSaved("http://memory/m.mp3",true);
		switchTo("j9");
		// Set after the switch, so this entry belongs to the j9 map that the save below writes.
		service.setSaved(track,true);
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0,1);
		SystemClock.sleep(1);
		// A change made after the saver wrote the file, before its result arrives, is saved later.
		ServiceController<?> saver=Services.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Polls until the saver has stopped itself, that is, until its write is done.
		while(!shadowOf(saver.get()).isStoppedBySelf())
			Thread.sleep(5);
		// A READY status on a new URI adds an entry. The test later finds it with isTracked, after
		// the restart.
		service.setStatus("http://memory/late.mp3",CacheItem.Status.READY);
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_SAVED)==1);

		// A new process has no service and no maps registered, so it must read the file.
		controller.destroy();
		// Destroying the cache service has to save the late change, so a second SAVER_SAVED is
		// awaited before the file is read again.
		Services.await(()->broadcasts.count(AudioCacheService.SAVER_SAVED)==2);
		// Clears the map registered for j9, so the new service has to read it from disk.
		AudioCacheService.registerCacheMap("j9",null);
		controller=Robolectric.buildService(AudioCacheService.class).create();
		service=controller.get();
		switchTo("j9");
		// ACTION_LOADED marks the file's entries being in the service. The checks then cover the
		// saved track, the entry made before the first switch, and the late change.
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_LOADED)==1);
		assertTrue(service.isCached(track));
		assertTrue(service.isCached("http://memory/m.mp3"));
		assertTrue(service.isTracked("http://memory/late.mp3"));

		// A second map file written directly. mergeCache reads it into the current map, and the
		// file is then removed, as the wait checks.
		AudioCacheMap other=new AudioCacheMap(10,null);
		other.setCached("http://other/e.mp3",true);
		other.write(cacheFile("j9-other"));
		service.mergeCache("j9-other");
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_LOADED)==2&&!cacheFile("j9-other").exists());
		assertTrue(service.isCached("http://other/e.mp3"));
		// Merging adds entries and keeps those that were already in the map.
		assertTrue(service.isCached(track));

		// The download finishes after the player has switched to another cache file.
		String late=server.url("/f.mp3");
		download(late);
		// The switch follows the download request at once, so the download finishes while j9-next
		// is current.
		service.switchCurrentFile("j9-next");
		Services.await(()->broadcasts.count(AudioCacheService.ACTION_DOWNLOADED)==1&&broadcasts.count(AudioCacheService.ACTION_SAVED)==2);
		// The finished download went into j9, the map that was current when it started, and not
		// into j9-next.
		assertFalse(service.isTracked(late));
		assertTrue(AudioCacheMap.read(cacheFile("j9"),10).isCached(late));
	}
}
