package com.ralvarix.socket.netty;

import io.netty.channel.ChannelId;

import java.util.Map;

/**
 * 제어 캐릭터 여부(control character), 유휴 상태 종료사용 여부(idle event), 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state), 중단 후 다시 시작 기능(idle state)
 */
public interface INettyServerAdapter extends INettyAdapter {
    Map<ChannelId, String> getChannelResource();
    /**
     * The sync variants block and can be interrupted, so keep them off event-loop threads.
     */
    void syncSendToClient(String message, String key) throws InterruptedException;
    void syncSendToClient(byte[] message, String key) throws InterruptedException;
    void sendToClient(String message, String key);
    void sendToClient(byte[] message, String key);
    void sendAllClient(String message);
    void sendAllClient(byte[] message);
}
