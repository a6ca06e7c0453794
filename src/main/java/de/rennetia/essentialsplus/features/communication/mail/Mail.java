/*
 * Represents one stored mail; the empty constructor lets Gson fill fields from mail.json, while
 * the full constructor stamps the current time, marks the mail unread and takes the subject from
 * the message's first line.
 */
package de.rennetia.essentialsplus.features.communication.mail;

import java.util.UUID;

/**
 * A single mail as stored in a player's mailbox (mail.json)
 */
public class Mail {
    private int id;
    private UUID from;
    private String fromUsername;
    private UUID to;
    private String subject;
    private String message;
    private String attachment;
    private long timestamp;
    private boolean read;

    // Standard Constructor for Gson!
    public Mail() {}

    public Mail(int id, UUID from, String fromUsername, UUID to, String message, String attachment) {
        this.id = id;
        this.from = from;
        this.fromUsername = fromUsername;
        this.to = to;
        this.subject = createSubject(message);
        this.message = message;
        this.attachment = attachment;
        this.timestamp = System.currentTimeMillis();
        this.read = false;
    }

    /**
     * The subject is the first line of the message
     */
    private static String createSubject(String message) {
        if (message == null) {
            return "";
        }
        int lineBreak = message.indexOf('\n');
        // For Hi followed by a line break and more text, the subject is Hi; without a line break
        // it is the whole message.
        return lineBreak >= 0 ? message.substring(0, lineBreak) : message;
    }

    public int getId() {
        return id;
    }

    public UUID getFrom() {
        return from;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getSubject() {
        // Mails loaded without a stored subject derive it on each call, and a missing message
        // reads as an empty string.
        return subject != null ? subject : createSubject(message);
    }

    public String getMessage() {
        return message != null ? message : "";
    }

    public boolean hasAttachment() {
        // An empty attachment string counts as no attachment.
        return attachment != null && !attachment.isEmpty();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
