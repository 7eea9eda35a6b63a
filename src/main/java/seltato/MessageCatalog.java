package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The catalog of message texts, keyed by 8-digit ids, read from seltato/messages.properties.
 */
public final class MessageCatalog
{
    private static final Properties TEXTS = new Properties();

    static
    {
        try (InputStream in = MessageCatalog.class.getResourceAsStream("messages.properties"))
        {
            if (in != null)
                TEXTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            Logger.error(e);
        }
    }

    private MessageCatalog()
    {
    }

    /**
     * @return whether the catalog has a text for the id
     */
    public static boolean hasEntry(int id)
    {
        return TEXTS.containsKey(Integer.toString(id));
    }

    /**
     * @return the text for the id, or null if there is none
     */
    public static String getEntry(int id)
    {
        return TEXTS.getProperty(Integer.toString(id));
    }

    /**
     * @return the text for the id, or "[id]" if there is none
     */
    public static String get(int id)
    {
        String text = getEntry(id);
        return text != null ? text : "[" + id + "]";
    }

    /**
     * @return the text for the id, as {@link #get(int)}
     */
    public static String getMessage(int id)
    {
        return get(id);
    }

    /**
     * @param id the message id
     * @param args the values for the placeholders {0}, {1}, ... of the text
     * @return the text with each placeholder replaced by its value
     */
    public static String format(int id, Object... args)
    {
        String text = get(id);
        for (int i = 0; i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }
}
