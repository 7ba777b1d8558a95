package model;

import java.util.ArrayList;
import java.util.HashMap;

import overlay.OverlayItemProvider;
import java.util.List;

/**
 * Base of the items kept in the app's databases (waypoints, routes, tracks, folders): an id, a
 * name, a marked flag, the folder it sits in and optional extra values.
 */
public class DBItem {

    /**
     * -1 while the item is not stored.
     */
    private long itemId;
    private String name;
    private boolean marked;
    private boolean folder;
    private long parentId = -1L;
    private HashMap<String, Object> extras;

    public DBItem(long id, String name, boolean marked) {
        this.itemId = id;
        this.name = name;
        this.marked = marked;
    }

    public final long getItemId() {
        return itemId;
    }

    public final void setItemId(long id) {
        itemId = id;
    }

    public long getId() {
        return itemId;
    }

    public void setId(long id) {
        itemId = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * True for a folder that holds other items.
     */
    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    /**
     * The id of the folder this item is in, -1 for the top level.
     */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    public boolean hasExtra(String key) {
        return extras != null && extras.containsKey(key);
    }

    public Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public void setExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
    }

    /**
     * The ids of the given items, in list order.
     */
    public static long[] toIdArray(List<? extends DBItem> items) {
        long[] ids = new long[items.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = items.get(i).getId();
        }
        return ids;
    }

    /**
     * The folders (group records) the provider holds, in its order, for a folder chooser.
     */
    public static ArrayList<Waypoint> loadFolders(OverlayItemProvider provider) {
        ArrayList<Waypoint> folders = new ArrayList<>();
        for (OverlayItem group : provider.getGroups()) {
            Waypoint folder = provider.getWaypoint(group.getId());
            if (folder != null) {
                folders.add(folder);
            }
        }
        return folders;
    }
}
