// Stand-in for AdMob: the state handed to the initialisation listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
