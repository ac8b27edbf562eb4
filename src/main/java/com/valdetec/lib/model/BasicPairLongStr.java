package com.valdetec.lib.model;

/**
 * A code and its label, as the label lists of Codes and the spinners hold them.
 */
public class BasicPairLongStr {
	private long value;
	private String name;

	public BasicPairLongStr(long value, String name) {
		this.value = value;
		this.name = name;
	}

	public long getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
