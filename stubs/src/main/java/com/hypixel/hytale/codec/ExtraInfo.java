// Stand-in for the Hytale server API (com.hypixel.hytale.codec.ExtraInfo): context handed to Codec.encode; carries nothing here.
package com.hypixel.hytale.codec;

public class ExtraInfo {
    public static final ThreadLocal<ExtraInfo> THREAD_LOCAL = ThreadLocal.withInitial(ExtraInfo::new);
}
