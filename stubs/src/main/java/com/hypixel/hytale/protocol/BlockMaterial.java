// Stand-in for the Hytale server API (com.hypixel.hytale…): what a block is made of.
package com.hypixel.hytale.protocol;

public enum BlockMaterial {
    Empty,
    Solid
}
