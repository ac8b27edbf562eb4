package com.valdetec.lib.model;

/**
 * A row's position and its state (a view state or a decision), shared between a list row and the
 * dialog it opens.
 */
public class BasicPairIntInt {
	private int id;
	private int val;

	public BasicPairIntInt(int id, int val) {
		this.id = id;
		this.val = val;
	}

	public int getId() {
		return id;
	}

	public int getVal() {
		return val;
	}

	public void setVal(int val) {
		this.val = val;
	}
}
