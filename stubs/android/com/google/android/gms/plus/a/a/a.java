/*
 * Stand-in for Google Play services (sign-in): the person type under the short name that
 * UserService takes. e() display name, f() gender, g() id, h() name; in a_2: e() family name,
 * f() given name, g() middle name.
 */
package com.google.android.gms.plus.a.a;

public interface a {
    String e();
    int f();
    String g();
    a_2 h();

    interface a_2 {
        String e();
        String f();
        String g();
    }
}
