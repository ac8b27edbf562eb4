/*
 * Wraps one SvcReq together with a list of SvcMatchRsExt objects. Both are stored by reference
 * exactly as passed, so either may be null, and the list stays shared with the caller.
 */
package com.valdetec.lib.model;

import java.util.List;

public class SvcReqExt {
	private SvcReq svcReq ;
	private List<SvcMatchRsExt> svcMatchRsExts;
		
	public SvcReqExt() {
		super();
	}
	
	public SvcReqExt(SvcReq svcReq, List<SvcMatchRsExt> svcMatchRsExts) {
		super();
		this.svcReq = svcReq;
		this.svcMatchRsExts = svcMatchRsExts;
	}


	public List<SvcMatchRsExt> getSvcMatchRsExts() {
		return svcMatchRsExts;
	}

	public SvcReq getSvcReq() {
		return svcReq;
	}
	
	public void setSvcMatchRsExts(List<SvcMatchRsExt> svcMatchRsExts) {
		this.svcMatchRsExts = svcMatchRsExts;
	}

	public void setSvcReq(SvcReq svcReq) {
		this.svcReq = svcReq;
	}

}
