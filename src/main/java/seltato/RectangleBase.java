package seltato;

/**
 * Holds the width and height of a rectangle.
 */
public class RectangleBase
{

/**
 * The rectangle's width.
 */
   public int width;

/**
 * The rectangle's height.
 */
   public int height;

/**
 * Create a rectangle of the given size.
 * @param width The width.
 * @param height The height.
 */
   public RectangleBase(int width, int height)
   {
      this.width = width;
      this.height = height;
   }

}
