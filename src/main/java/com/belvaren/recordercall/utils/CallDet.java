/*
 * Plain holder for one call: the number, its start as epoch milliseconds and its duration in whole
 * seconds; file names and the Gson extras both carry these fields.
 */
package com.belvaren.recordercall.utils;

public class CallDet {
	public String callNumber;
	public long callDate;
	public long callDuration;

	public CallDet() {
	}

	public CallDet(String callNumber, long callDate, long callDuration) {
		this.callNumber = callNumber;
		this.callDate = callDate;
		this.callDuration = callDuration;
	}
}
