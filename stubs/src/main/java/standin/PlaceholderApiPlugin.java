// Stand-in for HelpChat's PlaceholderAPI plug-in (HelpChat:PlaceholderAPI): while enabled, expansions registered with
// at.helpch.placeholderapi.PlaceholderAPI answer; the `papi` console line resolves a text as another plug-in would.
package standin;

import at.helpch.placeholderapi.PlaceholderAPI;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Path;

public class PlaceholderApiPlugin extends PluginBase {

    public static final PluginIdentifier ID = new PluginIdentifier("HelpChat", "PlaceholderAPI");

    public PlaceholderApiPlugin(Path dataDirectory) {
        super(dataDirectory);
    }

    @Override
    protected void shutdown() {
        PlaceholderAPI.unregisterAll();
    }

    // `papi <player> <text>`: the text with that player's placeholders set.
    public String resolve(PlayerRef player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
