package seltato;

import java.util.logging.Level;

/**
 * The library's logging facade, written on java.util.logging under the logger name "seltato".
 */
public final class Logger
{
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("seltato");

    private Logger()
    {
    }

    /** Logs a trace text. */
    public static void trace(String message)
    {
        LOG.finest(message);
    }

    /** Logs a throwable at trace level. */
    public static void trace(Throwable t)
    {
        LOG.log(Level.FINEST, String.valueOf(t.getMessage()), t);
    }

    /** Logs a debug text. */
    public static void debug(String message)
    {
        LOG.fine(message);
    }

    /** Logs a plain text at configuration level. */
    public static void log(String message)
    {
        LOG.config(message);
    }

    /** Logs a throwable at configuration level. */
    public static void log(Throwable t)
    {
        LOG.log(Level.CONFIG, String.valueOf(t.getMessage()), t);
    }

    /** Logs an information text. */
    public static void info(String message)
    {
        LOG.info(message);
    }

    /** Logs a warning text. */
    public static void warn(String message)
    {
        LOG.warning(message);
    }

    /** Logs a warning text, as {@link #warn(String)}. */
    public static void warning(String message)
    {
        warn(message);
    }

    /** Logs an error text. */
    public static void error(String message)
    {
        LOG.severe(message);
    }

    /** Logs a throwable as an error. */
    public static void error(Throwable t)
    {
        LOG.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
    }

    /** Logs an error text, as {@link #error(String)}. */
    public static void severe(String message)
    {
        error(message);
    }

    /** Logs a throwable that was caught and handled. */
    public static void logException(Throwable t)
    {
        LOG.log(Level.WARNING, String.valueOf(t.getMessage()), t);
    }

    /** Logs a throwable with a text that says what failed. */
    public static void logError(Throwable t, String message)
    {
        LOG.log(Level.SEVERE, message, t);
    }
}
