/*
 * Lists the service kinds; getValue is the ordinal, so reordering the constants changes the
 * numbers used in keys such as AppInfo's cache key.
 */
package app.model2;

import app.model.ValueEnum;

public enum ServiceType implements ValueEnum
{
	NOT_DEFINED,

	HUNGRY_NOW,
	GAS_NOW,
	CASH_NOW,
	PHARMA_NOW;

	@Override
	public Object[] getValues() {
		return values();
	}

	@Override
	public int getValue() {
		return ordinal();
	}
}
