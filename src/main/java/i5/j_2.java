/*
 * Enumerates three render choices: override, open, or both open and override.
 */
package i5;

public enum j_2 {
    RENDER_OVERRIDE,
    RENDER_OPEN,
    RENDER_OPEN_OVERRIDE;
}
