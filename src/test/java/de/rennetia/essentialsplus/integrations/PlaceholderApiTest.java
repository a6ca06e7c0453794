/*
 * Runs with PlaceholderAPI and checks the EssentialsPlus expansion. For a player it must answer
 * balance, home count, the first home, nickname, unread mail and AFK state; for the server it must
 * give AFK and warp totals. It must leave an unknown placeholder unchanged. The second test checks
 * that a language message override and a chat group format both have their placeholders resolved.
 */
package de.rennetia.essentialsplus.integrations;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.rennetia.essentialsplus.ServerTest;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

@ServerTest.StartWith("papi")
class PlaceholderApiTest extends ServerTest {

    @Test
    void expansionAnswersEssentialsPlusPlaceholders() {
        joinWithBalance("Pia", 42);
        run("op Pia", "join Quinn", "perm Quinn essentialsplus.mail.send",
            "Pia: /sethome base", "Pia: /nick Pip", "Quinn: /mail send Pia hello");
        // At this point Pia has balance 42, the single home base, the nickname Pip and one unread
        // mail from Quinn.
        List<String> out = run("papi Pia bal=%essentialsplus_player_balance% homes=%essentialsplus_player_homes_count% "
            + "home1=%essentialsplus_player_homes_1% nick=%essentialsplus_player_nickname% "
            + "mail=%essentialsplus_player_mail_unread_count% "
            + "afk=%essentialsplus_player_is_afk% other=%essentialsplus_no_such%");
        // The nickname comes back as ~Pip, and the unknown placeholder stays as literal text.
        assertTrue(any(out, "[console] bal=42.0 homes=1 home1=base nick=~Pip mail=1 afk=false "
            + "other=%essentialsplus_no_such%"), out.toString());
        run("Pia: /afk", "Pia: /setwarp hub");
        // Asked for Quinn, the server totals count Pia's AFK state and her warp hub, while Quinn's
        // own home count is 0.
        out = run("papi Quinn afk=%essentialsplus_server_afk_total% warps=%essentialsplus_server_warps_total% "
            + "own=%essentialsplus_player_homes_count%");
        assertTrue(any(out, "[console] afk=1 warps=1 own=0"), out.toString());
    }

    @Test
    void messagesAndChatFormatsResolveThroughIt() throws Exception {
        Files.writeString(dataFile("languages/override.lang"),
            "essentialsplus.sethome.success = Home {home} set, %essentialsplus_player_homes_count% in all.\n");
        editConfig(c -> c.getAsJsonObject("chat").getAsJsonObject("groups")
            .addProperty("Default", "{player} (%essentialsplus_player_homes_count% homes): {message}"));
        run("/ess reload", "join Rita", "perm Rita essentialsplus.sethome", "Rita: /sethome one");
        List<String> out = run("Rita: /sethome two", "Rita: hello");
        // The count reads 2, so the message is resolved after home two is stored.
        assertTrue(any(out, "[Rita] [EssentialsPlus] Home two set, 2 in all."), out.toString());
        assertTrue(any(out, "[Rita] Rita (2 homes): hello"), out.toString());
    }
}
