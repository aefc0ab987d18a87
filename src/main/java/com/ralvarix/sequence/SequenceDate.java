/*
 * Produces date-stamped sequence strings: each is the current date in dateFormat, followed by the
 * counter passed through Converter.leftPad with padCount and '0'. The counter steps by
 * increaseValue up to maxSeq. The reset flag is raised by both the constructor and reset(), and
 * makes the next nextVal() return startSeq itself rather than startSeq plus one step. currentVal()
 * returns the last string built, and is empty before the first call.
 */
package com.ralvarix.sequence;

import com.ralvarix.convert.Converter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SequenceDate {
	private int seq = 0;
	private int maxSeq = 0;
	private int increaseValue = 0;
	private int startSeq = 0;
	private String dateFormat = "yyyyMMdd";
	private int padCount = 0;
	private String curSeqValue = "";
	
	private boolean resetSignal = false;
	
	public SequenceDate(int startSeq, int increaseValue, int padCount, int maxSeq, String dateFormat)
	{
		this.seq = startSeq;
		this.startSeq = startSeq;
		this.increaseValue = increaseValue;
		this.padCount = padCount;
		this.maxSeq = maxSeq;
		this.dateFormat = dateFormat;
		this.resetSignal = true;
	}
	
	public String nextVal()
	{
		SimpleDateFormat dtFormat = new SimpleDateFormat(this.dateFormat);
		// A step that would pass maxSeq wraps to startSeq instead: start 1, step 1, max 3 gives
		// 1, 2, 3, then 1.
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
		
		// The date is formatted again on every call, so the prefix changes when the day changes,
		// but the counter does not restart with it.
		this.curSeqValue = dtFormat.format(new Date()) +  Converter.leftPad(this.seq, this.padCount, '0');
				
		return this.curSeqValue;
	}
	
	public void reset()
	{
		this.resetSignal = true;
	}
	
	public String currentVal()
	{
		return this.curSeqValue;
	}
}
