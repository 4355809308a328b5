package fr.talrira.core.types;

/**
 * A detailed item that an Item.Selector selects.
 */
public interface SelectorEndPoint extends Item.Detailed {
}
