/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the music rooms run by stars and the official
 * accounts. A test or the launcher adds rooms (with a tab and a play list of songs from the song
 * store) and official accounts; the server lists them by tab, lets users follow a room (the
 * followers are the room's chat members, see Accounts.roomMembers) and answers with the play list.
 */
package com.jalrolix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StarRooms {
    static final class Entry {
        String id;
        String name;
        String description;
        int tabId;
        String tabName;
        boolean official;
        final List<Long> playList = new ArrayList<Long>();
        int order;
    }

    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private int next = 1;

    synchronized String addRoom(String tabName, String name, String description, List<Long> songIds) {
        Entry e = new Entry();
        e.id = "star" + next;
        e.order = next++;
        e.name = name;
        e.description = description == null ? "" : description;
        e.tabName = tabName;
        int tab = 0;
        for (Entry other : entries.values()) {
            if (!other.official && other.tabName.equals(tabName)) {
                tab = other.tabId;
            }
        }
        if (tab == 0) {
            for (Entry other : entries.values()) {
                tab = Math.max(tab, other.tabId);
            }
            tab++;
        }
        e.tabId = tab;
        if (songIds != null) {
            e.playList.addAll(songIds);
        }
        entries.put(e.id, e);
        return e.id;
    }

    synchronized String addOfficial(String name, String description) {
        Entry e = new Entry();
        e.id = "official" + next;
        e.order = next++;
        e.name = name;
        e.description = description == null ? "" : description;
        e.official = true;
        e.tabName = "";
        entries.put(e.id, e);
        return e.id;
    }

    synchronized Entry get(String id) {
        return entries.get(id);
    }

    private static Map<String, Object> json(Entry e, int followers) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("serviceId", e.id);
        m.put("alias", e.name);
        m.put("description", e.description);
        m.put("avatar", "");
        m.put("background", "");
        m.put("groupId", e.tabId);
        m.put("iOrder", e.order);
        m.put("follows", followers);
        return m;
    }

    synchronized Map<String, Object> tabs(Accounts accounts) {
        Map<Integer, Map<String, Object>> tabs = new LinkedHashMap<Integer, Map<String, Object>>();
        for (Entry e : entries.values()) {
            if (e.official) {
                continue;
            }
            Map<String, Object> tab = tabs.get(e.tabId);
            if (tab == null) {
                tab = Json.obj("tabId", e.tabId, "tabName", e.tabName, "listItem", new ArrayList<Object>());
                tabs.put(e.tabId, tab);
            }
            @SuppressWarnings("unchecked")
            List<Object> items = (List<Object>) tab.get("listItem");
            items.add(json(e, accounts.roomMembersOf(e.id).size()));
        }
        return Json.obj("code", 200, "listTab", new ArrayList<Object>(tabs.values()));
    }

    synchronized Map<String, Object> officialsAndRooms(Accounts accounts) {
        List<Object> officials = new ArrayList<Object>();
        List<Object> rooms = new ArrayList<Object>();
        for (Entry e : entries.values()) {
            (e.official ? officials : rooms).add(json(e, accounts.roomMembersOf(e.id).size()));
        }
        return Json.obj("code", 200, "listOffical", officials, "listRoomv2", rooms);
    }
}
