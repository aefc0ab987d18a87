/*
 * Integer counter that starts at startSeq, steps by increaseValue, and wraps to startSeq once a
 * step would exceed maxSeq. For example, start 0, step 5, max 10 gives 0, 5, 10, 0. The reset flag
 * is set by the constructor and by reset(), and makes the next nextVal() return startSeq.
 */
package com.ralvarix.sequence;

public class SequenceNumber {
	private int seq = 0;
	private int maxSeq = 0;
	private int increaseValue = 0;
	private int startSeq = 0;
	
	private boolean resetSignal = false;
	
	public SequenceNumber(int startSeq, int increaseValue, int maxSeq)
	{
		this.seq = startSeq;
		this.startSeq = startSeq;
		this.increaseValue = increaseValue;
		this.maxSeq = maxSeq;
		this.resetSignal = true;
	}
	
	public int nextVal()
	{
		// A step that would pass maxSeq wraps to startSeq instead.
		if(this.seq + this.increaseValue <= this.maxSeq && this.resetSignal == false)
		{
			this.seq = this.seq + this.increaseValue;
		}else {
			this.seq = this.startSeq;
			if(this.resetSignal)
			{
				this.resetSignal = false;
			}
		}
		
		return this.seq;
	}
	
	public void reset()
	{
		this.resetSignal = true;
	}
	
	public int currentVal()
	{
		return this.seq;
	}
}
