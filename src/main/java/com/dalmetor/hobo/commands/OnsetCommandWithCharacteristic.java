/*
 * Extends OnsetCommand with a UUID returned by getCharacteristic.
 */
package com.dalmetor.hobo.commands;

import java.util.UUID;

public interface OnsetCommandWithCharacteristic extends OnsetCommand {

    UUID getCharacteristic();

}
