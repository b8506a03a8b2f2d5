/*
 * Holds one c_2 built once from "kotlin.internal.PlatformDependent" in the static initializer and
 * returned by a().
 */
package i4;

import f5.c_2;

public abstract class  d_2 {
    private static final c_2 a;
    public static final c_2 a() {
        return a;
    }


    static  {
        c_2 name = new c_2("kotlin.internal.PlatformDependent");
        a = name;
    }
}
