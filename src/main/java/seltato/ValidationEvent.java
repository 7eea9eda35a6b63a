package seltato;

import java.util.Date;

/**
 * One step or result of a validation: a numeric event code and an optional argument (a text, a number or a
 * date) that the code's description takes.
 */
public class ValidationEvent
{
    private final int code;

    private final Object argument;

    private ValidationEvent(int code, Object argument)
    {
        this.code = code;
        this.argument = argument;
    }

    /**
     * @param code the event code
     */
    public ValidationEvent(int code)
    {
        this(code, (Object) null);
    }

    /**
     * @param code the event code
     * @param value a number the event reports
     */
    public ValidationEvent(int code, int value)
    {
        this(code, Integer.valueOf(value));
    }

    /**
     * @param code the event code
     * @param date a date the event reports
     */
    public ValidationEvent(int code, Date date)
    {
        this(code, (Object) date);
    }

    /**
     * @param code the event code
     * @param text a text the event reports
     */
    public ValidationEvent(int code, String text)
    {
        this(code, (Object) text);
    }

    /**
     * @return the event code
     */
    public int getCode()
    {
        return code;
    }

    /**
     * @return the argument (String, Integer or Date), or null if the event has none
     */
    public Object getArgument()
    {
        return argument;
    }

    @Override
    public String toString()
    {
        return argument == null ? Integer.toString(code) : code + ": " + argument;
    }
}
