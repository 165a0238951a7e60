package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the base of a Bukkit plug-in; whoever runs the stand-in server enables it.
 */
public abstract class JavaPlugin implements Plugin {

    public void onEnable() {
    }

}
