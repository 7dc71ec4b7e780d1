/*
 * Holds the touch controls as Items keyed by id, seeded from a caller's defaults and overlaid with
 * positions, scales and opacities stored as a JSON array in private SharedPreferences. load
 * updates only ids already in the map, and applies nothing unless every entry reads; save writes
 * every item back. Selection and press state live only in memory. A separate flag records whether
 * the layout editor has been seen.
 */
package com.valnevik.vocies61;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TouchLayout
{
    static final class Item
    {
        String id;
        String art;

        /**
         * x, y, scale and opacity are the only fields saved and loaded; selected, held and
         * pressStart are never persisted.
         */
        float x, y, scale, opacity;

        boolean selected;

        /// True between beginPress and endPress.
        boolean held;

        /// Uptime (SystemClock.uptimeMillis) when the hold began; 0 = idle.
        long pressStart;

        Item(String id, float x, float y, float scale, float opacity, String art)
        {
            this.id = id;
            this.x = x;
            this.y = y;
            this.scale = scale;
            this.opacity = opacity;
            this.art = art;
        }

        /**
         * Carries id, geometry, art and selected; held and pressStart start fresh, so a copy is
         * never pressed.
         */
        Item copy()
        {
            Item i = new Item(id, x, y, scale, opacity, art);

            i.selected = selected;

            return i;
        }

        void beginPress()
        {
            held = true;

            // uptimeMillis is monotonic, so hold durations are not affected by changes to the wall
            // clock.
            pressStart = SystemClock.uptimeMillis();
        }

        void endPress()
        {
            held = false;

            pressStart = 0;
        }
    }

    private static final String PREFS = "spex_touch_layout";

    private static final String KEY_ITEMS = "items";
    private static final String KEY_EDITOR_SEEN = "editor_seen";

    private final SharedPreferences prefs;

    /**
     * A HashMap, so save writes items in no fixed order; load does not depend on that order.
     */
    final Map<String, Item> items =
        new HashMap<String, Item>();

    /**
     * The Item objects from defaults are stored as they are; load replaces the saved ones with
     * edited copies.
     */
    TouchLayout(Context context, Map<String, Item> defaults)
    {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Defaults go in first, then load, so only ids present in the defaults can take saved
        // values.
        items.putAll(defaults);

        load();
    }

    boolean isEditorSeen()
    {
        return prefs.getBoolean(KEY_EDITOR_SEEN, false);
    }

    void setEditorSeen(boolean seen)
    {
        // apply() persists in the background; isEditorSeen reads false until this has been set.
        prefs.edit().putBoolean(KEY_EDITOR_SEEN, seen).apply();
    }

    Item get(String id)
    {
        return items.get(id);
    }

    void resetToDefaults(Map<String, Item> defaults)
    {
        // Replaces every item with the given defaults and saves at once, overwriting any stored
        // layout.
        items.clear();

        items.putAll(defaults);

        save();
    }

    void load()
    {
        String data = prefs.getString(KEY_ITEMS, null);

        // Nothing saved yet, so the current items stay as they are.
        if (data == null || data.length() == 0)
            return;

        try
        {
            JSONArray array = new JSONArray(data);
            // Read into copies, applied only once every entry has been read.
            Map<String, Item> loaded = new HashMap<String, Item>();

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);

                String id = o.getString("id");

                // Saved ids missing from the map are skipped; if an id repeats, its last entry
                // wins.
                Item item = items.get(id);

                if (item != null)
                {
                    item = item.copy();
                    // A missing or non-numeric field throws and aborts the whole load before
                    // putAll. For example, if the second of two entries lacks scale, neither entry
                    // is applied.
                    item.x = (float)o.getDouble("x");
                    item.y = (float)o.getDouble("y");
                    item.scale = (float)o.getDouble("scale");
                    item.opacity = (float)o.getDouble("opacity");
                    loaded.put(id, item);
                }
            }

            items.putAll(loaded);
        }
        catch (Exception e)
        {
            // Corrupt layout data must never break the game; every item keeps its default.
        }
    }

    void save()
    {
        JSONArray array = new JSONArray();

        // Each item has its own try: JSONObject.put rejects NaN or infinite values, so such an
        // item is dropped and the others are still written.
        for (Item item : items.values())
        {
            try
            {
                JSONObject o = new JSONObject();

                o.put("id", item.id);
                o.put("x", item.x);
                o.put("y", item.y);
                o.put("scale", item.scale);
                o.put("opacity", item.opacity);

                array.put(o);
            }
            catch (Exception ignored)
            {
            }
        }

        // The array replaces the whole stored layout; apply() writes it in the background.
        prefs.edit().putString(KEY_ITEMS, array.toString()).apply();
    }
}
