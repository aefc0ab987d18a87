/*
 * Holds the settings for one socket connection: an id, socket type, IP and port, a controlTextUse
 * flag, idle-event settings and the IDevice it belongs to. The constructor chosen decides
 * idleEventUse, and every field can be changed later through its setter.
 */
package com.ralvarix.socket.netty.manager;

import com.ralvarix.socket.netty.IDevice;

public class NettySetting {

    private String id;
    private String socketType;
    private String ip;
    private int port;
    private boolean controlTextUse;
    private boolean idleEventUse;
    private int idleTime;
    private IDevice iDevice;

    /**
     * Supplying an idle time turns idle events on. The unit of idleTime is not set here.
     */
    public NettySetting(String id, String socketType, String ip, int port, boolean controlTextUse, int idleTime, IDevice iDevice) {
        this.id = id;
        this.socketType = socketType;
        this.ip = ip;
        this.port = port;
        this.controlTextUse = controlTextUse;
        this.idleEventUse = true;
        this.idleTime = idleTime;
        this.iDevice = iDevice;
    }

    /**
     * Idle events are turned off and idleTime stays 0.
     */
    public NettySetting(String id, String socketType, String ip, int port, boolean controlTextUse, IDevice iDevice) {
        this.id = id;
        this.socketType = socketType;
        this.ip = ip;
        this.port = port;
        this.controlTextUse = controlTextUse;
        this.idleEventUse = false;
        this.iDevice = iDevice;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSocketType(String socketType) {
        this.socketType = socketType;
    }

    public void setControlTextUse(boolean controlTextUse) {
        this.controlTextUse = controlTextUse;
    }

    /**
     * Changes only the flag, so turning it on after the six-argument constructor leaves idleTime
     * at 0.
     */
    public void setIdleEventUse(boolean idleEventUse) {
        this.idleEventUse = idleEventUse;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIDevice(IDevice iDevice) {
        this.iDevice = iDevice;
    }

    public String getId() {
        return id;
    }

    public String getSocketType() {
        return socketType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public boolean isControlTextUse() {
        return controlTextUse;
    }

    public boolean isIdleEventUse() {
        return idleEventUse;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public IDevice getIDevice() {
        return iDevice;
    }

    /**
     * Leaves the strings and iDevice null, port and idleTime 0, and both flags false until the
     * setters are called.
     */
    public NettySetting() {
    }
}
