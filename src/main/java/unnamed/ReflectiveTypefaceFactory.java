/*
 * Builds a Typeface from one font family object by calling Typeface's static
 * createFromFamiliesWithDefault through reflection. getCreateMethod looks the method up with an
 * array-of-family parameter and makes it accessible, and createTypeface invokes the inherited
 * createMethod.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveTypefaceFactory extends TypefaceLoader {
   @Override
   public final Method getCreateMethod(Class familyClass) throws NoSuchMethodException {
      Method createMethod = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(familyClass, 1).getClass(), String.class, int.class, int.class);
      createMethod.setAccessible(true);

      return createMethod;
   }

   @Override
   public final Typeface createTypeface(Object family) {
      try {
         // The family is wrapped in a one-element array of the inherited familyClass, and a
         // reflective failure is reported and yields null.
         Object familyArray = Array.newInstance(familyClass, 1);
         Object[] args = new Object[]{familyArray, "sans-serif", -1, -1};
         Array.set(familyArray, 0, family);

         return (Typeface)createMethod.invoke(null, args);

      } catch (IllegalAccessException | InvocationTargetException e) {
         CoroutineErrors.report(e);
         return null;
      }
   }
}
