package seltato;

/**
 * The context a sign unit signs in, handed to its listeners; handed in by the caller.
 */
public interface SignContext
{
}
