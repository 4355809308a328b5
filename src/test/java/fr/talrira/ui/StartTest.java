package fr.talrira.ui;

/**
 * Runs the start (J1) with the test suite, which takes the *Test classes.
 */
public class StartTest extends Start {
}
