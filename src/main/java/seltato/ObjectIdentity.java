package seltato;

/**
 * The identity of an indirect PDF object: its object number and generation.
 */
public interface ObjectIdentity
{

/**
 * Return the object number.
 * @return The object's number within the PDF.
 */
   int getObjectNumber();

/**
 * Return the generation.
 * @return The object's generation.
 */
   int getGeneration();

}
