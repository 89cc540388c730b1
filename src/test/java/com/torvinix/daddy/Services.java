/*
 * Plays two roles: an instance is a local broadcast receiver that keeps every intent it gets, and
 * the static methods build services from their intents and pump Robolectric until a condition
 * holds. await is the only place that starts services the app itself requested, so a chain of
 * service starts advances only while it loops.
 */
package com.torvinix.daddy;

import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services the app starts as Android would, and records the app's local broadcasts.
 */
final class Services extends BroadcastReceiver
{
	/**
	 * Copy-on-write lets the list be read while broadcasts, possibly from worker threads, are
	 * added.
	 */
	final List<Intent> received=new CopyOnWriteArrayList<>();

	static Services record(String... actions)
	{
		Services services=new Services();
		IntentFilter filter=new IntentFilter();
		// Adding the default category lets intents that carry it match; intents with no category
		// match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(String action:actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(services,filter);
		return services;
	}

	@Override
	public void onReceive(Context context,Intent intent)
	{
		received.add(intent);
	}

	int count(String action)
	{
		int count=0;
		for(Intent intent:received)
			if(action.equals(intent.getAction()))
				count++;
		return count;
	}

	/**
	 * Returns the latest matching intent, or null when none arrived.
	 */
	Intent last(String action)
	{
		Intent last=null;
		for(Intent intent:received)
			if(action.equals(intent.getAction()))
				last=intent;
		return last;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	static <T extends Service> ServiceController<T> start(Intent intent)
	{
		try
		{
			// The class comes from the intent's explicit component, so the intent must name one.
			Class<T> type=(Class<T>)Class.forName(intent.getComponent().getClassName());
			// Every service gets its own controller, so each starts with startId 1.
			return Robolectric.buildService(type,intent).create().startCommand(0,1);
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Robolectric hands a bound service's binder over only when told which it is.
	 */
	static ServiceController<AudioCacheService> bindCacheService()
	{
		ServiceController<AudioCacheService> cache=Robolectric.buildService(AudioCacheService.class).create();
		// The binder is taken from the created service and registered for its component name, so a
		// later bindService for AudioCacheService receives it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(),AudioCacheService.class),cache.get().onBind(null));
		return cache;
	}

	/**
	 * Delivers broadcasts and starts whatever the app started until done holds.
	 */
	static void await(BooleanSupplier done)
	{
		long deadline=System.currentTimeMillis()+20000;
		while(true)
		{
			Intent started;
			while((started=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())!=null)
			{
				// Robolectric lists a bind as a start too.
				if(started.getAction()!=null||!started.getComponent().getClassName().equals(AudioCacheService.class.getName()))
					start(started);
			}
			// Idling after the starts runs what they posted before the condition is checked; the
			// 10 ms sleep lets worker threads progress, up to a 20-second deadline.
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean())
				return;
			if(System.currentTimeMillis()>deadline)
				fail("timed out");
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
