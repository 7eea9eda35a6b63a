package seltato;

/**
 * Finds other sign units; handed in by the caller.
 */
public interface SignUnitFactory
{
}
