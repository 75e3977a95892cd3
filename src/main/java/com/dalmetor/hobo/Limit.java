/*
 * Declares the two constants HIGH and LOW, with no other behavior.
 */
package com.dalmetor.hobo;

public enum Limit{
	HIGH, LOW
}
