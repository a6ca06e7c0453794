// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager): the pages
// a player sees. Plays the client's part too: loads the page's UI documents from the classpath under Common/UI/Custom/,
// refuses a page that needs a missing document or element id, prints what the page shows, and delivers clicks.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Output;

public class PageManager {
    private static final String DOCUMENT_ROOT = "Common/UI/Custom/";
    // "#Id" or "#List[3]" in a selector; every "#Id" in a document declares that id.
    private static final Pattern ID = Pattern.compile("#([A-Za-z_][A-Za-z0-9_]*)(?:\\[(\\d+)])?");

    private final PlayerRef playerRef;
    private CustomUIPage openPage;
    private View view;
    private List<Window> windows = List.of();

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    // Builds the page on the world thread and shows it, unless the client would refuse it.
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        onWorldThread(store, () -> {
            UICommandBuilder commands = new UICommandBuilder();
            UIEventBuilder events = new UIEventBuilder();
            page.build(ref, commands, events, store);
            synchronized (this) {
                View built = apply(new View(), commands, events, page, "page refused: ");
                if (built == null) {
                    return;
                }
                openPage = page;
                view = built;
                windows = List.of();
                page.pageManager = this;
                print(built.document, commands);
            }
        });
    }

    // Opens a built-in page with windows; the windows are kept (getWindows) so their containers can be used.
    public boolean setPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, Page page, boolean canCloseThroughInteraction,
            Window... windows) {
        synchronized (this) {
            openPage = null;
            view = null;
            this.windows = List.of(windows);
        }
        Output.print(playerRef.getUsername(), "page " + page + " with " + windows.length + " window(s)");
        return true;
    }

    // Stand-in internal: the custom page shown now, or null.
    public synchronized CustomUIPage getOpenPage() {
        return openPage;
    }

    // Stand-in internal: the windows of the last built-in page opened.
    public synchronized List<Window> getWindows() {
        return windows;
    }

    // Stand-in internal: the client sends a UI event with this data. It must match an event binding of an enabled,
    // visible element of the open page (keys equal; values equal except for "@" keys, which carry element values).
    // The data is decoded through the page's codec and handed to handleDataEvent on the world thread.
    public void click(Map<String, String> data) {
        String name = playerRef.getUsername();
        CustomUIPage page;
        synchronized (this) {
            page = openPage;
            if (!(page instanceof InteractiveCustomUIPage<?>)) {
                Output.print(name, "click refused: no page open");
                return;
            }
            if (!view.accepts(data)) {
                Output.print(name, "click refused: nothing on the page sends " + data);
                return;
            }
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            Output.print(name, "click refused: not in a world");
            return;
        }
        Store<EntityStore> store = ref.getStore();
        Runnable event;
        try {
            event = ((InteractiveCustomUIPage<?>) page).prepareEvent(ref, store, data);
        } catch (RuntimeException e) {
            Output.print(name, "click refused: bad value in " + data + " (" + e.getMessage() + ")");
            return;
        }
        onWorldThread(store, event);
    }

    synchronized void update(CustomUIPage page, UICommandBuilder commands, UIEventBuilder events) {
        if (openPage != page) {
            return;
        }
        View updated = apply(view.copy(), commands, events, page, "page update refused: ");
        if (updated != null) {
            view = updated;
            print(updated.document + " updated", commands);
        }
    }

    void close(CustomUIPage page) {
        synchronized (this) {
            if (openPage != page) {
                return;
            }
            openPage = null;
            view = null;
        }
        Output.print(playerRef.getUsername(), "page closed");
    }

    private void onWorldThread(Store<EntityStore> store, Runnable task) {
        World world = store.getExternalData().getWorld();
        if (world.isInThread()) {
            task.run();
        } else {
            world.execute(task);
        }
    }

    private void print(String document, UICommandBuilder commands) {
        String name = playerRef.getUsername();
        Output.print(name, "page " + document);
        for (UICommandBuilder.Command command : commands.getCommands()) {
            if (command.kind() == UICommandBuilder.Kind.SET && command.selector().endsWith(".Text")) {
                String selector = command.selector().substring(0, command.selector().length() - ".Text".length());
                Object value = command.value();
                String text = value instanceof Message message ? message.getPlainText() : String.valueOf(value);
                Output.print(name, "  " + selector + " = " + text);
            }
        }
    }

    // Applies the commands and bindings to the view as the client would; null (after printing why) when refused.
    private View apply(View view, UICommandBuilder commands, UIEventBuilder events, CustomUIPage page, String refused) {
        String name = playerRef.getUsername();
        Set<String> missing = new LinkedHashSet<>();
        for (UICommandBuilder.Command command : commands.getCommands()) {
            String selector = command.selector();
            if (selector != null) {
                view.check(selector, missing);
            }
            switch (command.kind()) {
                case APPEND -> {
                    String path = (String) command.value();
                    Set<String> ids = load(page, path);
                    if (ids == null) {
                        Output.print(name, refused + "missing document " + path);
                        return null;
                    }
                    if (selector == null) {
                        view.ids.addAll(ids);
                        if (view.document == null) {
                            view.document = path;
                        }
                    } else {
                        view.addChild(selector, ids);
                    }
                }
                case APPEND_INLINE -> view.addChild(selector, ids((String) command.value()));
                case CLEAR -> view.clear(selector);
                case SET -> view.set(selector, command.value());
            }
        }
        for (UIEventBuilder.Binding binding : events.getBindings()) {
            view.check(binding.selector(), missing);
            view.bindings.put(binding.selector(), binding.data().getData());
        }
        if (view.document == null) {
            Output.print(name, refused + "no document");
            return null;
        }
        if (!missing.isEmpty()) {
            Output.print(name, refused + "missing ids " + String.join(", ", missing));
            return null;
        }
        return view;
    }

    // The ids a document declares, or null when the document is missing.
    private static Set<String> load(CustomUIPage page, String path) {
        try (InputStream in = page.getClass().getClassLoader().getResourceAsStream(DOCUMENT_ROOT + path)) {
            return in == null ? null : ids(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static Set<String> ids(String text) {
        Set<String> ids = new HashSet<>();
        Matcher matcher = ID.matcher(text);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    // What the client holds of the open page: loaded ids, list children, event bindings, disabled and hidden elements.
    private static final class View {
        String document;
        final Set<String> ids = new HashSet<>();
        final Map<String, List<Set<String>>> children = new HashMap<>();
        final Map<String, Map<String, String>> bindings = new LinkedHashMap<>();
        final Set<String> disabled = new HashSet<>();
        final Set<String> hidden = new HashSet<>();

        View copy() {
            View copy = new View();
            copy.document = document;
            copy.ids.addAll(ids);
            children.forEach((list, entries) -> copy.children.put(list, new ArrayList<>(entries)));
            copy.bindings.putAll(bindings);
            copy.disabled.addAll(disabled);
            copy.hidden.addAll(hidden);
            return copy;
        }

        // Adds to missing the first id of the selector that is not there; after "#List[i]" ids are looked up in child i.
        void check(String selector, Set<String> missing) {
            Set<String> scope = ids;
            Matcher matcher = ID.matcher(selector);
            while (matcher.find()) {
                String id = matcher.group(1);
                if (!scope.contains(id)) {
                    missing.add("#" + id);
                    return;
                }
                if (matcher.group(2) != null) {
                    int index = Integer.parseInt(matcher.group(2));
                    List<Set<String>> entries = children.getOrDefault(id, List.of());
                    if (index >= entries.size()) {
                        missing.add("#" + id + "[" + index + "]");
                        return;
                    }
                    scope = entries.get(index);
                }
            }
        }

        void addChild(String listSelector, Set<String> childIds) {
            ids.addAll(childIds);
            children.computeIfAbsent(lastId(listSelector), list -> new ArrayList<>()).add(childIds);
        }

        void clear(String listSelector) {
            children.put(lastId(listSelector), new ArrayList<>());
            String prefix = listSelector + "[";
            bindings.keySet().removeIf(selector -> selector.startsWith(prefix));
            disabled.removeIf(selector -> selector.startsWith(prefix));
            hidden.removeIf(selector -> selector.startsWith(prefix));
        }

        void set(String selector, Object value) {
            int end = elementEnd(selector);
            String element = selector.substring(0, end);
            String property = selector.substring(end);
            if (property.equals(".Disabled")) {
                toggle(disabled, element, Boolean.TRUE.equals(value));
            } else if (property.equals(".Visible")) {
                toggle(hidden, element, Boolean.FALSE.equals(value));
            }
        }

        boolean accepts(Map<String, String> data) {
            for (Map.Entry<String, Map<String, String>> binding : bindings.entrySet()) {
                Map<String, String> sent = binding.getValue();
                if (disabled.contains(binding.getKey()) || hidden.contains(binding.getKey()) || !sent.keySet().equals(data.keySet())) {
                    continue;
                }
                boolean same = true;
                for (Map.Entry<String, String> entry : sent.entrySet()) {
                    if (!entry.getKey().startsWith("@") && !entry.getValue().equals(data.get(entry.getKey()))) {
                        same = false;
                    }
                }
                if (same) {
                    return true;
                }
            }
            return false;
        }

        private static void toggle(Set<String> set, String element, boolean on) {
            if (on) {
                set.add(element);
            } else {
                set.remove(element);
            }
        }

        private static int elementEnd(String selector) {
            int end = 0;
            Matcher matcher = ID.matcher(selector);
            while (matcher.find()) {
                end = matcher.end();
            }
            return end;
        }

        private static String lastId(String selector) {
            String last = selector;
            Matcher matcher = ID.matcher(selector);
            while (matcher.find()) {
                last = matcher.group(1);
            }
            return last;
        }
    }
}
