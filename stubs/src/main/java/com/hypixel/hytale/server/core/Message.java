// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.Message): chat/UI text kept as parts (text, colour, bold, italic, link, children).
package com.hypixel.hytale.server.core;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Message {

    private final String text;
    private final List<Message> children = new ArrayList<>();
    private Color color;
    private boolean bold;
    private boolean italic;
    private String link;

    private Message(String text) {
        this.text = text == null ? "" : text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    // The stand-in has no client-side translation: the plain text is the key itself.
    public static Message translation(String key) {
        return new Message(key);
    }

    public static Message join(Message... messages) {
        Message joined = new Message("");
        for (Message message : messages) {
            if (message != null) {
                joined.children.add(message);
            }
        }
        return joined;
    }

    public Message color(Color color) {
        this.color = color;
        return this;
    }

    public Message bold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public Message italic(boolean italic) {
        this.italic = italic;
        return this;
    }

    public Message link(String url) {
        this.link = url;
        return this;
    }

    // Internal: the text of this part followed by that of its children.
    public String getPlainText() {
        StringBuilder builder = new StringBuilder(text);
        for (Message child : children) {
            builder.append(child.getPlainText());
        }
        return builder.toString();
    }

    public List<Message> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public String getText() {
        return text;
    }

    public Color getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public String getLink() {
        return link;
    }

    @Override
    public String toString() {
        return getPlainText();
    }
}
