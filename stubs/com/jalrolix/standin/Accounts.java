/*
 * Part of the stand-in for the app's servers (chat server and HTTP APIs), which run on this
 * machine's loopback (127.0.0.1) for the tests and the start: the account records both servers
 * share. The HTTP sign-up issues a code per number (there is no SMS: tests read it with
 * lastCodeFor); the chat server's code login checks it and issues a token, which the token login
 * and the HTTP envelopes use; profiles, avatars and device data are kept per number.
 */
package com.jalrolix.standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Accounts {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Set<String> disabled = new HashSet<String>();
    private final Map<String, Map<String, Object>> profiles = new HashMap<String, Map<String, Object>>();
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final Map<String, Map<String, String>> deviceInfo = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> addressBooks = new HashMap<String, Set<String>>();

    static String key(String number) {
        return number == null ? "" : number.trim();
    }

    /** A fresh 6-digit code for the number (the genotp endpoint); replaces the previous one. */
    public synchronized String issueCode(String number) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key(number), code);
        return code;
    }

    /** The last code issued for the number and not yet used, or null (what the SMS would carry). */
    public synchronized String lastCodeFor(String number) {
        return codes.get(key(number));
    }

    /** Checks a code login; a matching code is used up and a new token is issued. Null if refused. */
    public synchronized String loginByCode(String number, String code) {
        String expected = codes.get(key(number));
        if (expected == null || code == null || !expected.equals(code.trim())) {
            return null;
        }
        codes.remove(key(number));
        String token = newToken();
        tokens.put(key(number), token);
        return token;
    }

    /** Checks a token login. */
    public synchronized boolean loginByToken(String number, String token) {
        String expected = tokens.get(key(number));
        return expected != null && token != null && expected.equals(token);
    }

    /** The token issued to the number at its last code login, or null. */
    public synchronized String tokenOf(String number) {
        return tokens.get(key(number));
    }

    /** Forgets the number's token and push token (unregister): its next token login fails and no push reaches it. */
    public synchronized void forgetToken(String number) {
        tokens.remove(key(number));
        Map<String, String> d = deviceInfo.get(key(number));
        if (d != null) {
            d.remove("reeng:iq:gcm.regId");
        }
    }

    /** Marks the account disabled: logins are refused with account-disabled (409). */
    public synchronized void setDisabled(String number, boolean value) {
        if (value) {
            disabled.add(key(number));
        } else {
            disabled.remove(key(number));
        }
    }

    public synchronized boolean isDisabled(String number) {
        return disabled.contains(key(number));
    }

    /** Numbers that signed in at least once (hold a token). */
    public synchronized boolean isUser(String number) {
        return tokens.containsKey(key(number));
    }

    private String newToken() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** The stored profile of the number (a live map; empty when nothing was stored). */
    public synchronized Map<String, Object> profile(String number) {
        Map<String, Object> p = profiles.get(key(number));
        if (p == null) {
            p = new LinkedHashMap<String, Object>();
            profiles.put(key(number), p);
        }
        return p;
    }

    /** A copy of the stored profile, for tests. */
    public synchronized Map<String, Object> profileOf(String number) {
        return new LinkedHashMap<String, Object>(profile(number));
    }

    public synchronized void putAvatar(String number, String lavatar, byte[] bytes) {
        avatars.put(key(number) + "/" + lavatar, bytes);
        profile(number).put("lavatar", lavatar);
    }

    public synchronized byte[] avatar(String number, String lavatar) {
        if (lavatar == null) {
            Object current = profile(number).get("lavatar");
            lavatar = current == null ? null : String.valueOf(current);
        }
        return avatars.get(key(number) + "/" + lavatar);
    }

    public synchronized void putDeviceInfo(String number, Map<String, String> info) {
        Map<String, String> d = deviceInfo.get(key(number));
        if (d == null) {
            d = new LinkedHashMap<String, String>();
            deviceInfo.put(key(number), d);
        }
        d.putAll(info);
    }

    /** Device data the number sent (setDeviceInfo form, client_info and gcm IQ fields). */
    public synchronized Map<String, String> deviceInfoOf(String number) {
        Map<String, String> d = deviceInfo.get(key(number));
        return d == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(d);
    }

    /** The number's address book as the contact endpoints stored it. */
    public synchronized Set<String> addressBook(String number) {
        Set<String> s = addressBooks.get(key(number));
        if (s == null) {
            s = new LinkedHashSet<String>();
            addressBooks.put(key(number), s);
        }
        return s;
    }

    private final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();
    private final Set<String> requests = new HashSet<String>();
    private final Set<String> friends = new HashSet<String>();

    /** The numbers the number blocked (a live set). */
    public synchronized Set<String> blockSet(String number) {
        Set<String> s = blocks.get(key(number));
        if (s == null) {
            s = new LinkedHashSet<String>();
            blocks.put(key(number), s);
        }
        return s;
    }

    /** Whether the blocker blocked that number. */
    public synchronized boolean isBlocked(String blocker, String number) {
        Set<String> s = blocks.get(key(blocker));
        return s != null && s.contains(key(number));
    }

    public synchronized List<String> blockedBy(String number) {
        return new ArrayList<String>(blockSet(number));
    }

    private static String pair(String a, String b) {
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    /** Relation of me to other: 0 none, 1 I asked, 2 they asked, 3 friends. */
    public synchronized int relation(String me, String other) {
        me = key(me);
        other = key(other);
        if (friends.contains(pair(me, other))) {
            return 3;
        }
        if (requests.contains(me + ">" + other)) {
            return 1;
        }
        if (requests.contains(other + ">" + me)) {
            return 2;
        }
        return 0;
    }

    /** 0 send request, 1 cancel my request, 2 accept, 3 cancel friend, 4 refuse their request. */
    public synchronized int relationAction(String me, String other, int action) {
        me = key(me);
        other = key(other);
        if (action == 0) {
            if (requests.remove(other + ">" + me)) {
                friends.add(pair(me, other));
            } else if (!friends.contains(pair(me, other))) {
                requests.add(me + ">" + other);
            }
        } else if (action == 1) {
            requests.remove(me + ">" + other);
        } else if (action == 2) {
            if (requests.remove(other + ">" + me)) {
                friends.add(pair(me, other));
            }
        } else if (action == 3) {
            friends.remove(pair(me, other));
        } else if (action == 4) {
            requests.remove(other + ">" + me);
        }
        return relation(me, other);
    }

    /** Friends (state 3) of the number, or those who asked it (state 2) when requests is true. */
    public synchronized List<String> related(String number, boolean requestsToMe) {
        String me = key(number);
        List<String> out = new ArrayList<String>();
        if (requestsToMe) {
            for (String r : requests) {
                if (r.endsWith(">" + me)) {
                    out.add(r.substring(0, r.length() - me.length() - 1));
                }
            }
        } else {
            for (String f : friends) {
                String[] ab = f.split("\\|", 2);
                if (ab[0].equals(me)) {
                    out.add(ab[1]);
                } else if (ab[1].equals(me)) {
                    out.add(ab[0]);
                }
            }
        }
        java.util.Collections.sort(out);
        return out;
    }

    /**
     * The record of a number as contact replies carry it: cmsisdn, state (1 user, 0 not), and for
     * users status, gender, birthdayStr, lavatar, cover, albums (as JSON text), permission.
     */
    public synchronized Map<String, Object> contactRecord(String number) {
        Map<String, Object> rec = new LinkedHashMap<String, Object>();
        rec.put("cmsisdn", number);
        boolean user = isUser(number);
        rec.put("state", user ? 1 : 0);
        if (user) {
            Map<String, Object> p = profile(number);
            for (String k : new String[]{"status", "gender", "birthdayStr", "lavatar", "cover", "albums", "permission"}) {
                if (p.containsKey(k)) {
                    Object v = p.get(k);
                    rec.put(k, "albums".equals(k) ? Json.write(v) : v);
                }
            }
        }
        return rec;
    }

    private final Map<String, Set<String>> roomMembers = new HashMap<String, Set<String>>();

    /** Adds (true) or removes a follower of a star room; returns the follower count. */
    public synchronized int setRoomMember(String roomId, String number, boolean member) {
        Set<String> s = roomMembers.get(roomId);
        if (s == null) {
            s = new LinkedHashSet<String>();
            roomMembers.put(roomId, s);
        }
        if (member) {
            s.add(key(number));
        } else {
            s.remove(key(number));
        }
        return s.size();
    }

    public synchronized List<String> roomMembersOf(String roomId) {
        Set<String> s = roomMembers.get(roomId);
        return s == null ? new ArrayList<String>() : new ArrayList<String>(s);
    }

    /** Numbers that stored an address book. */
    public synchronized List<String> allAddressBookOwners() {
        return new ArrayList<String>(addressBooks.keySet());
    }

    public synchronized List<String> addressBookOf(String number) {
        return new ArrayList<String>(addressBook(number));
    }
}
