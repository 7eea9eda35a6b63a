package seltato;

/**
 * Further options of a sign unit; handed in by the caller.
 */
public interface SignOptions
{
}
