/*
 * Instant extension with a fixed Type; subclasses supply only onExecute from IBNInstantExtension.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

@Keep
public abstract class BNExtensionIssueList extends BNExtension implements IBNInstantExtension {

    public static final String Type = "brarevio_IssueList";

    public BNExtensionIssueList() {
        super(Type);
    }
}
