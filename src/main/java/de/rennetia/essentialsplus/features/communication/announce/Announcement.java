/*
 * Holds one announcement's settings as plain mutable state, filled either through the setters or
 * by a loader writing the fields directly, with every part optional. Four nested classes group the
 * title, side notification, sound and particle settings; a null reference for one of them means
 * that part is absent. Field initializers supply defaults for the enabled flag, timing, style,
 * category, volume, pitch and scale, and several getters reapply a default when the field was set
 * to null. ParticleConfig also turns its hex colour text into separate red, green and blue values.
 */
package de.rennetia.essentialsplus.features.communication.announce;

import java.util.ArrayList;
import java.util.List;

/**
 * A single announcement from announcements.json.
 *
 * <p>Each part (chat lines, title, notification, sound, particle, commands) is optional.
 */
public class Announcement {

    private String name;
    /**
     * Starts true, so an announcement stays active unless something sets it to false.
     */
    private boolean enabled = true;
    private String permission;
    private List<String> chatMessage;
    private TitleConfig titleMessage;
    private NotifyConfig notifyMessage;
    private SoundConfig sound;
    private ParticleConfig particle;
    /**
     * Both command lists start empty rather than null, but a setter or loader can still replace
     * them with null; the getters below handle that case.
     */
    private List<String> runCommandAsServer = new ArrayList<>();
    private List<String> runCommandAsPlayer = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the permission a player needs to receive this announcement, null for everyone
     */
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * @return the chat lines, or null if no chat message is sent
     */
    public List<String> getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(List<String> chatMessage) {
        this.chatMessage = chatMessage;
    }

    public TitleConfig getTitleMessage() {
        return titleMessage;
    }

    public void setTitleMessage(TitleConfig titleMessage) {
        this.titleMessage = titleMessage;
    }

    public NotifyConfig getNotifyMessage() {
        return notifyMessage;
    }

    public void setNotifyMessage(NotifyConfig notifyMessage) {
        this.notifyMessage = notifyMessage;
    }

    public SoundConfig getSound() {
        return sound;
    }

    public void setSound(SoundConfig sound) {
        this.sound = sound;
    }

    public ParticleConfig getParticle() {
        return particle;
    }

    /**
     * @return commands run by the console ({player} is replaced per player), never null
     */
    public List<String> getRunCommandAsServer() {
        // Replaces a null list with a new empty one and stores it, so callers can iterate without
        // a null check and any entries they add to the returned list stay on this announcement.
        if (runCommandAsServer == null) {
            runCommandAsServer = new ArrayList<>();
        }
        return runCommandAsServer;
    }

    public void setRunCommandAsServer(List<String> runCommandAsServer) {
        this.runCommandAsServer = runCommandAsServer;
    }

    /**
     * @return commands every receiving player runs, never null
     */
    public List<String> getRunCommandAsPlayer() {
        // Same null replacement as for the server commands, so this getter also never hands out
        // null.
        if (runCommandAsPlayer == null) {
            runCommandAsPlayer = new ArrayList<>();
        }
        return runCommandAsPlayer;
    }

    /**
     * Event title shown in the middle of the screen
     */
    public static class TitleConfig {
        private String primary;
        private String secondary;
        /**
         * A title is not major unless configured so.
         */
        private boolean major = false;
        private String icon;
        /**
         * Timings are kept as text with a seconds suffix; by default the title shows for 4s and
         * fades in and out over 1.5s each.
         */
        private String duration = "4s";
        private String fadeIn = "1.5s";
        private String fadeOut = "1.5s";

        public String getPrimary() {
            return primary;
        }

        public void setPrimary(String primary) {
            this.primary = primary;
        }

        public String getSecondary() {
            return secondary;
        }

        public void setSecondary(String secondary) {
            this.secondary = secondary;
        }

        public boolean isMajor() {
            return major;
        }

        public void setMajor(boolean major) {
            this.major = major;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        /**
         * @return how long the title is shown (e.g. 5s, 1.5s)
         */
        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getFadeIn() {
            return fadeIn;
        }

        public String getFadeOut() {
            return fadeOut;
        }
    }

    /**
     * Notification shown at the side of the screen
     */
    public static class NotifyConfig {
        private String title;
        private String message;
        private String icon;
        private String style = "Default";

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * @return the notification style name (e.g. Default, Important)
         */
        public String getStyle() {
            // A null passed to setStyle reads back as Default, matching the field's initial value.
            return style != null ? style : "Default";
        }

        public void setStyle(String style) {
            this.style = style;
        }
    }

    /**
     * Sound played to every receiving player
     */
    public static class SoundConfig {
        /**
         * Has no initializer, so it reads 0 until something sets it.
         */
        private int soundEventIndex;
        private String category = "Music";
        private float volume = 1.0f;
        private float pitch = 1.0f;

        public int getSoundEventIndex() {
            return soundEventIndex;
        }

        public void setSoundEventIndex(int soundEventIndex) {
            this.soundEventIndex = soundEventIndex;
        }

        /**
         * @return the sound category name (e.g. Music)
         */
        public String getCategory() {
            // Falls back to Music when the field was set to null, the same as its initial value.
            return category != null ? category : "Music";
        }

        public float getVolume() {
            return volume;
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }

        public float getPitch() {
            return pitch;
        }

        public void setPitch(float pitch) {
            this.pitch = pitch;
        }
    }

    /**
     * Particle system spawned at every receiving player
     */
    public static class ParticleConfig {
        private String particleSystemId;
        private String color;
        private float scale = 1.0f;

        public String getParticleSystemId() {
            return particleSystemId;
        }

        /**
         * @return the particle colour as hex (e.g. #ffaa00), or null for the default colour
         */
        public String getColor() {
            return color;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Takes bits 16 to 23 of the parsed colour; for #ffaa00 the value 0xFFAA00 gives red 255,
         * and the next two getters give green 170 (0xAA) and blue 0.
         */
        public int getColorRed() {
            return (parseColor() >> 16) & 0xFF;
        }

        public int getColorGreen() {
            return (parseColor() >> 8) & 0xFF;
        }

        public int getColorBlue() {
            return parseColor() & 0xFF;
        }

        /**
         * Parses the colour on every call, trimming spaces and one leading # before reading the
         * rest as base 16. A null colour and text that is not valid hex both yield 0xFFFFFF, so
         * each channel getter then returns 255, which is white.
         */
        private int parseColor() {
            if (color == null) {
                return 0xFFFFFF;
            }
            String hex = color.trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            try {
                return Integer.parseInt(hex, 16);
            } catch (NumberFormatException e) {
                return 0xFFFFFF;
            }
        }
    }
}
