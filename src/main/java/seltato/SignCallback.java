package seltato;

/**
 * The workflow a sign unit takes part in; handed in by the caller.
 */
public interface SignCallback
{
}
