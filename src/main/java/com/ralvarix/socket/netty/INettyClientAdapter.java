package com.ralvarix.socket.netty;

/**
 * 제어 캐릭터 여부(control character), 유휴 상태 종료사용 여부(idle event), 일정 시간동안 수신된 메세지가 없을 경우 중단(idle state), 중단 후 다시 시작 기능(idle state)
 */
public interface INettyClientAdapter extends INettyAdapter {
    /**
     * Blocks the caller, so it must not be invoked from a Netty event-loop thread.
     */
    void sendAndReceive(String stringMessage) throws InterruptedException;
    void sendAndReceive(byte[] byteMessage) throws InterruptedException;
}
