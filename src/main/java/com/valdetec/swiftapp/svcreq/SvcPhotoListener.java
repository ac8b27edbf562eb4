package com.valdetec.swiftapp.svcreq;

import com.valdetec.lib.model.SvcPhoto;

/**
 * Implemented by whatever must react when a SvcPhoto is selected.
 */
public interface SvcPhotoListener {
    void onPhotoSelected(SvcPhoto svcPhoto);
}
