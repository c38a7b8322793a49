/*
 * Tests whether a string has at least minLength characters; with minLength 3, "abc" passes and
 * "ab" fails.
 */
package app.analysis;

import java.util.function.Predicate;

public final class MinLengthPredicate implements Predicate
{
       public final int minLength;

       public MinLengthPredicate(int minLength)
       {
           this.minLength = minLength;
       }

       @Override
       public final boolean test(Object obj)
       {
           String s = (String)obj;
           return s.length() >= minLength;
       }

}
