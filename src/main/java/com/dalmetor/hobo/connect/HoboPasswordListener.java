/*
 * A marker interface with no methods; implementing it adds no behavior.
 */
package com.dalmetor.hobo.connect;

public interface HoboPasswordListener {
}
