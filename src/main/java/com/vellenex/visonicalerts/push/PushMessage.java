/*
 * Immutable value object holding the fields of one push notification, created only through the
 * nested PushMessageBuilder. Setters on the builder fill its mutable fields, and build() passes
 * the builder to the private constructor, which copies each value into a final field. equals and
 * hashCode compare all fourteen fields, so two messages built from the same values are
 * interchangeable as map keys or set members. toString leaves out panelAlias and pgmState, so two
 * messages that print the same can still be unequal.
 */
package com.vellenex.visonicalerts.push;

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile;

public class PushMessage
{
    private final String panel;
    private final String panelAlias;
    private final String eventType;
    private final EventProfile eventProfile;
    /**
     * zone is a primitive int, so a zone that was never set reads as 0; every reference field that
     * was never set stays null.
     */
    private final int zone;
    private final String location;
    private final String description;
    private final String partition;
    private final String device;
    private final String user;
    private final String userEmail;
    private final String pgmState;
    private final String panelModel;
    private final String panelManufacturer;

    /**
     * The values are copied when build() runs, so later setter calls on the same builder do not
     * change a message that was already built.
     */
    private PushMessage(PushMessageBuilder builder)
    {
        panel = builder.panel;
        panelAlias = builder.panelAlias;
        eventType = builder.eventType;
        eventProfile = builder.eventProfile;
        zone = builder.zone;
        location = builder.location;
        description = builder.description;
        partition = builder.partition;
        device = builder.device;
        user = builder.user;
        userEmail = builder.userEmail;
        pgmState = builder.pgmState;
        panelModel = builder.panelModel;
        panelManufacturer = builder.panelManufacturer;
    }

    public String getPanel()
    {
        return panel;
    }

    public String getPanelAlias()
    {
        return panelAlias;
    }

    public String getEventType()
    {
        return eventType;
    }

    public int getZone()
    {
        return zone;
    }

    public String getLocation()
    {
        return location;
    }

    public String getDescription()
    {
        return description;
    }

    public EventProfile getEventProfile()
    {
        return eventProfile;
    }

    public String getPartition()
    {
        return partition;
    }

    public String getDevice()
    {
        return device;
    }

    public String getUser()
    {
        return user;
    }

    public String getUserEmail()
    {
        return userEmail;
    }

    public String getPgmState()
    {
        return pgmState;
    }

    public String getPanelModel()
    {
        return panelModel;
    }

    public String getPanelManufacturer()
    {
        return panelManufacturer;
    }

    @Override
    public String toString()
    {
        return "PushMessage{" +
                "panel='" + panel + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventProfile=" + eventProfile +
                ", zone=" + zone +
                ", location='" + location + '\'' +
                ", description='" + description + '\'' +
                ", partition='" + partition + '\'' +
                ", device='" + device + '\'' +
                ", user='" + user + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", panelModel='" + panelModel + '\'' +
                ", panelManufacturer='" + panelManufacturer + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // An exact class match is required, so an instance of any subclass is never equal to a
        // plain PushMessage.
        if (o == null || getClass() != o.getClass()) return false;

        PushMessage that = (PushMessage) o;

        if (zone != that.zone) return false;
        // Each reference field is compared null-safely: two nulls are equal, while a null and a
        // non-null value are not.
        if (panel != null ? !panel.equals(that.panel) : that.panel != null) return false;
        if (panelAlias != null ? !panelAlias.equals(that.panelAlias) : that.panelAlias != null)
            return false;
        if (eventType != null ? !eventType.equals(that.eventType) : that.eventType != null)
            return false;
        // Enum constants are singletons, so comparing by identity is enough and also handles null.
        if (eventProfile != that.eventProfile) return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (partition != null ? !partition.equals(that.partition) : that.partition != null)
            return false;
        if (device != null ? !device.equals(that.device) : that.device != null) return false;
        if (user != null ? !user.equals(that.user) : that.user != null) return false;
        if (userEmail != null ? !userEmail.equals(that.userEmail) : that.userEmail != null)
            return false;
        if (pgmState != null ? !pgmState.equals(that.pgmState) : that.pgmState != null)
            return false;
        if (panelModel != null ? !panelModel.equals(that.panelModel) : that.panelModel != null)
            return false;
        // The last field's comparison is returned directly instead of being followed by a trailing
        // return true.
        return panelManufacturer != null ? panelManufacturer.equals(that.panelManufacturer) : that.panelManufacturer == null;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal messages always hash alike. A null field adds
        // 0, so a message with every field null and zone 0 hashes to 0. The repeated
        // multiplication by 31 may overflow and wrap in int arithmetic, which a hash code
        // tolerates.
        int result = panel != null ? panel.hashCode() : 0;
        result = 31 * result + (panelAlias != null ? panelAlias.hashCode() : 0);
        result = 31 * result + (eventType != null ? eventType.hashCode() : 0);
        // Enum hashCode is identity-based, so this value can differ between process runs and
        // should not be persisted.
        result = 31 * result + (eventProfile != null ? eventProfile.hashCode() : 0);
        result = 31 * result + zone;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (partition != null ? partition.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (userEmail != null ? userEmail.hashCode() : 0);
        result = 31 * result + (pgmState != null ? pgmState.hashCode() : 0);
        result = 31 * result + (panelModel != null ? panelModel.hashCode() : 0);
        result = 31 * result + (panelManufacturer != null ? panelManufacturer.hashCode() : 0);
        return result;
    }

    /**
     * Mutable and not synchronized, so one builder should be filled on one thread. build() can be
     * called repeatedly, and each call returns a new, independent snapshot of the current values.
     */
    public static class PushMessageBuilder
    {
        private String panel;
        private String panelAlias;
        private String eventType;
        private EventProfile eventProfile;
        private int zone;
        private String location;
        private String description;
        private String partition;
        private String device;
        private String user;
        private String userEmail;
        private String pgmState;
        private String panelModel;
        private String panelManufacturer;

        /**
         * Setters do no validation and accept null; each returns this so calls can be chained
         * ending in build().
         */
        public PushMessageBuilder setPanel(String panel)
        {
            this.panel = panel;
            return this;
        }

        public PushMessageBuilder setPanelAlias(String panelAlias)
        {
            this.panelAlias = panelAlias;
            return this;
        }

        public PushMessageBuilder setEventType(String eventType)
        {
            this.eventType = eventType;
            return this;
        }

        public PushMessageBuilder setEventProfile(EventProfile eventProfile)
        {
            this.eventProfile = eventProfile;
            return this;
        }

        /**
         * Omitting this call leaves zone at 0 in the built message.
         */
        public PushMessageBuilder setZone(int zone)
        {
            this.zone = zone;
            return this;
        }

        public PushMessageBuilder setLocation(String location)
        {
            this.location = location;
            return this;
        }

        public PushMessageBuilder setDescription(String description)
        {
            this.description = description;
            return this;
        }

        public PushMessageBuilder setPartition(String partition)
        {
            this.partition = partition;
            return this;
        }

        public PushMessageBuilder setDevice(String device)
        {
            this.device = device;
            return this;
        }

        public PushMessageBuilder setUser(String user)
        {
            this.user = user;
            return this;
        }

        public PushMessageBuilder setUserEmail(String userEmail)
        {
            this.userEmail = userEmail;
            return this;
        }

        public PushMessageBuilder setPgmState(String pgmState)
        {
            this.pgmState = pgmState;
            return this;
        }

        public PushMessageBuilder setPanelModel(String panelModel)
        {
            this.panelModel = panelModel;
            return this;
        }

        public PushMessageBuilder setPanelManufacturer(String panelManufacturer)
        {
            this.panelManufacturer = panelManufacturer;
            return this;
        }

        /**
         * Never returns null and never throws for missing fields; any unset field simply stays
         * null, or 0 for zone.
         */
        public PushMessage build()
        {
            return new PushMessage(this);
        }
    }
}
