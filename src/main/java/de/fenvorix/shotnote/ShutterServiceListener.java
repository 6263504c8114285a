/*
 * Two callbacks ShutterActivity implements to be added as a listener on the service's binder.
 */
package de.fenvorix.shotnote;

import android.view.View;

public interface ShutterServiceListener {
    View getRootWindowView();

    void onServiceDestroyed();
}
