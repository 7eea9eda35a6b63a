package seltato;

import java.util.EventListener;

/**
 * Base type of the listeners of a sign unit.
 */
public interface SignListenerBase extends EventListener
{
}
