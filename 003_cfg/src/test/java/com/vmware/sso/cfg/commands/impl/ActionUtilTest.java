/*
 * Checks ActionUtil.tryInOrder over Groovy closures that record their number in ran and return a
 * fixed ReturnCode. tryInOrder is expected to run the closures in order, return the first
 * non-Success code without running the rest, return Success when all of them succeed, and reject a
 * null code with IllegalStateException.
 */
package com.vmware.sso.cfg.commands.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.sso.cfg.commands.api.GlobalStates;
import com.vmware.sso.cfg.commands.api.ReturnCode;
import com.vmware.sso.cfg.db.DatabaseTestReturnCode;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionUtilTest {
    /**
     * An instance field, so each test starts with an empty list.
     */
    private final List<Integer> ran = new ArrayList<>();

    /**
     * doCall is the method Groovy invokes when the closure is called with no arguments.
     */
    private Closure<ReturnCode> action(final int n, final ReturnCode code) {
        return new Closure<ReturnCode>(this) {
            public ReturnCode doCall() {
                ran.add(n);
                return code;
            }
        };
    }

    @Test
    void stopsAtTheFirstFailure() {
        assertEquals(DatabaseTestReturnCode.BadTablespace, ActionUtil.tryInOrder(Arrays.asList(action(1, GlobalStates.Success),
                action(2, DatabaseTestReturnCode.BadTablespace), action(3, GlobalStates.Success))));
        // Action 3 never ran, because execution stopped after the failing action 2.
        assertEquals(Arrays.asList(1, 2), ran);
        assertEquals(GlobalStates.Success, ActionUtil.tryInOrder(Arrays.asList(action(4, GlobalStates.Success))));
    }

    @Test
    void aNullCodeIsAnError() {
        assertThrows(IllegalStateException.class, () -> ActionUtil.tryInOrder(Arrays.asList(action(1, null))));
    }
}
