/*
 * Keeps one player's mail in three lists (inbox, sent, archive), along with counters and the last
 * sent message and its time. Mail moves from the inbox to the archive through archiveMail.
 * Deletion, lookup and unread counts work by matching Mail ids. Adding to the inbox also raises
 * the received counter, while callers raise the sent counter separately. The list getters return
 * the live lists, so any change made through them affects this mailbox directly.
 */
package de.rennetia.essentialsplus.features.communication.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class MailBox {
    private final UUID playerUuid;
    private final List<Mail> inbox;
    private final List<Mail> sent;
    private final List<Mail> archive;
    /**
     * Next id to hand out. It starts at 1 and only moves forward through getNextMailId.
     */
    private int nextMailId;
    private int totalReceived;
    private int totalSent;
    private long lastSentTimestamp;
    private String lastSentMessage;
    
    public MailBox(UUID playerUuid) {
        this.playerUuid = playerUuid;
        this.inbox = new ArrayList<>();
        this.sent = new ArrayList<>();
        this.archive = new ArrayList<>();
        this.nextMailId = 1;
        this.totalReceived = 0;
        this.totalSent = 0;
        this.lastSentTimestamp = 0L;
        this.lastSentMessage = "";
    }
    
    public UUID getPlayerUuid() {
        return playerUuid;
    }
    
    public List<Mail> getInbox() {
        return inbox;
    }
    
    public List<Mail> getSent() {
        return sent;
    }
    
    public List<Mail> getArchive() {
        return archive;
    }
    
    /**
     * Returns the current id and then advances it, so successive calls on a new mailbox yield 1,
     * 2, 3. Calling it just to read the value uses up an id.
     */
    public int getNextMailId() {
        return nextMailId++;
    }
    
    public int getTotalReceived() {
        return totalReceived;
    }
    
    public void incrementTotalReceived() {
        this.totalReceived++;
    }
    
    public int getTotalSent() {
        return totalSent;
    }
    
    public void incrementTotalSent() {
        this.totalSent++;
    }
    
    public long getLastSentTimestamp() {
        return lastSentTimestamp;
    }
    
    public void setLastSentTimestamp(long lastSentTimestamp) {
        this.lastSentTimestamp = lastSentTimestamp;
    }
    
    public String getLastSentMessage() {
        return lastSentMessage;
    }
    
    public void setLastSentMessage(String lastSentMessage) {
        this.lastSentMessage = lastSentMessage;
    }
    
    /**
     * Every mail put in the inbox counts toward totalReceived, even if it is later deleted or
     * archived.
     */
    public void addToInbox(Mail mail) {
        inbox.add(mail);
        incrementTotalReceived();
    }
    
    public void addToSent(Mail mail) {
        sent.add(mail);
    }
    
    /**
     * Only mail still in the inbox can be archived. Removal uses the list's equals-based remove,
     * and false means nothing moved.
     */
    public boolean archiveMail(Mail mail) {
        if (inbox.remove(mail)) {
            archive.add(mail);
            return true;
        }
        return false;
    }
    
    /**
     * Removes every inbox entry with this id and returns true if at least one matched.
     */
    public boolean deleteFromInbox(int mailId) {
        return inbox.removeIf(mail -> mail.getId() == mailId);
    }
    
    public boolean deleteFromSent(int mailId) {
        return sent.removeIf(mail -> mail.getId() == mailId);
    }
    
    public boolean deleteFromArchive(int mailId) {
        return archive.removeIf(mail -> mail.getId() == mailId);
    }
    
    public void clearInbox() {
        inbox.clear();
    }
    
    public void clearSent() {
        sent.clear();
    }
    
    public void clearArchive() {
        archive.clear();
    }
    
    /**
     * Returns null when no inbox mail has the id; the sent and archive lists are not searched.
     */
    public Mail getMailFromInbox(int mailId) {
        return inbox.stream()
            .filter(mail -> mail.getId() == mailId)
            .findFirst()
            .orElse(null);
    }
    
    public List<Mail> getUnreadMails() {
        return inbox.stream()
            .filter(mail -> !mail.isRead())
            .collect(Collectors.toList());
    }
    
    public int getUnreadCount() {
        return (int) inbox.stream()
            .filter(mail -> !mail.isRead())
            .count();
    }
    
    /**
     * True once the inbox reaches the limit, so a limit of 50 reports full at exactly 50 mails.
     */
    public boolean isInboxFull(int limit) {
        return inbox.size() >= limit;
    }
    
    public int getInboxSize() {
        return inbox.size();
    }
    
    public int deleteOldMails(int days) {
        // The 24L makes the product a long before multiplying, so 30 days gives 2,592,000,000 ms
        // rather than overflowing an int. Mails older than the cutoff are removed from all three
        // lists.
        long cutoffTimestamp = System.currentTimeMillis() - (days * 24L * 60L * 60L * 1000L);
        int deletedCount = 0;
        
        deletedCount += inbox.removeIf(mail -> mail.getTimestamp() < cutoffTimestamp) ? 1 : 0;
        deletedCount += sent.removeIf(mail -> mail.getTimestamp() < cutoffTimestamp) ? 1 : 0;
        deletedCount += archive.removeIf(mail -> mail.getTimestamp() < cutoffTimestamp) ? 1 : 0;
        
        return deletedCount;
    }
}
