/*
 * Declares an empty service class with no fields or methods.
 */
package com.ralvarix.socket.netty;

public class NettyService {
}
