package seltato;

/**
 * This class stores a rectangle by its lower left corner and its width and
 * height.
 */

public class PdfRectangle extends RectangleBase
{
/**
 * The left rectangle coordinate.
 * @see #lowerY
 */
   public int lowerX;

/**
 * The lower rectangle coordinate.
 * @see #lowerX
 */
   public int lowerY;

/**
 * Constructor for this class.
 * @param llX    X-value of the left border of the rectangle
 * @param llY    Y-value of the lower border of the rectangle
 * @param width  the rectangle's width
 * @param height the rectangle's height
 */
   public PdfRectangle(int llX, int llY, int width, int height)
   {
      // Width and height are held by the superclass, while only the corner lives here.
      super(width, height);
      this.lowerX = llX;
      this.lowerY = llY;
   }

}
