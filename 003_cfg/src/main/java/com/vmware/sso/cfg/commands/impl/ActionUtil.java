/*
 * Runs Groovy closures one after another and stops at the first that reports a nonzero status.
 */
package com.vmware.sso.cfg.commands.impl;

import com.vmware.sso.cfg.commands.api.GlobalStates;
import com.vmware.sso.cfg.commands.api.ReturnCode;

import groovy.lang.Closure;

import java.util.List;

public final class ActionUtil {

    /**
     * Returns Success for an empty list or when every action reports status 0; otherwise returns
     * the first failing code, and later actions never run.
     */
    public static ReturnCode tryInOrder(List<Closure<ReturnCode>> actions) {
        ReturnCode retval = GlobalStates.Success;

        for (Closure<ReturnCode> action : actions) {
            ReturnCode code = action.call();
            // A null result throws rather than being treated as success or failure.
            if (code == null) {
                throw new IllegalStateException("Internal error in ActionUtil.tryInOrder: action " + action + " returned null code");
            }

            // XXX: create a result abstraction with an isSuccess?
            if (code.getStatus() != 0) {
                // Oops, error: bail out now.
                retval = code;
                break;
            }
        }

        return retval;
    }
}
