package seltato;

/**
 * Marker interface.
 */

public
interface SignerMarker {}
