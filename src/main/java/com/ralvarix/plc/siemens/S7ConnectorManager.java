/*
 * Keeps one Siemens S7 TCP connection alive and exposes typed reads and writes on data blocks over
 * it. start schedules connectionGuardian on a single daemon thread every 5 seconds. Each tick
 * either builds a new connector through tryConnect when isConnected is false, or pings the live
 * one with a one-byte FLAGS read. Every read or write method first checks isConnected and returns
 * null or false when it is down. Any exception during transfer goes through handleConnectionError,
 * which clears the flag and closes the connector, so the next guardian tick reconnects. close
 * stops the scheduler and drops the connection.
 */
package com.ralvarix.plc.siemens;

import com.github.s7connector.api.DaveArea;
import com.github.s7connector.api.S7Connector;
import com.github.s7connector.api.S7Serializer;
import com.github.s7connector.api.factory.S7ConnectorFactory;
import com.github.s7connector.api.factory.S7SerializerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S7ConnectorManager implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(S7ConnectorManager.class);
    private final String plcIp;
    private final int rack;
    private final int slot;
    /**
     * Null until the first successful build; replaced on each reconnect and left pointing at the
     * closed instance after a failure.
     */
    private S7Connector connector;
    private final ScheduledExecutorService guardianExecutor; // 재연결 담당
    private final ReentrantLock connectionLock = new ReentrantLock(); // 연결 시도를 동기화하기 위한 락
    /**
     * Gate checked by every public read and write; written by the guardian thread and by any
     * caller whose transfer fails, hence volatile.
     */
    private volatile boolean isConnected = false;
    /**
     * Set by start and cleared by close; tryConnect checks it after building so a connector opened
     * during shutdown is closed again.
     */
    private volatile boolean isRunning = false;

    public S7ConnectorManager(String plcIp, int rack, int slot) {
        this.plcIp = plcIp;
        this.rack = rack;
        this.slot = slot;

        // 연결 감시용 데몬 스레드 하나로 동작하는 스케줄러
        this.guardianExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "s7-manager-guardian");
            // Daemon, so the JVM can exit even if close is never called.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Scheduling happens only once per instance; after close the executor is shut down and a new
     * scheduleAtFixedRate call would be rejected with RejectedExecutionException.
     */
    public void start() {
        if (isRunning) {
            log.debug("[RalvarixLib]S7ConnectorManager 이미 실행 중입니다.");
            return;
        }
        // With one thread and fixed-rate scheduling, guardian runs never overlap; a connect that
        // blocks longer than 5 seconds just delays the following ticks.
        isRunning = true;

        // Ping 스케줄러 시작 (5초마다, 즉시 시작 : 0초 지연)
        guardianExecutor.scheduleAtFixedRate(this::connectionGuardian, 0, 5, TimeUnit.SECONDS);
        log.debug("[RalvarixLib]S7ConnectorManager 서비스가 시작되었습니다.");
    }

    /**
     * 5초마다 연결 상태를 확인하거나 재연결을 시도합니다.
     */
    private void connectionGuardian() {
        // 1. 현재 끊겨있는지 확인
        if (!isConnected) {
            // 끊겨있으면 즉시 재연결 시도 (락이 걸려있으면 건너뜀)
            tryConnect();
        } else {
            // 2. 연결되어 있다고 생각하지만, 실제 통신을 시도해 유령 세션인지 확인 (Ping)
            try {
                // FLAGS 영역을 1바이트 읽는 것을 '연결 확인용 Ping'으로 사용
                // 통신이 성공하면(에러 안 나면) 연결 유지
                connector.read(DaveArea.FLAGS, 0, 1, 0);
            } catch (Exception e) {
                // Only whether the read throws matters; the byte is discarded. After the flag is
                // cleared here, reconnection waits for the next tick, up to 5 seconds later.
                log.error("[RalvarixLib]연결 확인(Ping) 실패. 재연결을 시도합니다. 오류: {}", e.getMessage());
                handleConnectionError(); // 끊김 처리 -> 다음 스케줄에서 재연결됨
            }
        }
    }

    /**
     * 실제 연결을 시도합니다. (동시에 여러 스레드가 실행되지 않도록 락 방어)
     */
    private void tryConnect() {
        // 이미 누군가 연결 시도 중이면 즉시 반환
        if (!connectionLock.tryLock()) {
            // tryLock does not wait, so a held lock skips this attempt and the guardian tries
            // again next tick.
            return;
        }

        // The early return inside this try still reaches the finally block, so the lock is
        // released on every path.
        try {
            // DCL (Double Check Locking)
            if (this.isConnected) return;

            log.debug("[RalvarixLib]PLC에 연결을 시도합니다... (대상: " + plcIp + ": rack=" + rack + ", slot=" + slot + ")");

            // 기존 연결 객체가 있다면 종료
            if (this.connector != null) {
                // The old connector may already have been closed by handleConnectionError, since
                // that method keeps the reference; it is closed again before being replaced.
                this.connector.close();
            }

            // 연결 객체 생성 (여기가 블로킹 되더라도 락이 잡혀 있어서 다른 스레드는 대기 X, 그냥 패스)
            this.connector = S7ConnectorFactory.buildTCPConnector()
                    .withHost(plcIp)
                    .withRack(rack)
                    .withSlot(slot)
                    .build();

            // Raised only after build returns, so callers never see true while the field still
            // holds the previous connector.
            this.isConnected = true;
            log.debug("[RalvarixLib]PLC에 성공적으로 연결되었습니다.");
            // close() may have run while build was blocked; the new connector is then closed too.
            if (!this.isRunning) handleConnectionError();

        } catch (Exception e) {
            log.error("[RalvarixLib]PLC 연결 실패.", e);
            // On failure the field may still hold the old closed connector; the flag keeps callers
            // away from it until a later tick succeeds.
            this.isConnected = false;
        } finally {
            connectionLock.unlock();
        }
    }

    /**
     * 연결 에러 발생 시 상태를 끊김으로 변경
     * (스케줄러가 돌고 있으므로 별도 재연결 호출 불필요)
     */
    private void handleConnectionError() {
        try {
            // Cleared before closing so that any call checking the flag afterwards backs out
            // instead of using a closing connector.
            this.isConnected = false;
            if (connector != null) connector.close();
        }catch (Exception e){
            // Close failures are printed and swallowed, so the callers' catch blocks always finish
            // and return their failure value.
            System.out.println(e);
        }
    }

    /**
     * Reflects the last guardian tick or failed call, so it can report true for up to 5 seconds
     * after the link actually drops.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Decodes four bytes big-endian into a signed int; for example 00 00 01 2C gives 300 and FF FF
     * FF FE gives -2. Returns null both when disconnected and on failure.
     */
    public Integer readInt(int dbNumber, int byteOffset) {
        if (!isConnected) {
            log.debug("[RalvarixLib]PLC가 연결되지 않아 readInt 작업을 수행할 수 없습니다.");
            return null;
        }
        try {
            // The connector read takes area, DB number, length, then offset; write takes offset
            // before the buffer, so the argument order differs between the two.
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, 4, byteOffset);
            return ((data[0] & 0xFF) << 24) |
                    ((data[1] & 0xFF) << 16) |
                    ((data[2] & 0xFF) << 8) |
                    (data[3] & 0xFF);
        } catch (Exception e) {
            log.error("[RalvarixLib]Int 읽기 실패 (DB " + dbNumber + ":" + byteOffset + "), 오류: " + e + ")");
            // Any exception, including an error reported by the PLC, is treated as a dropped link
            // and forces a reconnect on the next tick.
            handleConnectionError();
            return null;
        }
    }

    /**
     * Encodes big-endian into four bytes at byteOffset; 300 becomes 00 00 01 2C and -2 becomes FF
     * FF FF FE.
     */
    public boolean writeInt(int dbNumber, int byteOffset, int value) {
        if (!isConnected) {
            log.debug("[RalvarixLib]PLC가 연결되지 않아 writeInt 작업을 수행할 수 없습니다.");
            return false;
        }
        try {
            byte[] buffer = new byte[4];
            buffer[0] = (byte) ((value >> 24) & 0xFF);
            buffer[1] = (byte) ((value >> 16) & 0xFF);
            buffer[2] = (byte) ((value >> 8) & 0xFF);
            buffer[3] = (byte) (value & 0xFF);
            this.connector.write(DaveArea.DB, dbNumber, byteOffset, buffer);
            return true;
        } catch (Exception e) {
            log.error("[RalvarixLib]Int 쓰기 실패 (DB " + dbNumber + ":" + byteOffset + "), 오류: " + e + ")");
            handleConnectionError();
            return false;
        }
    }

    /**
     * Bit 0 is the least significant bit of the byte. For byte 0x28 and bitOffset 3, 0x28 >> 3 is
     * 5 and 5 & 1 is 1, so the result is true.
     */
    public Boolean readBit(int dbNumber, int byteOffset, int bitOffset){
        if (!isConnected) {
            System.out.println("[RalvarixLib]PLC가 연결되지 않아 readBit 작업을 수행할 수 없습니다.");
            return null;
        }
        try{
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, 1, byteOffset);
            return ((data[0] >> bitOffset) & 1 )== 1;
        }catch(Exception e){
            log.error("[RalvarixLib]Bit 읽기 실패 (DB " + dbNumber + ":" + byteOffset+ "."+ bitOffset + "), 오류: " + e + ")");
            handleConnectionError();
            return null;
        }
    }

    public boolean writeBit(int dbNumber, int byteOffset, int bitOffset, boolean value){
        if(!isConnected){
            log.debug("[RalvarixLib]PLC가 연결되지 않아 writeBit 작업을 수행할 수 없습니다.");
            return false;
        }
        try{
            // Read-modify-write of a single byte: only the target bit changes, and the other seven
            // are written back as they were read. A change made by the PLC between the read and
            // the write is overwritten.
            byte[] buffer = this.connector.read(DaveArea.DB, dbNumber, 1, byteOffset);
            if(value){
                // For example byte 0x28 with bitOffset 0 and value true becomes 0x29; with
                // bitOffset 3 and false it becomes 0x20.
                buffer[0] |= (1<<bitOffset);
            }else{
                buffer[0] &= ~(1<<bitOffset);
            }
            this.connector.write(DaveArea.DB, dbNumber, byteOffset, buffer);
            return true;
        }catch (Exception e){
            log.error("[RalvarixLib]Bit 쓰기 실패 (DB " + dbNumber + ":" + byteOffset+ "."+ bitOffset + "), 오류: " + e + ")");
            handleConnectionError();
            return false;
        }
    }

    /**
     * Two bytes big-endian, cast to short so the sign is kept; 01 00 gives 256 and FF FE gives -2.
     */
    public Short readWord(int dbNumber, int byteOffset){
        if (!isConnected) {
            log.debug("[RalvarixLib]PLC가 연결되지 않아 readWord 작업을 수행할 수 없습니다.");
            return null;
        }
        try{
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, 2, byteOffset);
            return (short) ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
        }catch (Exception e){
            log.error("[RalvarixLib]Word 읽기 실패 (DB " + dbNumber + ":" + byteOffset+ "), 오류: " + e + ")");
            handleConnectionError();
            return null;
        }
    }

    /**
     * Writes the high byte first, so -2 is sent as FF FE at byteOffset.
     */
    public boolean writeWord(int dbNumber, int byteOffset, short value) {
        if(!isConnected){
            log.debug("[RalvarixLib]PLC가 연결되지 않아 writeWord 작업을 수행할 수 없습니다.");
            return false;
        }
        try{
            byte[] buffer = new byte[2];
            buffer[0] = (byte)((value >> 8) & 0xFF);
            buffer[1] = (byte)(value & 0xFF);
            this.connector.write(DaveArea.DB, dbNumber, byteOffset, buffer);
            return true;
        } catch (Exception e) {
            log.error("[RalvarixLib]Word 쓰기 실패 (DB "+dbNumber+":" +byteOffset+"), 오류: "+e+")");
            handleConnectionError();
            return false;
        }
    }

    /**
     * Fetches all count*4 bytes in one request; element i comes from data[4i..4i+3]. For example
     * count 3 at offset 10 covers bytes 10 to 21. A count of zero or less returns null, the same
     * as being disconnected.
     */
    public List<Integer> readIntArray(int dbNumber, int startOffset, int count){
        if(!isConnected || count <=0){
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 읽을 개수가 0 이하입니다.");
            return null;
        }
        try{
            int bytesToRead = count *4;
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, bytesToRead, startOffset);
            List<Integer> results = new ArrayList<>(count);
            for(int i=0; i<count; i++){
                int offset = i* 4;
                int value = ((data[offset] & 0xFF) << 24) |
                        ((data[offset + 1] & 0xFF) << 16) |
                        ((data[offset + 2] & 0xFF) << 8) |
                        (data[offset + 3] & 0xFF);
                results.add(value);
            }
            return results;
        }catch (Exception e){
            log.error("[RalvarixLib]Int 읽기 실패 (DB "+dbNumber+":"+startOffset+"), 개수: "+count+" 오류: "+e+")");
            handleConnectionError();
            return null;
        }
    }

    /**
     * Packs every value big-endian into one contiguous buffer and sends it in one write; [1, -1]
     * becomes 00 00 00 01 FF FF FF FF.
     */
    public boolean writeIntArray(int dbNumber, int startOffset, List<Integer> values) {
        if (!isConnected) {
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 쓸 데이터가 없습니다.");
            return false;
        }
        if (values == null || values.isEmpty()) {
            log.debug("[RalvarixLib]쓸 데이터(values)가 비어있습니다.");
            return false;
        }
        try {
            int bytesToWrite = values.size() * 4;
            byte[] buffer = new byte[bytesToWrite];
            for (int i = 0; i < values.size(); i++) {
                int offset = i * 4;
                int value = values.get(i);
                buffer[offset] = (byte) ((value >> 24) & 0xFF);
                buffer[offset + 1] = (byte) ((value >> 16) & 0xFF);
                buffer[offset + 2] = (byte) ((value >> 8) & 0xFF);
                buffer[offset + 3] = (byte) (value & 0xFF);
            }
            this.connector.write(DaveArea.DB, dbNumber, startOffset, buffer);
            return true;
        }catch (Exception e){
            log.error("[RalvarixLib]Int 쓰기 실패 (DB "+dbNumber+":"+startOffset+"), 오류: "+e+")");
            handleConnectionError();
            return false;
        }
    }

    /**
     * bitOffset may exceed 7 because each bit's byte index comes from its absolute position. For
     * example bitOffset 6 with count 5 covers 11 bits and 2 bytes: bits 6 and 7 of the first byte,
     * then bits 0 to 2 of the second.
     */
    public List<Boolean> readBitArray(int dbNumber, int byteOffset, int bitOffset, int count) {
        if (!isConnected || count <= 0) {
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 읽을 개수가 0 이하입니다.");
            return null;
        }
        try {
            int bitsToReadInTotal = bitOffset + count;
            // Ceiling division: 11 bits gives (11 + 7) / 8 = 2 bytes, while 8 bits gives exactly
            // 1.
            int bytesToRead = (bitsToReadInTotal + 7) / 8;
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, bytesToRead, byteOffset);
            List<Boolean> results = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int currentBitAbsolute = bitOffset + i;
                int currentByteIndex = currentBitAbsolute / 8;
                int currentBitIndexInByte = currentBitAbsolute % 8;

                boolean value = ((data[currentByteIndex] >> currentBitIndexInByte) & 1) == 1;
                results.add(value);
            }
            return results;
        } catch (Exception e) {
            log.error("[RalvarixLib]Bit 배열 읽기 실패 (DB" + dbNumber + ":" + byteOffset + "."+bitOffset+", 개수: "+count+"), 오류: " + e + ")");
            handleConnectionError();
            return null;
        }
    }

    /**
     * Reads count*2 bytes at once; element i is built from data[2i] as the high byte and
     * data[2i+1] as the low byte.
     */
    public List<Short> readWordArray(int dbNumber, int startOffset, int count){
        if(!isConnected || count <= 0){
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 읽을 개수가 0 이하입니다.");
            return null;
        }
        try{
            int bytesToRead = count*2;
            byte[] data = this.connector.read(DaveArea.DB, dbNumber, bytesToRead, startOffset);
            List<Short> results = new ArrayList<>();
            for(int i=0; i<count; i++){
                int offset = i*2;
                short value = (short)(((data[offset] & 0xFF)<<8) |
                        (data[offset + 1] & 0xFF));
                results.add(value);
            }
            return results;
        }catch (Exception e){
            log.error("[RalvarixLib]Word 배열 읽기 실패 (DB"+dbNumber+": "+startOffset+", 개수: "+count+"), 오류: "+e+")");
            handleConnectionError();
            return null;
        }
    }

    /**
     * Reads every byte the bit range touches, patches each bit, then writes all of those bytes
     * back, so unlisted bits in them keep their read values. For example bitOffset 6 with [true,
     * false, true] spans 9 bits and 2 bytes, setting bit 6, clearing bit 7, and setting bit 0 of
     * the next byte.
     */
    public boolean writeBitArray(int dbNumber, int byteOffset, int bitOffset, List<Boolean> values) {
        if(!isConnected || values == null || values.isEmpty()){
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 쓸 데이터가 없습니다.");
            return false;
        }
        try{
            int bitsToWriteInTotal = bitOffset + values.size();
            int bytesToModify = (bitsToWriteInTotal+7)/8;
            byte[] currentData = this.connector.read(DaveArea.DB, dbNumber, bytesToModify, byteOffset);
            for(int i=0; i<values.size(); i++){
                int currentBitAbsolute = bitOffset + i;
                int currentByteIndex = currentBitAbsolute/8;
                int currentBitIndexInByte = currentBitAbsolute % 8;
                boolean value = values.get(i);
                if(value){
                    currentData[currentByteIndex] |= (1<<currentBitIndexInByte);
                } else {
                    currentData[currentByteIndex] &= ~(1<<currentBitIndexInByte);
                }
            }
            this.connector.write(DaveArea.DB, dbNumber, byteOffset, currentData);
            return true;
        }catch (Exception e){
            log.error("[RalvarixLib]Bit 배열 쓰기 실패 (DB{}:{}.{}), 오류: {}", dbNumber, byteOffset, bitOffset, e.getMessage());
            handleConnectionError();
            return false;
        }
    }

    /**
     * One big-endian write of size*2 bytes; [256, -2] becomes 01 00 FF FE.
     */
    public boolean writeWordArray(int dbNumber, int startOffset, List<Short> values){
        if(!isConnected || values == null || values.isEmpty()){
            log.debug("[RalvarixLib]PLC가 연결되지 않았거나 쓸 데이터가 없습니다.");
            return false;
        }
        try{
            int bytesToWrite = values.size()*2;
            byte[] buffer = new byte[bytesToWrite];
            for(int i=0; i<values.size(); i++){
                int offset = i*2;
                short value = values.get(i);
                buffer[offset] = (byte)((value>>8) & 0xFF);
                buffer[offset+1] = (byte)(value & 0xFF);
            }
            this.connector.write(DaveArea.DB, dbNumber, startOffset, buffer);
            return true;
        }catch (Exception e){
            log.error("[RalvarixLib]Word 배열 쓰기 실패 (DB{}: {}), 오류: {}", dbNumber, startOffset, e.getMessage());
            handleConnectionError();
            return false;
        }
    }

    /**
     * Asks the s7connector serializer to build an instance of beanClass from the DB starting at
     * byteOffset. Returns null when disconnected, when beanClass is null, or on failure.
     */
    public <T> T read(Class<T> beanClass, int dbNumber, int byteOffset){
        if(!isConnected){
            log.debug("[RalvarixLib]PLC가 연결되지 않았습니다. Read 작업을 수행할 수 없습니다.");
            return null;
        }

        if(beanClass == null){
            log.debug("[RalvarixLib]매핑할 클래스 타입(beanClass)이 null입니다.");
            return null;
        }
        try{
            // Built per call around the current connector, so after a reconnect it always uses the
            // new one.
            S7Serializer serializer = S7SerializerFactory.buildSerializer(this.connector);
            return serializer.dispense(beanClass, dbNumber, byteOffset);
        }catch (Exception e){
            log.error("[RalvarixLib]Bean 객체(DB{}:{})로 데이터 읽기 실패. Class: {}, 오류: {}",
                    dbNumber, byteOffset, beanClass.getSimpleName(), e.getMessage());
            handleConnectionError();
            return null;
        }
    }

    /**
     * Stores the bean's mapped fields into the DB at byteOffset through a serializer built on the
     * current connector. Returns false when disconnected, when bean is null, or on failure.
     */
    public <T> boolean write(T bean, int dbNumber, int byteOffset){
        if(!isConnected){
            log.debug("[RalvarixLib]PLC가 연결되지 않았습니다. Write 작업을 수행할 수 없습니다.");
            return false;
        }
        if(bean == null){
            log.debug("[RalvarixLib]PLC에 쓸 객체(bean)가 null입니다.");
            return false;
        }
        try{
            S7Serializer serializer = S7SerializerFactory.buildSerializer(this.connector);
            serializer.store(bean, dbNumber, byteOffset);
            log.debug("[RalvarixLib]Bean 객체(DB{}:{}) 쓰기 성공. Class: {}", dbNumber, byteOffset, bean.getClass().getSimpleName());
            return true;
        }catch (Exception e) {
            log.error("[RalvarixLib]Bean 객체(DB{}:{}) 쓰기 실패. Class: {}, 오류: {}",
                    dbNumber, byteOffset, bean.getClass().getSimpleName(), e.getMessage());
            handleConnectionError();
            return false;
        }
    }


    @Override
    public void close() {
        // Cleared first so that a tryConnect still blocked in build closes the connector it
        // produces.
        this.isRunning = false;
        if (this.guardianExecutor != null) {
            // Cancels the periodic task and interrupts a guardian run in progress; the executor
            // cannot be restarted afterwards.
            this.guardianExecutor.shutdownNow();
        }
        // Runs whether or not a connection exists, closing the current connector if there is one.
        handleConnectionError(); // 연결 정리
        log.debug("[RalvarixLib]S7Manager 서비스가 종료되었습니다.");
    }
}
