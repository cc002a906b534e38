/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the server's settings table (what getConfig answers;
 * the app's features switched on), the lists of other apps ("more apps") and of campaigns, two
 * of each, each campaign's page, and each user's stranger history (the strangers the app adds
 * with history/add and lists with history/list).
 */
package com.jalrolix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> apps = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> campaigns = new ArrayList<Map<String, Object>>();
    private final Map<String, Map<String, Map<String, Object>>> strangers = new LinkedHashMap<String, Map<String, Map<String, Object>>>();

    Catalog() {
        for (String feature : new String[]{"onmedia.enable", "onmedia.share.enable", "campaign.enable", "social.enable", "crbt.enable"}) {
            settings.put(feature, "1");
        }
        settings.put("music.groups", "[{\"alias\":\"Dili\",\"groupId\":1,\"iOrder\":1},{\"alias\":\"Baucau\",\"groupId\":2,\"iOrder\":2}]");
        addApp("Radio Hamutuk", "Radio stations of Timor-Leste", "tl.example.radio");
        addApp("Liafuan", "A Tetum dictionary", "tl.example.liafuan");
        addCampaign("Top up and win", "A prize a week for each top-up", "tl.example.topup");
        addCampaign("Lia Musika", "Songs of the month", "tl.example.musika");
    }

    synchronized Map<String, Object> config() {
        return Json.obj("code", 200, "data", new LinkedHashMap<String, Object>(settings), "timestamp", System.currentTimeMillis());
    }

    synchronized void addApp(String name, String description, String packageName) {
        apps.add(Json.obj("name", name, "sapo", description, "icon", "", "link", "", "package", packageName, "bundle_id", packageName));
    }

    synchronized void addCampaign(String name, String description, String packageName) {
        campaigns.add(Json.obj("id", campaigns.size() + 1, "name", name, "icon", "", "detail", description,
                "description", description, "url", "", "packageId", packageName));
    }

    /** getAppInfo: {"code":200,"data":[{name, sapo, icon, link, package, bundle_id}]}. */
    synchronized Map<String, Object> apps() {
        return Json.obj("code", 200, "data", new ArrayList<Object>(apps));
    }

    /** appdriver/getListApp: {"code":200,"lstGame":[...]}, each campaign's location leading to its page for the number. */
    synchronized Map<String, Object> campaigns(String base) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> c : campaigns) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>(c);
            copy.put("location", base + "/campaign?id=" + c.get("id") + "&msisdn=");
            out.add(copy);
        }
        return Json.obj("code", 200, "desc", "ok", "lstGame", out);
    }

    /** The campaign's page (the location its list entry gives), or null for no such campaign. */
    synchronized String campaignPage(String id) {
        for (Map<String, Object> c : campaigns) {
            if (String.valueOf(c.get("id")).equals(id)) {
                String name = XmlStanzas.escape(String.valueOf(c.get("name")));
                return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + name + "</title></head><body><h1>" + name
                        + "</h1><p>" + XmlStanzas.escape(String.valueOf(c.get("detail"))) + "</p></body></html>";
            }
        }
        return null;
    }

    synchronized void addStranger(String owner, String to, String source, String name, String avatar) {
        Map<String, Map<String, Object>> mine = strangers.get(owner);
        if (mine == null) {
            mine = new LinkedHashMap<String, Map<String, Object>>();
            strangers.put(owner, mine);
        }
        mine.put(to, Json.obj("from", owner, "to", to, "source", source == null ? "" : source,
                "name", name == null ? "" : name, "avatar", avatar == null ? "" : avatar));
    }

    /** history/list/v2: {"code":200,"list":[{from, to, source, name, avatar}]}. */
    synchronized Map<String, Object> strangersOf(String owner) {
        Map<String, Map<String, Object>> mine = strangers.get(owner);
        return Json.obj("code", 200, "list", mine == null ? new ArrayList<Object>() : new ArrayList<Object>(mine.values()));
    }
}
