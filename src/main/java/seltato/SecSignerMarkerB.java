package seltato;

/**
 * Marker interface.
 */

public
interface SecSignerMarkerB {}
