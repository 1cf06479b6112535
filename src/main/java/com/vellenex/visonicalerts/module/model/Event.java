/*
 * Immutable pairing of an EventProfile with an int string id; both are final and set only in the
 * constructor.
 */
package com.vellenex.visonicalerts.module.model;

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile;

public class Event
{
    private final EventProfile profile;
    private final int stringId;

    public Event(EventProfile profile, int stringId)
    {
        this.profile = profile;
        this.stringId = stringId;
    }

    public EventProfile getProfile()
    {
        return profile;
    }

    public int getStringId()
    {
        return stringId;
    }
}
