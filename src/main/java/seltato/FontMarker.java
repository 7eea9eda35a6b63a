package seltato;

/**
 * Marker interface for fonts.
 */
public interface FontMarker {
}
