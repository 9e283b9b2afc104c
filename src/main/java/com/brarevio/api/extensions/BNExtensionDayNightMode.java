/*
 * Instant extension with a fixed Type; subclasses implement onExecute and report whether night
 * mode is active.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

@Keep
public abstract class BNExtensionDayNightMode extends BNExtension implements IBNInstantExtension {

    public static final String Type = "brarevio_DayNightMode";

    public BNExtensionDayNightMode() {
        super(Type);
    }

    public abstract boolean isNightMode();
}
