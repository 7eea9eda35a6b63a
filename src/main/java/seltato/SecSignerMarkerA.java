package seltato;

/**
 * Marker interface.
 */

public
interface SecSignerMarkerA {}
