/*
 * Grants a hint once: claim returns true only on the first call with a controller connected,
 * unless the policy was built as already shown.
 */
package org.lanvania.wwhd;

final class ControllerHintPolicy {
    private boolean shown;

    ControllerHintPolicy(boolean shown) { this.shown = shown; }

    boolean claim(boolean controllerConnected) {
        if (!controllerConnected || shown) return false;
        shown = true;
        return true;
    }
}
