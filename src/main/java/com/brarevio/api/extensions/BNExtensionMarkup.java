/*
 * Interactive markup extension with a fixed Type; subclasses implement five start methods, one per
 * shape or text tool, plus the launch and termination hooks.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

@Keep
public abstract class BNExtensionMarkup extends BNExtension implements IBNInteractiveExtension {

    public static final String Type = "brarevio_Markup";

    public BNExtensionMarkup() {
        super(Type);
    }

    public abstract void startLine();

    public abstract void startCloud();

    public abstract void startRectangle();

    public abstract void startFreehand();

    public abstract void startText();
}
