/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the song service (song, top list, album) and the
 * song search (suggestions grouped by type, as the app's search request asks), over the
 * songs and albums a test or the launcher adds with their audio bytes, served at media_url, and
 * each song's page at its url.
 */
package com.jalrolix.standin;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Songs {
    static final class Song {
        long id;
        String name;
        String singer;
        byte[] audio;
        long listens;
    }

    static final class Album {
        long id;
        String name;
        String singer;
        final List<Long> songs = new ArrayList<Long>();
    }

    private final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
    private final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
    private long nextId = 1;

    synchronized long add(String name, String singer, byte[] audio) {
        Song s = new Song();
        s.id = nextId++;
        s.name = name;
        s.singer = singer;
        s.audio = audio;
        songs.put(s.id, s);
        return s.id;
    }

    synchronized long addAlbum(String name, String singer, List<Long> songIds) {
        Album a = new Album();
        a.id = nextId++;
        a.name = name;
        a.singer = singer;
        for (Long id : songIds) {
            if (songs.containsKey(id)) {
                a.songs.add(id);
            }
        }
        albums.put(a.id, a);
        return a.id;
    }

    synchronized byte[] audio(long id) {
        Song s = songs.get(id);
        return s == null ? null : s.audio;
    }

    /** The song's page (its url): its name, singer and a player of its audio; null for no such song. */
    synchronized String page(long id, String base) {
        Song s = songs.get(id);
        if (s == null) {
            return null;
        }
        String name = XmlStanzas.escape(s.name);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
                + "</h1><p>" + XmlStanzas.escape(s.singer) + "</p><audio controls src=\"" + base + "/media/song/" + s.id
                + ".mp3\"></audio></body></html>";
    }

    private static Map<String, Object> json(Song s, String base) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", s.id);
        m.put("name", s.name);
        m.put("singer", s.singer);
        m.put("item_type", 1);
        m.put("listen_no", s.listens);
        m.put("media_url", base + "/media/song/" + s.id + ".mp3");
        m.put("url", base + "/song/" + s.id);
        m.put("image", "");
        m.put("is_download", 1);
        return m;
    }

    /** The song's JSON without counting a listen, or null. */
    synchronized Map<String, Object> peek(long id, String base) {
        Song s = songs.get(id);
        return s == null ? null : json(s, base);
    }

    /** getSong: the song (its listen count goes up), or the album when the id is one. */
    synchronized Map<String, Object> get(long id, String base) {
        Song s = songs.get(id);
        if (s != null) {
            s.listens++;
            return Json.obj("code", 200, "data", json(s, base));
        }
        Album a = albums.get(id);
        if (a != null) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", a.id);
            m.put("name", a.name);
            m.put("singer", a.singer);
            m.put("item_type", 2);
            List<Object> list = new ArrayList<Object>();
            for (Long sid : a.songs) {
                list.add(json(songs.get(sid), base));
            }
            m.put("song_list", list);
            if (!list.isEmpty()) {
                m.put("firstSong", list.get(0));
            }
            return Json.obj("code", 200, "data", m);
        }
        return Json.obj("code", 404, "error", Json.obj("message", "No song " + id));
    }

    /** The top list: the most listened songs, num per page (page from 1). */
    synchronized Map<String, Object> top(int num, int page, String base) {
        List<Song> all = new ArrayList<Song>(songs.values());
        all.sort(new Comparator<Song>() {
            public int compare(Song a, Song b) {
                return a.listens != b.listens ? Long.compare(b.listens, a.listens) : Long.compare(a.id, b.id);
            }
        });
        int size = num <= 0 ? 30 : num;
        int from = Math.max(0, (Math.max(1, page) - 1) * size);
        List<Object> data = new ArrayList<Object>();
        for (int i = from; i < all.size() && data.size() < size; i++) {
            data.add(json(all.get(i), base));
        }
        return Json.obj("code", 200, "data", data);
    }

    static String fold(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.replace('\u0111', 'd').replace('\u0110', 'D').toLowerCase(Locale.ROOT);
    }

    /** The grouped answer (group.field=type) for the text q, limit per group. */
    synchronized Map<String, Object> search(String q, int limit) {
        String needle = fold(q).trim();
        List<Object> docs = new ArrayList<Object>();
        for (Song s : songs.values()) {
            if (docs.size() >= (limit <= 0 ? 10 : limit)) {
                break;
            }
            String name = fold(s.name);
            String singer = fold(s.singer);
            if (needle.isEmpty() || name.contains(needle) || singer.contains(needle)) {
                Map<String, Object> d = new LinkedHashMap<String, Object>();
                d.put("id", String.valueOf(s.id));
                d.put("type", "song");
                d.put("full_name", s.name);
                d.put("full_singer", s.singer);
                d.put("score", name.startsWith(needle) ? 2.0 : 1.0);
                d.put("listen_no", s.listens);
                d.put("image", "");
                docs.add(d);
            }
        }
        List<Object> groups = new ArrayList<Object>();
        if (!docs.isEmpty()) {
            groups.add(Json.obj("groupValue", "song", "doclist", Json.obj("numFound", docs.size(), "start", 0, "docs", docs)));
        }
        return Json.obj("grouped", Json.obj("type", Json.obj("matches", docs.size(), "groups", groups)));
    }
}
