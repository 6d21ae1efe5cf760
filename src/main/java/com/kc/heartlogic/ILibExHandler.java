/*
 * Callback that LibExHandler.drainExData uses to deliver queued library exception records one at a
 * time.
 */
package com.kc.heartlogic;

public interface ILibExHandler {
    void manageEx(LibExHandlerData libExHandlerData);
}
