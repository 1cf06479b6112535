/*
 * Kinds of detail an item can carry, with Unknown as the parcel fallback.
 */
package com.vellenex.visonicalerts.push

enum class PushMessageItemType {
    EventType,
    PgmState,
    Zone,
    Location,
    Partition,
    Device,
    User,
    Description,
    UserEmail,
    Unknown,
}
