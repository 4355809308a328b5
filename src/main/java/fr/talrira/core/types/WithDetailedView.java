package fr.talrira.core.types;

/**
 * An item whose detailed view a listing shows in its own pager, in place of opening a new screen.
 */
public interface WithDetailedView {
}
