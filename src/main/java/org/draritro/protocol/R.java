package org.draritro.protocol;

/** Resource constants for the protocol module. */
public final class R {
    private R() {
    }
}
