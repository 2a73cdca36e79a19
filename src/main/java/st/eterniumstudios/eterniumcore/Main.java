/*
 * Plugin entry point: on enable it builds a YAMLUpdater for this plugin and calls updateYAMLs
 * once.
 */
package st.eterniumstudios.eterniumcore;

import org.bukkit.plugin.java.JavaPlugin;

import st.eterniumstudios.eterniumcore.utils.YAMLUpdater;

public class Main extends JavaPlugin {
    @Override
    public void onEnable() {
        new YAMLUpdater(this).updateYAMLs();
    }
}
