/*
 * Declares an empty class with no fields or methods.
 */
package kz.prilano.functions;

public class InstanceFunctions {
}
