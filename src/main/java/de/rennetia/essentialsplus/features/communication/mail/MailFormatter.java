/*
 * Turns Mail objects and list paging data into translated chat text for a command sender. Each
 * method builds a placeholder map and passes it with a message key to MessageUtils.getTranslated.
 * The wording lives in the language files, while this class supplies values such as id, sender,
 * subject, and relative or absolute time. Subjects and other text are shortened here before
 * display.
 */
package de.rennetia.essentialsplus.features.communication.mail;

import com.hypixel.hytale.server.core.command.system.CommandSender;

import de.rennetia.essentialsplus.common.utils.TimeUtil;
import de.rennetia.essentialsplus.core.languages.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class MailFormatter {
    
    /**
     * Shared pattern for the absolute date shown in mail details: day first, with a 24-hour clock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    
    /**
     * Picks the read or unread entry key from the mail's read flag. It fills in the id, the
     * sender, the shortened subject, an attachment marker that is empty when there is no
     * attachment, and the mail's age formatted from now minus its timestamp.
     */
    public static String formatMailListEntry(CommandSender sender, Mail mail, boolean showReadStatus) {
        if (!showReadStatus) {
            Map<String, String> placeholders = java.util.Map.of(
                "{id}", String.valueOf(mail.getId()),
                "{attachment}", mail.hasAttachment() ? MessageUtils.getTranslated(sender, "mail.format.list.entry.attachment") : "",
                "{sender}", mail.getFromUsername(),
                "{subject}", truncateSubject(mail.getSubject()),
                "{time_ago}", TimeUtil.formatTime(System.currentTimeMillis() - mail.getTimestamp())
            );
            
            String key = mail.isRead() ? "mail.format.list.entry.read" : "mail.format.list.entry.unread";
            return MessageUtils.getTranslated(sender, key, placeholders);
        }
        
        Map<String, String> placeholders = java.util.Map.of(
            "{id}", String.valueOf(mail.getId()),
            "{attachment}", mail.hasAttachment() ? MessageUtils.getTranslated(sender, "mail.format.list.entry.attachment") : "",
            "{sender}", mail.getFromUsername(),
            "{subject}", truncateSubject(mail.getSubject()),
            "{time_ago}", TimeUtil.formatTime(System.currentTimeMillis() - mail.getTimestamp())
        );
        
        String key = mail.isRead() ? "mail.format.list.entry.read" : "mail.format.list.entry.unread";
        return MessageUtils.getTranslated(sender, key, placeholders);
    }
    
    /**
     * Subjects over 30 characters keep their first 27 and gain three dots, so a 40-character
     * subject becomes exactly 30 characters. Subjects of 30 or fewer pass unchanged.
     */
    private static String truncateSubject(String subject) {
        if (subject.length() > 30) {
            return subject.substring(0, 27) + "...";
        }
        return subject;
    }
    
    /**
     * Builds the header, sender, date and content as four translated lines joined by newlines,
     * with no newline after the content.
     */
    public static String formatMailDetails(CommandSender sender, Mail mail) {
        StringBuilder sb = new StringBuilder();
        
        Map<String, String> headerPlaceholders = java.util.Map.of("{id}", String.valueOf(mail.getId()));
        sb.append(MessageUtils.getTranslated(sender, "mail.format.details.header", headerPlaceholders)).append("\n");
        
        Map<String, String> fromPlaceholders = java.util.Map.of("{sender}", mail.getFromUsername());
        sb.append(MessageUtils.getTranslated(sender, "mail.format.details.from", fromPlaceholders)).append("\n");
        
        Map<String, String> datePlaceholders = java.util.Map.of("{date}", DATE_FORMAT.format(new Date(mail.getTimestamp())));
        sb.append(MessageUtils.getTranslated(sender, "mail.format.details.date", datePlaceholders)).append("\n");
        
        Map<String, String> contentPlaceholders = java.util.Map.of("{message}", mail.getMessage());
        sb.append(MessageUtils.getTranslated(sender, "mail.format.details.content", contentPlaceholders));
        
        return sb.toString();
    }
    
    public static String formatMailListHeader(CommandSender sender, String folderName, int page, int totalPages, int unreadCount) {
        String unreadInfo = "";
        // With no unread mail, the {unread_info} placeholder gets an empty string, so the header
        // shows no unread count.
        if (unreadCount > 0) {
            Map<String, String> unreadPlaceholders = java.util.Map.of("{count}", String.valueOf(unreadCount));
            unreadInfo = MessageUtils.getTranslated(sender, "mail.format.list.header.unread_info", unreadPlaceholders);
        }
        
        Map<String, String> headerPlaceholders = java.util.Map.of(
            "{folder}", folderName,
            "{unread_info}", unreadInfo,
            "{page}", String.valueOf(page),
            "{total_pages}", String.valueOf(totalPages)
        );
        
        return MessageUtils.getTranslated(sender, "mail.format.list.header", headerPlaceholders);
    }
    
    public static String formatMailListFooter(CommandSender sender, boolean hasNextPage, int nextPage) {
        if (hasNextPage) {
            Map<String, String> footerPlaceholders = java.util.Map.of("{next_page}", String.valueOf(nextPage));
            return MessageUtils.getTranslated(sender, "mail.format.list.footer.next_page", footerPlaceholders);
        }
        
        // Returns null rather than an empty string when there is no next page, so callers must
        // check before sending.
        return null;
    }
    
    public static String truncateText(String text, int maxLength) {
        if (text == null) {
            return "";
        }
        
        // Tags of the form <...> are stripped only to measure and cut the visible text.
        String cleanText = text.replaceAll("<[^>]+>", "");
        
        if (cleanText.length() <= maxLength) {
            // When the visible text fits, the original text is returned with its tags kept.
            return text;
        }
        
        // Cuts at the last space before maxLength - 3 and falls back to a hard cut if there is
        // none. For "hello big world" with maxLength 10, the search covers "hello b", finds the
        // space at index 5 and yields "hello...".
        int cutoff = cleanText.substring(0, Math.min(maxLength - 3, cleanText.length())).lastIndexOf(' ');
        if (cutoff == -1) {
            cutoff = maxLength - 3;
        }
        
        return cleanText.substring(0, cutoff) + "...";
    }
}
