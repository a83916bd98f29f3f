/*
 * Callbacks CallRequest uses to report errors, the start of a send and success.
 */
package com.Velletia.util;

public interface StatusListener
{	
	void showError( String error);
	
	void onDone();
	
	void onStart();	
}
