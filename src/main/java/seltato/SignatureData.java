package seltato;

/**
 * A reference signature value that a {@link SignatureState} is checked against; handed in by the caller.
 */
public interface SignatureData
{
}
