/*
 * Runs with the update check and sets the version that UpdateServer reports before each restart.
 * An operator joining must see an update notice when a newer version is served. A required update
 * must show the critical form of the notice. A non-operator must get no notice, and an operator
 * must get none when the served version equals the current 1.18.0.
 */
package de.rennetia.essentialsplus.integrations;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.rennetia.essentialsplus.EssentialsPlus;
import de.rennetia.essentialsplus.ServerTest;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.UpdateServer;

@ServerTest.StartWith("update")
class UpdateCheckTest extends ServerTest {

    @Test
    void operatorSeesTheNoticeOnlyWhenANewerVersionIsServed() throws Exception {
        serve("1.19.0", false);
        // Opa is made an operator before joining, while Norm is never made one.
        List<String> out = run("op Opa", "join Opa", "join Norm");
        assertTrue(any(out, "[Opa] [EssentialsPlus] An update is available! Current: 1.18.0 | Latest: 1.19.0"), out.toString());
        assertTrue(any(out, "[Opa] Download: https://downloads.example/Plugins/EssentialsPlus"), out.toString());
        assertFalse(any(out, "[Norm] [EssentialsPlus] An update"), out.toString());

        serve("1.20.0", true);
        out = run("op Opb", "join Opb");
        assertTrue(any(out, "[Opb] [EssentialsPlus] CRITICAL UPDATE REQUIRED! Current: 1.18.0 | Latest: 1.20.0"), out.toString());

        // Serving the current version 1.18.0 must produce only the join line.
        serve("1.18.0", false);
        out = run("op Opc", "join Opc");
        assertTrue(any(out, "[Opc] [+] Opc joined"), out.toString());
        // Both spellings are checked because the normal notice reads "update" and the critical one
        // reads "UPDATE".
        assertFalse(any(out, "update"), out.toString());
        assertFalse(any(out, "UPDATE"), out.toString());
    }

    /** The update server answers with this version from now on; the plug-in checks it on its next start. */
    private static void serve(String version, boolean required) throws Exception {
        UpdateServer.setLatest(version, required);
        restart();
        // Polls every 50 ms for up to 5000 ms until the checker reports the served version. On
        // timeout it returns quietly, and the caller's assertions then fail.
        long end = System.currentTimeMillis() + 5000;
        while (!version.equals(EssentialsPlus.getUpdateChecker().getLatestVersion()) && System.currentTimeMillis() < end) {
            sleep(50);
        }
    }
}
