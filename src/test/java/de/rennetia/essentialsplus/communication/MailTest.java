package de.rennetia.essentialsplus.communication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.ServerTest;

/** /mail and its subs, its limits (cooldown, similarity, inbox size, ignore) and mail.json across a restart. */
class MailTest extends ServerTest {

    /**
     * A 1 second cooldown and a 3-mail inbox keep the limit tests short. The restart applies these
     * values.
     */
    @BeforeAll
    static void configure() throws Exception {
        editConfig(config -> {
            config.getAsJsonObject("mail").addProperty("spamProtectionCooldown", 1);
            config.getAsJsonObject("mail").addProperty("inboxLimit", 3);
            config.getAsJsonObject("ignore").getAsJsonObject("blockedInteractions").addProperty("tpa", false); // mail stays blocked
        });
        restart();
    }

    /**
     * ignorelimit skips the send cooldown, as Ann's back-to-back sends show, but not the
     * recipient's inbox limit, as Fin's refused send shows.
     */
    private static void mailer(String name, boolean ignoreLimit) {
        run("join " + name, "perm " + name + " essentialsplus.mail", "perm " + name + " essentialsplus.mail.send");
        if (ignoreLimit) {
            run("perm " + name + " essentialsplus.mail.send.ignorelimit");
        }
    }

    @Test
    void sendReadListWithFiltersAndReply() {
        mailer("Ann", true);
        mailer("Bea", true);
        List<String> out = run("Ann: /mail send Bea hello bea first mail", "Ann: /mail send Bea a second different note",
            "Bea: /mail", "Bea: /mail read 1", "Bea: /mail list --filter unread", "Bea: /mail list --filter read");
        assertTrue(out.stream().filter(l -> l.equals("[Ann] [EssentialsPlus] Mail sent to Bea.")).count() == 2, out.toString());
        // "2 unread" in the header is read before /mail read 1 marks mail #1.
        assertTrue(any(out, "[Bea] Inbox - page 1/1, 2 unread"), out.toString());
        assertTrue(any(out, "[Bea] #2 Ann: a second different note - "), out.toString());
        assertTrue(any(out, "[Bea] Mail #1\nFrom: Ann\nDate: "), out.toString());
        assertTrue(any(out, "\nhello bea first mail"), out.toString());
        assertTrue(any(out, "[Bea] Unread Mails - page 1/1, 1 unread"), out.toString());
        // The header's unread count covers the whole inbox, not just the filtered list.
        assertTrue(any(out, "[Bea] Read Mails - page 1/1, 1 unread"), out.toString());
        // #1 is listed twice, once by the plain /mail and once under the read filter after it was
        // opened.
        assertTrue(out.stream().filter(l -> l.startsWith("[Bea] #1 Ann: hello bea first mail")).count() == 2, out.toString());

        out = run("Ann: /mail list --filter sent", "Bea: /mail reply 1 got it thanks", "Ann: /mail", "Ann: /mail read 3");
        assertTrue(any(out, "[Ann] Sent Mails - page 1/1"), out.toString());
        assertTrue(any(out, "[Ann] #1 Ann: hello bea first mail"), out.toString());
        assertTrue(any(out, "[Ann] #2 Ann: a second different note"), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] Reply sent to Ann."), out.toString());
        // Ann's two sent mails keep #1 and #2, so Bea's reply shows as #3 in Ann's list.
        assertTrue(any(out, "[Ann] #3 Bea: Re: hello bea first mail"), out.toString());
        // A reply quotes the original text after "Re: " and then adds the replier's own line.
        assertTrue(any(out, "Re: hello bea first mail\nBea: got it thanks"), out.toString());

        out = run("Bea: /mail read 9", "Bea: /mail send Bea me", "Bea: /mail send Nobody hi there", "Bea: /mail send Ann",
            "Bea: /mail reply 9 no such mail");
        // Reading and replying to a number that does not exist both give the same "Mail not
        // found".
        assertTrue(out.stream().filter(l -> l.equals("[Bea] [EssentialsPlus] Mail not found.")).count() == 2, out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] You cannot send mail to yourself."), out.toString());
        assertTrue(any(out, "[Bea] [EssentialsPlus] Player Nobody was not found."), out.toString());
        // A send without a message prints the usage rather than sending an empty mail.
        assertTrue(any(out, "[Bea] [EssentialsPlus] Usage: /mail send <player> <message>"), out.toString());
    }

    @Test
    void deleteClearAndSendAll() {
        mailer("Cal", true);
        mailer("Dee", true);
        run("perm Cal essentialsplus.mail.sendall", "Cal: /mail send Dee one", "Cal: /mail send Dee two");
        // A deleted number stays gone and reports "not found", while a non-number gives a separate
        // error. The other mails are not renumbered.
        List<String> out = run("Dee: /mail delete 1", "Dee: /mail delete 1", "Dee: /mail delete xyz", "Dee: /mail");
        assertTrue(any(out, "[Dee] [EssentialsPlus] Mail #1 deleted."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] That mail was not found."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Invalid mail number."), out.toString());
        assertTrue(any(out, "[Dee] #2 Cal: two"), out.toString());
        assertFalse(any(out, "[Dee] #1"), out.toString());

        // Waits for the sendall confirmation before the inboxes are read.
        runUntil("[Cal] [EssentialsPlus] Mail sent to", "Cal: /mail sendall news for everyone");
        out = run("Dee: /mail", "Cal: /mail", "Dee: /mail delete all", "Dee: /mail clear", "Cal: /mail send Dee three", "Dee: /mail clear");
        assertTrue(any(out, "[Dee] #3 Cal: news for everyone"), out.toString());
        // sendall puts no copy in the sender's own inbox.
        assertTrue(any(out, "[Cal] [EssentialsPlus] You have no mail."), out.toString());
        // delete all removes #2 and #3, so the clear right after finds nothing.
        assertTrue(any(out, "[Dee] [EssentialsPlus] Deleted 2 mail(s)."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] You have no mail."), out.toString());
        assertTrue(any(out, "[Dee] [EssentialsPlus] Deleted 1 mail(s)."), out.toString());
    }

    @Test
    void cooldownSimilarityInboxLimitAndIgnore() {
        mailer("Eli", false);
        mailer("Fin", true);
        mailer("Gia", false);
        List<String> out = run("Eli: /mail send Gia first note for gia", "Eli: /mail send Gia too fast");
        assertTrue(any(out, "[Eli] [EssentialsPlus] Please wait 1 seconds before sending another mail."), out.toString());
        // Sleeps past the 1 second cooldown, so the next refusal can only come from the similarity
        // check.
        sleep(1100);
        // This text differs from the earlier mail by one character and is still refused as too
        // similar.
        out = run("Eli: /mail send Gia first note for gia!");
        assertTrue(any(out, "[Eli] [EssentialsPlus] You just sent a very similar message. Please do not spam."), out.toString());

        out = run("Eli: /mail send Gia something else entirely", "Fin: /mail send Gia third", "Fin: /mail send Gia fourth");
        assertTrue(any(out, "[Eli] [EssentialsPlus] Mail sent to Gia."), out.toString());
        // Gia now holds the first note, "something else entirely" and "third", which reaches the
        // limit of 3.
        assertTrue(any(out, "[Fin] [EssentialsPlus] The mailbox of Gia is full."), out.toString());

        // Gia cannot reply to Fin's #3 while ignoring him. delete all frees the inbox, so Fin's
        // next send fails only because of the ignore.
        out = run("perm Gia essentialsplus.ignore.self", "Gia: /ignore Fin", "Gia: /mail reply 3 no thanks", "Gia: /mail delete all",
            "Fin: /mail send Gia let me in", "Fin: /mail");
        assertTrue(any(out, "[Gia] [EssentialsPlus] You are ignoring Fin. Unignore them first."), out.toString());
        assertFalse(any(out, "no thanks"), out.toString());
        assertTrue(any(out, "[Fin] [EssentialsPlus] You cannot send mail to Gia: they are ignoring you."), out.toString());
    }

    @Test
    void mailIsKeptAcrossARestart() throws Exception {
        mailer("Hal", true);
        mailer("Ivo", true);
        // Mail #2 is read before the restart, so after it one unread mail remains.
        run("Hal: /mail send Ivo kept for later", "Hal: /mail send Ivo another kept one", "Ivo: /mail read 2");
        // The restart reloads mail.json and disconnects everyone, so both players join again.
        restart();
        List<String> out = run("join Ivo", "join Hal", "Ivo: /mail", "Hal: /mail list --filter sent");
        assertTrue(any(out, "[Ivo] Inbox - page 1/1, 1 unread"), out.toString());
        assertTrue(any(out, "[Ivo] #1 Hal: kept for later"), out.toString());
        assertTrue(any(out, "[Ivo] #2 Hal: another kept one"), out.toString());
        assertTrue(any(out, "[Hal] #2 Hal: another kept one"), out.toString());
    }
}
