package com.alravik.android.content.nav.entities;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of the app's navigation: a FOLDER that holds child modules, or a plain module.
 */
public class NavModule implements Serializable {

    public enum NavType {
        FOLDER, MODULE
    }

    private final String name;
    private final String displayName;
    private final NavType navigationType;
    private final boolean free;
    private final List<NavModule> children;

    public NavModule(String name, String displayName, NavType navigationType, boolean free,
                     List<NavModule> children) {
        this.name = name;
        this.displayName = displayName;
        this.navigationType = navigationType;
        this.free = free;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public NavType getNavigationType() {
        return navigationType;
    }

    public boolean isFree() {
        return free;
    }

    public List<NavModule> getChildren() {
        return children;
    }

    /**
     * The child with that name, or null.
     */
    public NavModule getModuleByName(String name) {
        for (NavModule child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The name, which is what a saved state keeps to find the module again.
     */
    @Override
    public String toString() {
        return name;
    }
}
