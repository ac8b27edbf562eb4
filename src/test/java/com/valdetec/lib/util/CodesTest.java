package com.valdetec.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The code lookups that the server replies and push messages are read through.
 */
public class CodesTest {

    @Test
    public void replyStatusesReadAsTheClientChecksThem() {
        assertEquals(Codes.RequestStatus.VALID, Codes.RequestStatus.fromCode(4));
        assertEquals(Codes.RequestStatus.CANCELLED, Codes.RequestStatus.fromCode(16));
        // There is no 3: an unknown status is INACTIVE, never VALID.
        assertEquals(Codes.RequestStatus.INACTIVE, Codes.RequestStatus.fromCode(3));
        // The sign-in check reads ExistenceState, and anything else is no state at all.
        assertEquals(Codes.ExistenceState.UPDATE_REQ, Codes.ExistenceState.fromCode(2));
        assertNull(Codes.ExistenceState.fromCode(4));
    }

    @Test
    public void pushKindsAndNotificationCodesFallBackToTheirDefaults() {
        assertEquals(Codes.MessageType.RENDERABLE, Codes.MessageType.fromCode(14));
        assertEquals(Codes.MessageType.TEST, Codes.MessageType.fromCode(99));
        assertEquals(Codes.NotificationType.SVC_RENDER, Codes.NotificationType.fromCode(7));
        assertEquals(Codes.NotificationType.STD, Codes.NotificationType.fromCode(-1));
    }
}
