/*
 * Converts between Date and UTCTime or GeneralizedTime. Values built in code are formatted in UTC,
 * to whole seconds, with a Z suffix. Read values are checked once in decoded, and getDate parses
 * the contents again on each call.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ASN.1 UTCTime or GeneralizedTime.
 */
public class Asn1Time extends Asn1Object
{
    /**
     * This matches the text after the century: 10 to 12 digits (YYMMDDhhmm with optional seconds),
     * an optional fraction after "." or ",", and an optional Z or ±hhmm offset.
     */
    private static final Pattern TIME =
        Pattern.compile("(\\d{10,12})(?:[.,](\\d+))?(Z|[+-]\\d{4})?");

    /**
     * @param date the time
     * @param generalized true for GeneralizedTime, false for UTCTime
     */
    public Asn1Time(Date date, boolean generalized)
    {
        SimpleDateFormat f = new SimpleDateFormat(generalized ? "yyyyMMddHHmmss'Z'" : "yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        setEncoding(generalized ? 0x18 : 0x17, f.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    Asn1Time()
    {
    }

    @Override
    void decoded(int contentLength) throws ParseException
    {
        // The parsed result is discarded. The call only makes a malformed time fail while it is
        // being read.
        getDate();
    }

    /**
     * @return the time; a UTCTime's two-digit year means 1950 to 2049
     * @throws ParseException when the text is no valid time
     */
    public Date getDate() throws ParseException
    {
        boolean generalized = (encoding[0] & 0x1F) == 0x18;
        String text = new String(contents(), StandardCharsets.US_ASCII);
        String digits = text;
        if (!generalized)
        {
            // A year below 50 gets "20" and any other gets "19", so "49" becomes 2049 and "50"
            // becomes 1950.
            int yy = Integer.parseInt(text.substring(0, Math.min(2, text.length())));
            digits = (yy < 50 ? "20" : "19") + text;
        }
        Matcher m = TIME.matcher(digits.substring(Math.min(2, digits.length())));
        if (digits.length() < 12 || !m.matches())
            throw new ParseException("invalid time " + text, (int) startPosition);
        String main = digits.substring(0, 2) + m.group(1);
        // Twelve digits (no seconds) get "00" appended. Eleven or thirteen digits pass the pattern
        // but fail the length check below.
        if (main.length() == 12)
            main += "00";
        if (main.length() != 14)
            throw new ParseException("invalid time " + text, (int) startPosition);
        // A missing zone is treated as UTC, the same as Z.
        String zone = m.group(3) == null ? "" : m.group(3);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssZ");
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = f.parse(main + (zone.isEmpty() || zone.equals("Z") ? "+0000" : zone));
        // The fraction is rounded to milliseconds, so ".5" adds 500 and ".1234" adds 123.
        if (m.group(2) != null)
            date = new Date(date.getTime() + Math.round(Double.parseDouble("0." + m.group(2)) * 1000));
        return date;
    }

    @Override
    public String toString()
    {
        try
        {
            return getDate().toString();
        }
        catch (ParseException e)
        {
            // If parsing fails, the raw ASCII contents are shown instead.
            return new String(contents(), StandardCharsets.US_ASCII);
        }
    }
}
