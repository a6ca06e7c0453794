// Stand-in for the Hytale server API (com.hypixel.hytale.event.IEventDispatcher): sends one event class to its listeners.
package com.hypixel.hytale.event;

public interface IEventDispatcher<EventType, ReturnType> {

    boolean hasListener();

    ReturnType dispatch(EventType event);
}
