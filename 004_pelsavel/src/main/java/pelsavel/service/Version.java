/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package pelsavel.service;

public class Version {
}
