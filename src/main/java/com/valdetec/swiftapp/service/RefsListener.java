package com.valdetec.swiftapp.service;

import java.util.List;

/**
 * Hears the ids of service requests that a push message changed, such as jobs that became
 * renderable.
 */
public interface RefsListener {

    void onRefsLoaded(List<Long> refIds);
}
