/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the "listen with a stranger" rooms (musicRoom post,
 * list, accept, cancel, delete) and the strangers-around list. A posted room waits (state 1) until
 * another user accepts it (state 2) or its poster cancels it; the around list holds the users who
 * asked for it, with the place they sent, nearest first.
 */
package com.jalrolix.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MusicRooms {
    static final int WAITING = 1;
    static final int ACCEPTED = 2;

    static final class Room {
        long roomId;
        String sessionId;
        long created;
        int state;
        String poster;
        Map<String, Object> posterInfo;
        Map<String, Object> songInfo;
        String acceptor;
        Map<String, Object> acceptorInfo;
        String groupId;
    }

    static final class Place {
        String number;
        Map<String, Object> info;
        double lat;
        double lng;
        long time;
    }

    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, Place> places = new LinkedHashMap<String, Place>();
    private long nextId = 1;

    private static Map<String, Object> object(String json) {
        Map<String, Object> m = Json.parseObject(json);
        return m == null ? new LinkedHashMap<String, Object>() : m;
    }

    synchronized Room post(String poster, String posterInfo, String songInfo, String groupId) {
        for (Room r : rooms.values()) {
            if (r.poster.equals(poster) && r.state == WAITING) {
                r.state = 0; // a new post replaces the poster's waiting room
            }
        }
        Room r = new Room();
        r.roomId = nextId++;
        r.sessionId = "s" + r.roomId + "-" + Long.toString(System.nanoTime(), 36);
        r.created = System.currentTimeMillis();
        r.state = WAITING;
        r.poster = poster;
        r.posterInfo = object(posterInfo);
        r.posterInfo.put("msisdn", poster);
        r.songInfo = object(songInfo);
        r.groupId = groupId == null || groupId.isEmpty() ? "0" : groupId;
        rooms.put(r.sessionId, r);
        return r;
    }

    private static Map<String, Object> json(Room r) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("roomId", r.roomId);
        m.put("sessionId", r.sessionId);
        m.put("createdDate", r.created);
        m.put("state", r.state);
        m.put("songInfo", r.songInfo);
        m.put("posterInfo", r.posterInfo);
        if (r.acceptorInfo != null) {
            m.put("acceptorInfo", r.acceptorInfo);
        }
        return m;
    }

    private static boolean genderMatches(Map<String, Object> info, String filterGender) {
        if (filterGender == null || filterGender.equals("-1") || filterGender.isEmpty()) {
            return true;
        }
        return filterGender.equals(Json.str(info, "gender"));
    }

    /** Waiting rooms (or those in the asked state) of the group, after lastRoomId, 20 at most. */
    synchronized Map<String, Object> list(String groupId, String filterGender, String state, String lastRoomId) {
        long after = -1;
        try {
            after = lastRoomId == null || lastRoomId.isEmpty() ? -1 : Long.parseLong(lastRoomId.trim());
        } catch (NumberFormatException ignored) {
        }
        int wanted = WAITING;
        try {
            wanted = state == null || state.equals("-1") ? WAITING : Integer.parseInt(state.trim());
        } catch (NumberFormatException ignored) {
        }
        List<Room> newest = new ArrayList<Room>(rooms.values());
        java.util.Collections.reverse(newest);
        List<Object> out = new ArrayList<Object>();
        for (Room r : newest) {
            if (out.size() >= 20) {
                break;
            }
            if (r.state != wanted || (after > 0 && r.roomId >= after)) {
                continue;
            }
            boolean anyGroup = groupId == null || groupId.equals("-1") || groupId.equals("0") || groupId.isEmpty();
            if (!anyGroup && !groupId.equals(r.groupId)) {
                continue;
            }
            if (!genderMatches(r.posterInfo, filterGender)) {
                continue;
            }
            out.add(json(r));
        }
        return Json.obj("code", 200, "groupId", groupId == null || groupId.isEmpty() ? 0 : parse(groupId),
                "banner", "", "listRoom", out, "listStickyBanner", new ArrayList<Object>());
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Returns the reply code: 200, 404 unknown room, 409 no longer waiting or own room. */
    synchronized int accept(String acceptor, String acceptorInfo, String sessionId) {
        Room r = sessionId == null ? null : rooms.get(sessionId);
        if (r == null) {
            return 404;
        }
        if (r.state != WAITING || r.poster.equals(acceptor)) {
            return 409;
        }
        r.state = ACCEPTED;
        r.acceptor = acceptor;
        r.acceptorInfo = object(acceptorInfo);
        r.acceptorInfo.put("msisdn", acceptor);
        return 200;
    }

    synchronized int cancel(String poster, String sessionId) {
        Room r = sessionId == null ? null : rooms.get(sessionId);
        if (r == null) {
            return 404;
        }
        if (!r.poster.equals(poster)) {
            return 403;
        }
        rooms.remove(sessionId);
        return 200;
    }

    /** Forgets the rooms the number posted or accepted. */
    synchronized void deleteHistory(String number) {
        rooms.values().removeIf(r -> r.poster.equals(number) || number.equals(r.acceptor));
    }

    synchronized Room room(String sessionId) {
        return rooms.get(sessionId);
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Records where the asker is and lists the others who asked, nearest first, 20 per page. */
    synchronized Map<String, Object> around(String number, String info, double lat, double lng, String filterGender, int page) {
        Place me = new Place();
        me.number = number;
        me.info = object(info);
        me.lat = lat;
        me.lng = lng;
        me.time = System.currentTimeMillis();
        places.put(number, me);
        List<Place> others = new ArrayList<Place>();
        for (Place p : places.values()) {
            if (!p.number.equals(number) && genderMatches(p.info, filterGender)) {
                others.add(p);
            }
        }
        others.sort((a, b) -> Double.compare(distanceKm(lat, lng, a.lat, a.lng), distanceKm(lat, lng, b.lat, b.lng)));
        List<Object> out = new ArrayList<Object>();
        for (int i = Math.max(0, page) * 20; i < others.size() && out.size() < 20; i++) {
            Place p = others.get(i);
            Map<String, Object> m = new LinkedHashMap<String, Object>(p.info);
            m.put("msisdn", p.number);
            double km = distanceKm(lat, lng, p.lat, p.lng);
            m.put("strDistance", km < 1 ? Math.round(km * 1000) + " m" : String.format(java.util.Locale.ROOT, "%.1f km", km));
            m.put("geoHash", String.format(java.util.Locale.ROOT, "%.3f,%.3f", p.lat, p.lng));
            for (Room r : rooms.values()) {
                if (r.poster.equals(p.number) && r.state == WAITING) {
                    m.put("songInfo", r.songInfo);
                }
            }
            out.add(m);
        }
        return Json.obj("code", 200, "listStrangerAround", out, "listStickyBanner", new ArrayList<Object>());
    }
}
