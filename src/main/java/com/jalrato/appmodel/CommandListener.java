/*
 * Callbacks that CommandListenerService invokes when a stop, reload or status command file
 * appears.
 */
package com.jalrato.appmodel;

public interface CommandListener {

    void Stop();

    void Reload();

    void Status();

}
