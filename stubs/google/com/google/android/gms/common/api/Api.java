// Stand-in for Google Play services' Api (stubs/google): an API a client asks for; the stand-in
// client needs nothing from it.
package com.google.android.gms.common.api;

public class Api {
}
