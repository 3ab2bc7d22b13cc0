/*
 * Declares an empty public class with no fields or methods.
 */
package emas.common;

public class Test {
}
