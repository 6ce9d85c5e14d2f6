/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package pelsavel.gui;

public class Version {
}
