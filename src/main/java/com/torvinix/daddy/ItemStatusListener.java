/*
 * Callback that takes a file name and the cache status that file now has.
 */
package com.torvinix.daddy;

interface ItemStatusListener
{
	void onStatusChanged(String fileName, CacheItem.Status status);
}
