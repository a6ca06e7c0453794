/*
 * Delivers private messages between players and the console and remembers, for each side, who they
 * last talked to, so that replies can find their partner. A null UUID stands for the console
 * throughout: createMsgUser turns it into a console MsgUser and any other UUID into a player one.
 * sendMessage resolves both sides to online players, records the pair in the shared msgUser map,
 * formats one line for each side from config, sends both lines and passes a copy to social spy.
 * hasLink and getLink read that same map, so they see only partners recorded by a send that got
 * past the online checks.
 */
package de.rennetia.essentialsplus.features.communication.msg;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.core.ConfigManager;
import de.rennetia.essentialsplus.core.languages.ColoredTextParser;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.player.nick.NickManager;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class MsgUserListener {

    //Each user mapped to their last conversation partner
    public static HashMap<MsgUser, MsgUser> msgUser = new HashMap<>();

    public static void sendMessage(UUID csSender, UUID csReceiver, String text) {
        MsgUser sender = createMsgUser(csSender);
        MsgUser receiver = createMsgUser(csReceiver);
        PlayerRef senderRef = null;
        PlayerRef receiverRef = null;

        // A player sender who is not online makes the call return without any output and without
        // changing links.
        if (sender.type == MsgUser.Type.PLAYER) {
            senderRef = Universe.get().getPlayer(csSender);
            if (senderRef == null) return;
        }

        if (receiver.type == MsgUser.Type.PLAYER) {
            receiverRef = Universe.get().getPlayer(csReceiver);
            // An offline player receiver is reported only to a player sender; a console sender
            // gets no notice.
            if (receiverRef == null) {
                if (senderRef != null) {
                    MessageUtils.sendTranslated(senderRef, "essentialsplus.error.player_data_not_found");
                }
                return;
            }
        }

        // Linked only after both sides are known to be reachable, so a send that stops early never
        // changes reply partners.
        link(sender, receiver);

        String senderName;
        String receiverName;

        if(sender.type == MsgUser.Type.PLAYER) {
            // A nickname from NickManager replaces the username where one exists; the console side
            // is shown by the enum name CONSOLE.
            senderName = NickManager.getInstance().getDisplayName(csSender, senderRef.getUsername());
        } else {
            senderName = MsgUser.Type.CONSOLE.toString();
        }
        if(receiver.type == MsgUser.Type.PLAYER) {
            receiverName = NickManager.getInstance().getDisplayName(csReceiver, receiverRef.getUsername());
        } else {
            receiverName = MsgUser.Type.CONSOLE.toString();
        }

        ConfigManager.MsgConfig msgConfig = EssentialsPlus.getConfigManager().getMsg();

        // The message text is substituted last, so placeholders that a user types inside the
        // message stay as literal text.
        String senderMsg = msgConfig.getSenderFormat()
            .replace("{sender}", senderName)
            .replace("{receiver}", receiverName)
            .replace("{message}", text);

        String receiverMsg = msgConfig.getReceiverFormat()
            .replace("{sender}", senderName)
            .replace("{receiver}", receiverName)
            .replace("{message}", text);

        Message messageSender = ColoredTextParser.parseToMessage(senderMsg);
        Message messageReceiver = ColoredTextParser.parseToMessage(receiverMsg);

        // Each side gets its own format, the sender's line going to the sender and the receiver's
        // line to the receiver, either in chat or on the server console.
        if(sender.type == MsgUser.Type.PLAYER) {
            senderRef.sendMessage(messageSender);
        } else {
            ConsoleSender.INSTANCE.sendMessage(messageSender);
        }
        if(receiver.type == MsgUser.Type.PLAYER) {
            receiverRef.sendMessage(messageReceiver);
        } else {
            ConsoleSender.INSTANCE.sendMessage(messageReceiver);
        }

        EssentialsPlus.getSocialSpyManager().broadcastSocialSpy(csSender, senderName, csReceiver, receiverName, text, "MSG");
    }

    /**
     * Writes both directions so each party can reply to the other; for example, after A messages B
     * the two point at each other, and if C then messages B, B and C point at each other while A
     * still points at B.
     */
    static void link(MsgUser sender, MsgUser receiver) {
        msgUser.put(sender, receiver);
        msgUser.put(receiver, sender);
    }

    public static boolean hasLink(UUID csSender) {
        return msgUser.containsKey(createMsgUser(csSender));
    }

    public static MsgUser getLink(UUID csSender) {
        return msgUser.get(createMsgUser(csSender));
    }

    /**
     * Builds a new instance on each call; the value equality in MsgUser is what lets these match
     * keys already stored.
     */
    private static MsgUser createMsgUser(UUID uuid) {
        if(uuid == null) {
            return new MsgUser(MsgUser.Type.CONSOLE);
        } else {
            return new MsgUser(MsgUser.Type.PLAYER, uuid);
        }
    }

    private static MsgUser createMsgUser(PlayerRef p) {
        return new MsgUser(MsgUser.Type.PLAYER, p.getUuid());
    }

    /**
     * Identifies one end of a conversation; console instances have a null UUID, so all of them are
     * equal and share one map entry.
     */
    public static class MsgUser {

        Type type;
        UUID uuid;

        public MsgUser(Type type) {
            this.type = type;
        }

        public MsgUser(Type type, UUID uuid) {
            this.type = type;
            this.uuid = uuid;
        }

        public Type getType() {
            return type;
        }

        /**
         * Type and UUID make up equals and hashCode, so changing either through these setters on
         * an instance already stored in msgUser stops the map from finding that entry.
         */
        public void setType(Type type) {
            this.type = type;
        }

        public UUID getUuid() {
            return uuid;
        }

        public void setUuid(UUID uuid) {
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(!(o instanceof MsgUser msgUser)) return false;
            return type == msgUser.type && Objects.equals(uuid, msgUser.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, uuid);
        }

        public enum Type {
            CONSOLE,
            PLAYER,
        }
    }
}
