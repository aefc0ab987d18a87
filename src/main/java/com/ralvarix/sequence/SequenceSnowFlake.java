/*
 * Generates time-ordered ids as strings: a prefix of up to three characters, followed by a number
 * packing milliseconds since a fixed epoch, a 10-bit worker id and a 12-bit per-millisecond
 * counter. nextId is synchronized, so threads sharing one instance get distinct values. It throws
 * if the clock moves backwards.
 */
package com.ralvarix.sequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceSnowFlake {
	  private static final Logger log = LoggerFactory.getLogger(SequenceSnowFlake.class);
	  
	  private final long workerId;
	  private final String prefix;

	  private final long epoch = 1748880000000L;

	  private long sequence = 0L;
	  private long lastTimestamp = -1L;

	  private final int workerIdBits = 10;
	  private final int sequenceBits = 12;

	  /**
	   * Both masks are all ones in their low bits, so maxWorkerId is 1023 and sequenceMask is
	   * 4095.
	   */
	  private final long maxWorkerId = -1L ^ (-1L << workerIdBits);
	  private final long sequenceMask = -1L ^ (-1L << sequenceBits);

	  private final int timestampLeftShift = workerIdBits + sequenceBits;
	  private final int workerIdShift = sequenceBits;

	  public SequenceSnowFlake(String prefix, long workerId) {
	    if (workerId > maxWorkerId || workerId < 0) {
	      throw new IllegalArgumentException(String.format("Worker ID can't be greater than %d or less than 0", maxWorkerId));
	    }

	    if(prefix.length() > 3)
	      throw new IllegalArgumentException("prefix Length can't be greater than 2 or less than 0");

	    this.workerId = workerId;
	    this.prefix = prefix;
	  }

	  public synchronized String nextId() {
	    long timestamp = System.currentTimeMillis();

	    if (timestamp < lastTimestamp) {
	      throw new RuntimeException(String.format("Clock moved backwards. Refusing to generate id for %d milliseconds", lastTimestamp - timestamp));
	    }

	    if (lastTimestamp == timestamp) {
	      // Within the same millisecond the counter wraps at 4096, and on wrap the call spins in
	      // tilNextMillis until the clock advances, so at most 4096 ids share one timestamp.
	      sequence = (sequence + 1) & sequenceMask;

	      if (sequence == 0) {
	        timestamp = tilNextMillis(lastTimestamp);
	      }
	    } else {
	      sequence = 0;
	    }

	    lastTimestamp = timestamp;

	    // Example: 100 ms past epoch, worker 5 and sequence 0 give (100 << 22) | (5 << 12) =
	    // 419450880, which is returned with the prefix in front.
	    long nextidValue = ((timestamp - epoch) << timestampLeftShift) | (workerId << workerIdShift) | sequence;
	    String value = this.prefix + String.valueOf(nextidValue);
	    
	    log.debug("[RalvarixLib]" + value );
	    
	    return value;
	  }

	  private long tilNextMillis(long lastTimestamp) {
	    long timestamp = System.currentTimeMillis();
	    while (timestamp <= lastTimestamp) {
	      timestamp = System.currentTimeMillis();
	    }
	    return timestamp;
	  }
	}
