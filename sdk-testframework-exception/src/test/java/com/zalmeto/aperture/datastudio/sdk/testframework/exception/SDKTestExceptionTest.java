/*
 * Checks the exception hierarchy: a not-implemented test exception is caught as an
 * SDKTestException, while SDKAssertException is not a subtype of SDKTestException.
 */
package com.zalmeto.aperture.datastudio.sdk.testframework.exception;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SDKTestExceptionTest {

    @Test
    void aTestNotImplementedIsATestExceptionButAFailedAssertionIsNot() {
        assertThrows(SDKTestException.class, () -> {
            throw new SDKTestNotImplementedException("step test");
        });
        assertFalse(SDKTestException.class.isAssignableFrom(SDKAssertException.class));
    }
}
