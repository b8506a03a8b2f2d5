/*
 * Singleton exposing, through a(), the set that o0_2.h returns for two c_2 values built from
 * "kotlin.internal.NoInfer" and "kotlin.internal.Exact".
 */
package i5;

import f5.c_2;
import g3.o0_2;

import java.util.Set;

public final class h_2 {
    public static final h_2 a;
    private static final Set b;

    public final Set a() {
        return b;
    }

    private h_2() {
    }

    static  {
        h_2 instance = new h_2();
        a = instance;
        c_2 noInfer = new c_2("kotlin.internal.NoInfer");
        c_2 exact = new c_2("kotlin.internal.Exact");
        b = o0_2.h(new c_2[]{noInfer, exact});
    }
}
