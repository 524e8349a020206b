package com.velnero.iptv;

/**
 * Plain holder; every field stays null until assigned.
 */
class TypeStatus
{
	String id			= null;
	String type			= null;
	String key			= null;
}
