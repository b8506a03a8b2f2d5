/*
 * Declares three methods keyed by name-like arguments, returning an object, a boolean and a
 * collection.
 */
package i4;

import f5.c_2;
import f5.f_2;

import java.util.Collection;

public interface b_2 {
    g4.e_2 a(f5.b_2 id);

    boolean b(c_2 qualifiedName, f_2 name);

    Collection c(c_2 qualifiedName);
}
