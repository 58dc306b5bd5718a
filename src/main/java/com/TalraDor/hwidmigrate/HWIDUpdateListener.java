/*
 * Callback reporting whether a hardware-id migration succeeded or failed.
 */
package com.TalraDor.hwidmigrate;

public interface HWIDUpdateListener {
    void onHWIDMigrationSuccess();

    void onHWIDMigrationFail();
}
