/*
 * Enumerates three levels: all, only non-synthesized, or none.
 */
package i5;

public enum k_2 {
    ALL,
    ONLY_NON_SYNTHESIZED,
    NONE;
}
