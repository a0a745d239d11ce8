package com.alravik.android.content.nav.entities;

import java.io.Serializable;
import java.util.List;

/**
 * The app's navigation: its top level sections.
 */
public class Navigation implements Serializable {
    private final NavModule root;

    public Navigation(List<NavModule> modules) {
        root = new NavModule("", "", NavModule.NavType.FOLDER, true, modules);
    }

    public List<NavModule> getAllModules() {
        return root.getChildren();
    }

    /**
     * The top level section with that name, or null.
     */
    public NavModule getModuleByName(String name) {
        return root.getModuleByName(name);
    }
}
