package de.rennetia.essentialsplus.features.communication.mail;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.hypixel.hytale.logger.HytaleLogger;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.user.User;
import de.rennetia.essentialsplus.common.utils.DataFileUtils;
import de.rennetia.essentialsplus.core.ConfigManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages all player mailboxes, loaded from mail.json.
 * Every change is written back to the file right away.
 */
public class MailManager {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String FILE_NAME = "mail.json";

    private String version;
    private Map<UUID, MailBox> mailboxes;

    private transient File pluginDir;

    public MailManager() {
        this.version = ConfigManager.CURRENT_VERSION.toString();
        this.mailboxes = new HashMap<>();
    }

    /**
     * Load all mailboxes from mail.json or create an empty file if it does not exist.
     * <p>
     * Recovery behavior:
     * - If mail.json contains invalid JSON or cannot be read → backup the file, start with empty mailboxes
     */
    public static MailManager load(File pluginDir) {
        File mailFile = new File(pluginDir, FILE_NAME);

        if (!mailFile.exists()) {
            LOGGER.at(Level.INFO).log("[EssentialsPlus] mail.json not found, creating default file...");
            MailManager defaultManager = createDefault(pluginDir);
            defaultManager.save();
            return defaultManager;
        }

        try (FileReader reader = new FileReader(mailFile)) {
            MailManager loaded = GSON.fromJson(reader, MailManager.class);

            if (loaded == null || loaded.version == null) {
                LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to load mail.json: Invalid file structure (null or missing version)");
                return createDefault(pluginDir);
            }

            loaded.pluginDir = pluginDir;
            if (loaded.mailboxes == null) {
                loaded.mailboxes = new HashMap<>();
            }

            LOGGER.at(Level.INFO).log("[EssentialsPlus] Loaded mail.json (version: " + loaded.version + ", " + loaded.mailboxes.size() + " mailboxes)");

            if (!ConfigManager.CURRENT_VERSION.isEqualTo(loaded.version)) {
                loaded.version = ConfigManager.CURRENT_VERSION.toString();
                loaded.save();
            }

            return loaded;

        } catch (IOException e) {
            String backupName = DataFileUtils.backupCorruptedFile(mailFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to read mail.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Failed to read mail.json (I/O error).");
            return createDefault(pluginDir);
        } catch (JsonSyntaxException e) {
            String backupName = DataFileUtils.backupCorruptedFile(mailFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to parse mail.json: Invalid JSON syntax - " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "mail.json contains invalid JSON syntax.");
            return createDefault(pluginDir);
        } catch (Exception e) {
            String backupName = DataFileUtils.backupCorruptedFile(mailFile);
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Unexpected error loading mail.json: " + e.getMessage(), e);
            DataFileUtils.logFileErrorBlock(LOGGER, FILE_NAME, backupName, "Unexpected error while loading mail.json.");
            return createDefault(pluginDir);
        }
    }

    private static MailManager createDefault(File pluginDir) {
        MailManager manager = new MailManager();
        manager.pluginDir = pluginDir;
        return manager;
    }

    /**
     * Save mail.json to disk (synchronous)
     */
    public synchronized void save() {
        File mailFile = new File(pluginDir, FILE_NAME);

        try {
            pluginDir.mkdirs();

            try (FileWriter writer = new FileWriter(mailFile)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            LOGGER.at(Level.SEVERE).log("[EssentialsPlus] Failed to save mail.json: " + e.getMessage());
        }
    }

    /**
     * Get the mailbox of a player, creating an empty one if the player has none yet
     */
    @Nonnull
    public synchronized MailBox getMailBox(@Nonnull UUID playerUuid) {
        return mailboxes.computeIfAbsent(playerUuid, MailBox::new);
    }

    /**
     * Send a mail to a player and save
     *
     * @param attachment optional attachment, null for none
     */
    public synchronized void sendMail(@Nonnull UUID from, @Nonnull String fromUsername, @Nonnull UUID to,
                                      @Nonnull String message, @Nullable String attachment) {
        deliver(from, fromUsername, to, message, attachment);
        recordSent(from, message);
        save();
    }

    /**
     * Send a mail to every known player and save once
     *
     * @param includeSender whether the sender gets a copy too
     * @return the number of players the mail was delivered to
     */
    public int sendMailToAll(@Nonnull UUID from, @Nonnull String fromUsername, @Nonnull String message, boolean includeSender) {
        List<User> users = EssentialsPlus.getUserManager().getAllUsers();
        boolean inboxLimitEnabled = EssentialsPlus.getConfigManager().getMailConfig().isInboxLimitEnabled();
        int inboxLimit = EssentialsPlus.getConfigManager().getMailConfig().getInboxLimit();

        int count = 0;
        synchronized (this) {
            for (User user : users) {
                UUID to = user.getUuid();
                if (to == null || (!includeSender && to.equals(from))) {
                    continue;
                }
                if (inboxLimitEnabled && getMailBox(to).isInboxFull(inboxLimit)) {
                    continue;
                }
                deliver(from, fromUsername, to, message, null);
                count++;
            }
            recordSent(from, message);
            save();
        }

        LOGGER.at(Level.INFO).log("[EssentialsPlus] " + fromUsername + " sent a mail to " + count + " players");
        return count;
    }

    private void deliver(UUID from, String fromUsername, UUID to, String message, String attachment) {
        MailBox recipientBox = getMailBox(to);
        recipientBox.addToInbox(new Mail(recipientBox.getNextMailId(), from, fromUsername, to, message, attachment));

        MailBox senderBox = getMailBox(from);
        senderBox.addToSent(new Mail(senderBox.getNextMailId(), from, fromUsername, to, message, attachment));
        senderBox.incrementTotalSent();
    }

    private void recordSent(UUID from, String message) {
        MailBox senderBox = getMailBox(from);
        senderBox.setLastSentTimestamp(System.currentTimeMillis());
        senderBox.setLastSentMessage(message);
    }

    /**
     * Mark a mail in the player's inbox as read and save
     *
     * @return false if the mail does not exist
     */
    public synchronized boolean markAsRead(@Nonnull UUID playerUuid, int mailId) {
        Mail mail = getMailBox(playerUuid).getMailFromInbox(mailId);
        if (mail == null) {
            return false;
        }
        if (!mail.isRead()) {
            mail.setRead(true);
            save();
        }
        return true;
    }

    /**
     * Delete a mail from the player's inbox and save
     */
    public synchronized boolean deleteMail(@Nonnull UUID playerUuid, int mailId) {
        boolean deleted = getMailBox(playerUuid).deleteFromInbox(mailId);
        if (deleted) {
            save();
        }
        return deleted;
    }

    /**
     * Delete all mails from the player's inbox and save
     */
    public synchronized void clearInbox(@Nonnull UUID playerUuid) {
        getMailBox(playerUuid).clearInbox();
        save();
    }

    /**
     * Check whether a player may send a mail now.
     *
     * @param cooldownSeconds        minimum time between two mails of the same sender
     * @param similarityCheckEnabled whether a message too similar to the previous one is refused
     * @param similarityThreshold    similarity from which a message is refused (0.0-1.0, or a percentage)
     */
    @Nonnull
    public synchronized SpamCheckResult checkSpamProtection(@Nonnull UUID sender, @Nonnull String message, int cooldownSeconds,
                                                            boolean similarityCheckEnabled, double similarityThreshold) {
        MailBox mailbox = getMailBox(sender);

        long lastSent = mailbox.getLastSentTimestamp();
        long cooldownMillis = cooldownSeconds * 1000L;
        long elapsed = System.currentTimeMillis() - lastSent;
        if (lastSent > 0 && cooldownMillis > 0 && elapsed < cooldownMillis) {
            int remainingSeconds = (int) Math.ceil((cooldownMillis - elapsed) / 1000.0);
            return new SpamCheckResult(false, "cooldown", Math.max(1, remainingSeconds));
        }

        String lastMessage = mailbox.getLastSentMessage();
        if (similarityCheckEnabled && lastMessage != null && !lastMessage.isEmpty()) {
            double threshold = similarityThreshold > 1.0 ? similarityThreshold / 100.0 : similarityThreshold;
            if (similarity(lastMessage, message) >= threshold) {
                return new SpamCheckResult(false, "similar", 0);
            }
        }

        return new SpamCheckResult(true, null, 0);
    }

    /**
     * Similarity of two messages from 0.0 (different) to 1.0 (equal), ignoring case and surrounding spaces
     */
    private static double similarity(String first, String second) {
        String a = first.trim().toLowerCase();
        String b = second.trim().toLowerCase();
        int maxLength = Math.max(a.length(), b.length());
        if (maxLength == 0) {
            return 1.0;
        }
        return 1.0 - (double) levenshteinDistance(a, b) / maxLength;
    }

    private static int levenshteinDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    /**
     * Result of {@link #checkSpamProtection}
     */
    public static class SpamCheckResult {
        private final boolean allowed;
        private final String reason;
        private final int remainingSeconds;

        public SpamCheckResult(boolean allowed, String reason, int remainingSeconds) {
            this.allowed = allowed;
            this.reason = reason;
            this.remainingSeconds = remainingSeconds;
        }

        public boolean isAllowed() {
            return allowed;
        }

        /**
         * @return "cooldown", "similar", or null if allowed
         */
        public String getReason() {
            return reason;
        }

        public int getRemainingSeconds() {
            return remainingSeconds;
        }
    }
}
