/*
 * Stand-in for Google Play services (sign-in): the signed-in person, as MainAct reads it.
 */
package com.google.android.gms.plus.model.people;

public interface Person extends com.google.android.gms.plus.a.a.a {
    @Override
    Name h();

    interface Name extends com.google.android.gms.plus.a.a.a.a_2 {
    }
}
