/*
 * Returns its input unchanged as a String; any input that is not a String fails the cast with a
 * ClassCastException.
 */
package app.analysis;

import java.util.function.Function;

public final class StringIdentityFunction implements Function
{

      @Override
      public final Object apply(Object obj)
      {
          return (String)obj;
      }

       public StringIdentityFunction()
       {
       }
}
