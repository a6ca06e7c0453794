/*
 * Implements the mail sendall subcommand. It takes all text after the subcommand as the message
 * and, unless the input is too short, tells the player that processing has started. It then gives
 * CommandInterceptionManager an action that calls MailManager.sendMailToAll on a background task
 * and reports the number of mails sent once that call returns.
 */
package de.rennetia.essentialsplus.features.communication.mail.commands.subcommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandUtil;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.common.interceptions.CommandInterceptionManager;
import de.rennetia.essentialsplus.core.languages.MessageUtils;
import de.rennetia.essentialsplus.features.communication.mail.MailManager;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class MailSendAllCommand extends AbstractPlayerCommand {

        public MailSendAllCommand() {
            super("sendall", "Send mail to all players");
            // A separate essentialsplus.mail.sendall node gates this subcommand, apart from the
            // plain mail permission.
            this.requirePermission("essentialsplus.mail.sendall");
            this.setAllowsExtraArguments(true);
        }

        /**
         * This drops only the first token, so [sendall, hello, world] gives "hello world".
         */
        static String argsToString(String[] args) {
            StringJoiner sj = new StringJoiner(" ");
            for(int i = 1; i < args.length; i++) {
                sj.add(args[i]);
            }
            return sj.toString();
        }

        @Override
        @NonNullDecl
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {

            MailManager mailManager = EssentialsPlus.getMailManager();

            // Two or fewer tokens, such as "mail sendall", means no message text was given.
            if (context.getInputString().split(" ").length <= 2) {
                MessageUtils.sendRaw(playerRef, "<red>Usage: /mail sendall <message></red>");
                return;
            }
            String rawArgs = CommandUtil.stripCommandName(context.getInputString()).trim();

            String[] args = rawArgs.split(" ");

            String message = argsToString(args);

            // Send processing message
            MessageUtils.sendTranslated(playerRef, "mail.sendall.processing");

            // Execute with interception
            CommandInterceptionManager.executeWithInterception(context, "mail " + getName(), () -> {
                // runAsync without an executor runs on the common ForkJoinPool, so the command
                // returns without waiting for every recipient to be mailed.
                CompletableFuture.runAsync(() -> {
                    int sentCount = mailManager.sendMailToAll(
                            playerRef.getUuid(),
                            playerRef.getUsername(),
                            message,
                            false
                    );

                    // The success message is sent from the background task only after
                    // sendMailToAll has returned its count.
                    MessageUtils.sendTranslated(playerRef, "mail.sendall.success",
                            Map.of("{count}", String.valueOf(sentCount)));
                });
            });
        }
}
