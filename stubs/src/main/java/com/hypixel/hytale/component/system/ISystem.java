// Stand-in for the Hytale server API (com.hypixel.hytale…): common supertype of ECS systems.
package com.hypixel.hytale.component.system;

public interface ISystem<ECS_TYPE> {
}
