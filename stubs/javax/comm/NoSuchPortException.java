/*
 * Stand-in for the javax.comm exception of the same name.
 */
package javax.comm;

public class NoSuchPortException extends Exception {
}
