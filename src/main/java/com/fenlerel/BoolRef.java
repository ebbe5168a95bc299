/*
 * Mutable boolean holder, so a method can return a flag through an argument.
 */
package com.fenlerel;

public class BoolRef {
	public boolean value;
	public BoolRef() {};
	public BoolRef(boolean value) {
		this.value = value;
	}
}
