// Stand-in for the Hytale server API (com.hypixel.hytale…): key of a store-wide resource.
package com.hypixel.hytale.component;

public class ResourceType<ECS_TYPE, T> {
}
