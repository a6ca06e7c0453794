// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.ui.Anchor): layout anchor of a UI element.
package com.hypixel.hytale.server.core.ui;

public class Anchor {
    private Value<Integer> top;
    private Value<Integer> bottom;
    private Value<Integer> left;
    private Value<Integer> right;

    public Anchor() {
    }

    public void setTop(Value<Integer> top) {
        this.top = top;
    }

    public void setBottom(Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setLeft(Value<Integer> left) {
        this.left = left;
    }

    public void setRight(Value<Integer> right) {
        this.right = right;
    }

    @Override
    public String toString() {
        return "(Left: " + left + ", Right: " + right + ", Top: " + top + ", Bottom: " + bottom + ")";
    }
}
