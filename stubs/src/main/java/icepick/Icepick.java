package icepick;

import android.os.Bundle;

/**
 * Stand-in for the icepick library, which is not served: saves and restores a target's fields through the
 * generated {@code <Class>$$Icepick} injector of its class, or of the nearest superclass that has one.
 */
public class Icepick {

    public static <T> void saveInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target.getClass());
        if (injector != null) injector.save(target, state);
    }

    public static <T> void restoreInstanceState(T target, Bundle state) {
        Injector.Object<T> injector = injectorFor(target.getClass());
        if (injector != null) injector.restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static <T> Injector.Object<T> injectorFor(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                // A new injector is made by reflection on every call, whereas icepick keeps each
                // class's injector in a cache.
                return (Injector.Object<T>) Class.forName(c.getName() + "$$Icepick", true, c.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // no injector for this class: try its superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the injector of " + c.getName(), e);
            }
        }
        return null;
    }
}
