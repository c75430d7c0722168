/*
 * Lists the availability levels; getValue is the ordinal, so the declaration order fixes each
 * level's number.
 */
package app.model2;

import app.model.ValueEnum;

public enum Availability implements ValueEnum
{
	NOT_DEFINED,
	AVAILABLE,
	REQUIRED;

	@Override
	public Object[] getValues() {
		return values();
	}

	@Override
	public int getValue() {
		return ordinal();
	}
}
