/*
 * A text item; getText gives its content.
 */
package fr.talrira.core.types;

import fr.talrira.core.NotNull;

/**
 * A text to read.
 */
public interface Message extends Item {

    interface Detailed extends Message, Item.Detailed {
    }

    @NotNull
    String getText();
}
