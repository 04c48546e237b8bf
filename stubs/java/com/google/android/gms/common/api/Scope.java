// Stand-in for Google Play services: an access scope a client can ask for.
package com.google.android.gms.common.api;

public final class Scope
{
}
