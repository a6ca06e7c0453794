/*
 * Tests the warp commands end to end, driving scripted server lines through run and matching the
 * returned output with any. The first test creates warps, refuses a duplicate name, teleports to a
 * stored position, reports unknown and deleted warps, and then checks warps.json. The second gives
 * a non-operator permission for just one warp and expects the other warp to be refused and hidden
 * from /warps. The third drives the /warp page with click lines to reorder, filter by search,
 * delete with a confirm step and teleport.
 */
package de.rennetia.essentialsplus.features.teleportation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.rennetia.essentialsplus.ServerTest;

/** /setwarp, /warp <name> with its per-warp permission, /warp and /warps pages, /delwarp; warps.json. */
class WarpTest extends ServerTest {

    /**
     * Returns the index of the first line that ends with text, or -1 if none does; the page test
     * uses it to compare the order of two entries.
     */
    private static int line(List<String> lines, String text) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void setUseAndDeleteWarps() throws Exception {
        // Abe is an operator, so permission checks do not get in the way. plaza is stored at 50 64
        // 50 before he moves away, which makes the later teleport to it visible in the output.
        run("join Abe", "op Abe", "pos Abe 50 64 50", "Abe: /setwarp plaza", "pos Abe -40 64 70");
        // The second /setwarp mine must hit the duplicate message, and nope was never set.
        List<String> out = run("Abe: /setwarp mine", "Abe: /setwarp mine", "Abe: /warp plaza", "Abe: /warp nope");
        assertTrue(any(out, "[Abe] [EssentialsPlus] Warp mine set."), out.toString());
        assertTrue(any(out, "[Abe] [EssentialsPlus] A warp named mine already exists."), out.toString());
        assertTrue(any(out, "[Abe] teleported to default 50.00 64.00 50.00"), out.toString());
        assertTrue(any(out, "[Abe] [EssentialsPlus] Warp nope was not found."), out.toString());

        // After the delete, both /warp mine and the second /delwarp mine report the warp as not
        // found.
        out = run("Abe: /delwarp mine", "Abe: /warp mine", "Abe: /delwarp mine");
        assertTrue(any(out, "[Abe] [EssentialsPlus] Warp mine deleted."), out.toString());
        // Exactly two: one from /warp mine and one from the repeated /delwarp. The earlier "nope"
        // line has a different text, so it is not counted.
        assertEquals(2, out.stream().filter(l -> l.equals("[Abe] [EssentialsPlus] Warp mine was not found.")).count(), out.toString());
        // The file is expected to keep plaza and drop mine; the assertion below prints the file
        // text if that does not hold.
        String json = awaitFile("warps.json", text -> text.contains("\"plaza\"") && !text.contains("\"mine\"")); // saved asynchronously
        assertTrue(json.contains("\"plaza\"") && !json.contains("\"mine\""), json);
    }

    @Test
    void eachWarpNeedsItsOwnPermissionAndIsHiddenWithout() {
        // Bo, an operator, stores gate at 80 64 80 and vault at 90 64 -90.
        run("join Bo", "op Bo", "pos Bo 80 64 80", "Bo: /setwarp gate", "pos Bo 90 64 -90", "Bo: /setwarp vault");
        // Cy is not opped and holds the per-warp node for gate only, with nothing for vault and no
        // delete permission.
        run("join Cy", "perm Cy essentialsplus.warp.self", "perm Cy essentialsplus.warps", "perm Cy essentialsplus.warp.gate");
        List<String> out = run("Cy: /warp vault", "Cy: /warp gate", "Cy: /warps");
        assertTrue(any(out, "[Cy] [EssentialsPlus] You do not have permission to use this warp."), out.toString());
        assertTrue(any(out, "[Cy] teleported to default 80.00 64.00 80.00"), out.toString());
        // The /warps page lists gate's entry, while vault's is absent, so a warp without
        // permission is hidden rather than shown locked.
        assertTrue(any(out, "#WarpName = gate"), out.toString());
        assertFalse(any(out, "#WarpName = vault"), out.toString());
        // Cy holds no delete node, so a delete click sent to the page is expected to be refused.
        out = run("click Cy DeleteWarpName=gate");
        assertTrue(any(out, "[Cy] click refused"), out.toString());
    }

    @Test
    void warpPageTeleportsReordersAndDeletes() {
        // Warps are created in the order north, south, temp; south and temp share the position 20
        // 64 20.
        run("join Di", "op Di", "pos Di 10 64 -10", "Di: /setwarp north", "pos Di 20 64 20", "Di: /setwarp south",
            "Di: /setwarp temp");
        List<String> out = run("Di: /warp", "click Di OrderUpWarpName=south");
        // Only the lines from the page update onward are compared, so the check sees the list as
        // redrawn after the reorder click and not the first render, where north comes first.
        List<String> updated = out.subList(out.indexOf("[Di] page Pages/EssentialsPlus_warp.ui updated"), out.size());
        // After one move up, south's entry must come before north's.
        assertTrue(line(updated, "= south") < line(updated, "= north"), updated.toString());

        // The search text "tem" keeps temp in the list and filters north out.
        out = run("click Di @SearchQuery=tem");
        assertTrue(any(out, "#WarpName = temp") && !any(out, "#WarpName = north"), out.toString());
        // The first delete click only turns the button into Confirm; the second identical click
        // performs the delete.
        out = run("click Di DeleteWarpName=temp", "click Di DeleteWarpName=temp", "click Di WarpName=north");
        assertTrue(any(out, "#DeleteLabel = Confirm"), out.toString());
        assertTrue(any(out, "[Di] [EssentialsPlus] Warp temp deleted."), out.toString());
        // An empty search query clears the filter, so north is listed again, and clicking it
        // teleports to its stored 10 64 -10.
        out = run("click Di @SearchQuery=", "click Di WarpName=north");
        assertTrue(any(out, "[Di] teleported to default 10.00 64.00 -10.00"), out.toString());
    }
}
