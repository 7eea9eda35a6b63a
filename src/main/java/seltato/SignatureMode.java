package seltato;

/**
 * The mode of the signatures a sign unit creates; handed in by the caller.
 */
public interface SignatureMode
{
}
