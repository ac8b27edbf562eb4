package com.valdetec.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The code lookups that the server replies, push messages and forms are read through.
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

    @Test
    public void categoriesAndLabelsFollowTheirCodes() {
        for (Codes.ServiceCategory cat : Codes.ServiceCategory.values()) {
            assertEquals(cat, Codes.ServiceCategory.fromCode(cat.getCode()));
        }
        assertEquals("Pet Care", Codes.ServiceCategory.nameFromCode(2));
        assertEquals("PetCare", Codes.ServiceCategory.getLabel(Codes.ServiceCategory.PET_CARE));
        assertEquals("", Codes.ServiceCategory.nameFromCode(4));
        assertEquals(Codes.ServiceCategory.PET_CARE, Codes.ServiceCategory.fromCode(4));
        assertEquals("Female", Codes.Gender.labelFromCode(1));
        assertEquals(3, Codes.Gender.getTrimmedLabels().size());
        assertEquals(5, Codes.EducationLevel.getTrimmedLabels().get(4).getValue() + 1);
        assertEquals("yyyy-MM-dd", Codes.DateTimeFormat.getLabel(Codes.DateTimeFormat.DT_FMT_INTL));
        assertNull(Codes.DateTimeFormat.fromCode(99));
    }
}
