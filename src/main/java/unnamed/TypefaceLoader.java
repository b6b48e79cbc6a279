package unnamed;

import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Creates typefaces from font families through the platform's hidden API. The font-family class
 * and the create method are looked up once; both stay null when the platform lacks them.
 */
public abstract class TypefaceLoader {
    public final Class familyClass;
    public final Method createMethod;

    public TypefaceLoader() {
        Class cls;
        Method method;
        try {
            cls = Class.forName("android.graphics.FontFamily");
            method = getCreateMethod(cls);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Log.e("TypefaceLoader", "Unable to collect necessary methods for class " + e.getClass().getName(), e);
            cls = null;
            method = null;
        }
        this.familyClass = cls;
        this.createMethod = method;
    }

    public abstract Method getCreateMethod(Class familyClass) throws NoSuchMethodException;

    public abstract Typeface createTypeface(Object family);
}
