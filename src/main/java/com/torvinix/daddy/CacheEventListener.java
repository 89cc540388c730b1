package com.torvinix.daddy;

/**
 * Marks a component that handles audio cache events.
 */
interface CacheEventListener
{
}
