/*
 * Stateless singleton. a(int) ignores its argument and returns the same instance, and iteration
 * returns y_2.a.
 */
package i6;

import g3.y_2;

import java.util.Iterator;

final class d_2 implements h_2, c_2 {
    public static final d_2 a;

    @Override
    public d_2 a(int i) {
        return a;
    }

@Override
public Iterator iterator() {
        return y_2.a;
        }

private d_2() {
        }

static  {
        d_2 value = new d_2();
        a = value;
        }
}
