package seltato;

/**
 * ValidationMessage encapsulates a validation message, i.e. an error or
 * warning message resulting from the check of some property.
 */

public class ValidationMessage
{

/**
 * The code of this validation message. Two validation messages are equal if
 * their codes are equal.
 */
   private int code; // Message code

/**
 * The message describing the validation topic.
 */
   private String message; // Message string

/**
 * The message's value.
 * @see #hasValue
 */
   private String value; // The value of validation topic

/**
 * The message's severity: 2 for an error, 1 for a warning.
 * @see #severityLabel
 */
   private int severity; // Type of message

/**
 * Constructor for this class. It initializes the validation message to the
 * passed code, message, and value. The severity is always set to error.
 * @param code  The code
 * @param message  The message describing the validation topic.
 * @param value  The validation topic's value
 */
   public ValidationMessage(int code, String message, String value)
   {
      // Delegates with isError true, so a message built this way is always an error with severity
      // 2.
      this(code, message, value, true);
   }

/**
 * Constructor for this class. It initializes the validation message to the
 * passed code and message. No value is set and the severity is always set to
 * error.
 * @param code  The code
 * @param message  The message describing the validation topic.
 */
   public ValidationMessage(int code, String message)
   {
      this(code, message, null, true);
   }

/**
 * Constructor for this class. It initializes the validation message to the
 * passed code and message without a value. If <code>isError</code> is
 * <code>false</code>, a warning message is created.
 * @param code  The code
 * @param message  The message describing the validation topic.
 * @param isError   Is it an error or a warning?
 */
   public ValidationMessage(int code, String message, boolean isError)
   {
      this(code, message, null, isError);
   }

/**
 * Constructor for this class. It initializes the validation message to the
 * passed code, message, value and severity. If <code>isError</code> is
 * <code>false</code>, a warning message is created.
 * @param code  The code
 * @param message  The message describing the validation topic.
 * @param value  The validation topic's value
 * @param isError   Is it an error or a warning?
 */
   public ValidationMessage(int code, String message, String value,
      boolean isError)
   {
      this.code = code;
      this.message = message;
      this.value = value;
      // Only 2 and 1 are ever assigned here, so severityLabel never returns "info" for messages
      // built by these constructors.
      this.severity = isError ? 2 : 1;
   }

/**
 * Check if the validation message provides a validation value.
 * @return <code>true</code> if a value for this message is available, and
 * <code>false</code> otherwise.
 */
   public boolean hasValue()
   {
      return (value != null);
   }

/**
 * Returns a textual statement of the validation message's severity.
 * @return Either <tt>info</tt>, <tt>warning</tt>, or <tt>error</tt>,
 * depending on the message severity.
 */
   private final String severityLabel()
   {
         // Maps severity 2 to "error", 1 to "warning" and any other value to "info".
         if (severity == 2)
            return "error";
         if (severity == 1)
            return "warning";
         else
            return "info";
   }

   /**
    * Equality rests on the code alone, so two messages with different texts, values or severities
    * but the same code are equal.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == this)
         return true;
      // The instanceof test also returns false for null.
      if (obj instanceof ValidationMessage)
         return ((ValidationMessage) obj).code == code;
      return false;
   }

   /**
    * Returns the code, so two messages that are equal by code get the same hash code.
    */
   @Override
   public int hashCode()
   {
      return code;
   }

/**
 * Get a description of the validation message. If the message catalog has a
 * text for this message's code (offset by 20000000), that text is returned,
 * followed by the value if there is one. Otherwise the message is returned
 * with the severity appended.
 * @return A textual message describing the validation message.
 * @see MessageCatalog#hasEntry(int)
 * @see MessageCatalog#getEntry(int)
 */
   public String getDescription()
   {
      // The catalog is keyed by the code plus 20000000, for example code 1001 looks up entry
      // 20001001. The catalog text replaces the message and carries no severity label.
      if (MessageCatalog.hasEntry(20000000 + code))
         return MessageCatalog.getEntry(20000000 + code)
            + (hasValue() ? ": " + value : "");
      else
         return message + " (" + severityLabel() + ")";
   }

/**
 * Returns a string representation of this object, i.e. a string of the kind
 * "code=1001 msg=Message type=2 (error)". If a value is set, it is included.
 * @return A textual representation for this object
 */
   @Override
   public String toString()
   {
      // The value is shown only when it is non-null; an empty string still prints as "value=".
      if (value != null)
         return "code=" + code + " msg=" + message + " value=" + value +
            " type=" + severity + " (" + severityLabel() + ")";
      else
         return "code=" + code + " msg=" + message + " type=" + severity +
            " (" + severityLabel() + ")";
   }

}
