/*
 * Three fixed price-change values, compared by identity as enum constants.
 */
package com.rensatra.tick.Util;

public enum PriceChange
{
	UNCHANGED, HIGH, LOW
}
