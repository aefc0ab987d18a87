/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralvarix.socket.java;

public class SyncSocketListener{
	
}
