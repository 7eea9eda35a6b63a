package seltato;

import java.util.HashSet;

/**
 * Holds a PDF dictionary together with the set of visited object numbers and
 * the nesting depth at which the dictionary was found.
 */

class DictionaryContext
{
/**
 * The PDF dictionary which is represented by this object.
 */
   private PdfDictionary object;

/**
 * The object numbers of the visited dictionaries.
 * @see #depth
 */
   private HashSet<Integer> visited = new HashSet<Integer>();

/**
 * The nesting depth of the dictionary represented by this object.
 * @see #visited
 */
   private int depth;

/**
 * Constructor for this class.
 * @param dict The PDF dictionary.
 * @param cycleCheck The set of visited object numbers.
 * @param depth The nesting depth.
 */
   public DictionaryContext(PdfDictionary dict, HashSet<Integer> cycleCheck, int depth)
   {
      this.object = dict;
      // Stores the caller's set itself, so visits added elsewhere are visible here and the set is
      // shared between contexts.
      this.visited = cycleCheck;
      this.depth = depth;
   }

/**
 * Get the PDF dictionary represented by the current instance.
 */
final PdfDictionary getObject()
   {
      return object;
   }
   
/**
 * Get the set of visited object numbers.
 * @return The set of visited object numbers.
 */
final HashSet<Integer> getVisited()
   {
      return visited;
   }

/**
 * Return the dictionary's nesting depth.
 * @return The current object's dictionary's nesting depth.
 */
final int getDepth()
   {
      return depth;
   }

}
