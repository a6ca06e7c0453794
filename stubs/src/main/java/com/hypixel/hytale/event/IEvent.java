// Stand-in for the Hytale server API (com.hypixel.hytale.event.IEvent): marker for events sent over the event bus.
package com.hypixel.hytale.event;

public interface IEvent<KeyType> {
}
