package seltato;

import java.util.Comparator;
import java.util.Date;

/**
 * This Comparator compares signatures by their signing date. If a signature
 * does not contain a signing date, it is placed first.
 */

public class SignatureDateComparator<E> implements Comparator<E>
{

   @Override
   public int compare(E obj1, E obj2)
   {
      // Returns -1 for any pair that are not both signatures, whatever their order, so the
      // ordering is inconsistent for such pairs.
      if (!(obj1 instanceof PdfSignature) || !(obj2 instanceof PdfSignature))
         return -1; // Cannot compare dates
      PdfSignature sig1 = (PdfSignature) obj1;
      PdfSignature sig2 = (PdfSignature) obj2;
      Date d1 = sig1.getSignDate();
      Date d2 = sig2.getSignDate();
      // A signature without a date sorts first; two undated signatures are equal.
      if (d1 == null)
         return d2 == null ? 0 : -1;
      if (d2 == null)
         return 1;
      return d1.compareTo(d2);
   }

   @Override
   public boolean equals(Object obj)
   {
      // Always false, even for the same comparator instance.
      return false;
   }

}
