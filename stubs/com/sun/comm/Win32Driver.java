/*
 * Stand-in for the Windows driver loader of javax.comm: nothing to load here, since jSerialComm
 * loads its own native library.
 */
package com.sun.comm;

public class Win32Driver {

	public void initialize() {
	}
}
