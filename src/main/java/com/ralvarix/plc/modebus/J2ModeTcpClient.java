/*
 * A Runnable with a class logger whose run method declares a local connection-status flag as false
 * and then returns.
 */
package com.ralvarix.plc.modebus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class J2ModeTcpClient implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(J2ModeTcpClient.class);

    @Override
    public void run(){
        boolean currentConnectedStatus = false;
    }
}
