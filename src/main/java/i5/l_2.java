/*
 * Enumerates three modes: pretty, debug, or none.
 */
package i5;

public enum l_2 {
    PRETTY,
    DEBUG,
    NONE;
}
