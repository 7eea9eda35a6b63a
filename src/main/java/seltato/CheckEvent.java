package seltato;

import java.util.Date;

/**
 * An event of a certificate, chain, OCSP or signature check.
 */
public class CheckEvent extends ValidationEvent
{
    /**
     * @param code the event code
     */
    public CheckEvent(int code)
    {
        super(code);
    }

    /**
     * @param code the event code
     * @param date a date the event reports
     */
    public CheckEvent(int code, Date date)
    {
        super(code, date);
    }

    /**
     * @param code the event code
     * @param text a text the event reports
     */
    public CheckEvent(int code, String text)
    {
        super(code, text);
    }
}
