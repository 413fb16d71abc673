// Stand-in for the server's PluginDescriptionFile: name, version, main class, commands and permission
// defaults read from plugin.yml.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.PluginCommand;

public class PluginDescriptionFile {

    private final String name, version, main;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        // A missing name, version or main becomes the text "null" here, while the server rejects
        // the file.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of())).forEach((cmd, props) ->
                commands.put(cmd, new PluginCommand(props == null ? null : (String) props.get("usage"))));
        // A permission without a default is granted to operators, as the server does.
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of())).forEach((perm, props) ->
                permissionDefaults.put(perm, String.valueOf(props == null ? "op" : props.getOrDefault("default", "op"))));
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, PluginCommand> getCommands() { return commands; }
    public Map<String, String> getPermissionDefaults() { return permissionDefaults; }
}
