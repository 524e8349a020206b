/*
 * Plain holder for one entry, with an id defaulting to 0 and string fields defaulting to null.
 */
package com.velnero.iptv;

class UrlStatus
{	
	int id				= 0;			
	String name			= null;
	String image			= null;
	String url			= null;
	String password			= null;
	String type			= null;
	String introduction		= null;
	String xml			= null;
}
