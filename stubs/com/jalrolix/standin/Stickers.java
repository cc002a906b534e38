/*
 * Part of the stand-in for the app's HTTP APIs, which runs on this machine's loopback
 * (127.0.0.1) for the tests and the start: the sticker store. Collections are added by the test or
 * the launcher (addCollection with the PNG bytes of each sticker, or addDrawnCollection, which
 * draws plain images, one dot per sticker number); the server lists them (getAllCollection), packs a collection into
 * the zip the app unpacks (info.json plus <order>.png per sticker) and serves single images.
 */
package com.jalrolix.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Stickers {
    static final class Collection {
        int id;
        String name;
        long modified;
        int order;
        final List<byte[]> images = new ArrayList<byte[]>();
    }

    private final Map<Integer, Collection> collections = new LinkedHashMap<Integer, Collection>();
    private final List<Integer> deleted = new ArrayList<Integer>();
    private int nextId = 1;

    synchronized int add(String name, List<byte[]> pngs) {
        Collection c = new Collection();
        c.id = nextId++;
        c.name = name;
        c.modified = System.currentTimeMillis();
        c.order = c.id;
        c.images.addAll(pngs);
        collections.put(c.id, c);
        return c.id;
    }

    synchronized boolean remove(int id) {
        if (collections.remove(id) != null) {
            deleted.add(id);
            return true;
        }
        return false;
    }

    /** Plain images: a coloured square holding as many dots as its number, PNG. */
    static List<byte[]> draw(int count) throws IOException {
        List<byte[]> out = new ArrayList<byte[]>();
        for (int i = 1; i <= count; i++) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((i * 0.17f) % 1f, 0.6f, 0.9f));
            g.fillRoundRect(4, 4, 88, 88, 24, 24);
            g.setColor(Color.WHITE);
            for (int dot = 0; dot < i; dot++) {
                g.fillOval(14 + (dot % 4) * 18, 14 + (dot / 4) * 18, 14, 14);
            }
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            out.add(bytes.toByteArray());
        }
        return out;
    }

    private static String imagePath(int collectionId, int stickerId) {
        return "/sticker/" + collectionId + "/" + stickerId + ".png";
    }

    private static Map<String, Object> collectionJson(Collection c, String base) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("collectionId", c.id);
        m.put("collectionName", c.name);
        m.put("numberSticker", c.images.size());
        m.put("collectionAvatar", base + imagePath(c.id, 1));
        m.put("type", 0);
        m.put("collectionPreview", base + imagePath(c.id, 1));
        m.put("order", c.order);
        m.put("modifyDate", c.modified);
        m.put("modifyItem", c.modified);
        m.put("prefix", "s" + c.id);
        m.put("general", 0);
        m.put("tick", 0);
        return m;
    }

    private static List<Object> stickersJson(Collection c) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 1; i <= c.images.size(); i++) {
            list.add(Json.obj("stickerId", i, "collectionId", c.id, "order", i, "type", "image",
                    "image", imagePath(c.id, i), "thumb", imagePath(c.id, i)));
        }
        return list;
    }

    /** The getAllCollection reply: every collection, those newer than the last list as new. */
    synchronized Map<String, Object> list(String base, long since) {
        List<Object> all = new ArrayList<Object>();
        List<Object> fresh = new ArrayList<Object>();
        for (Collection c : collections.values()) {
            all.add(collectionJson(c, base));
            if (c.modified > since) {
                fresh.add(c.id);
            }
        }
        Map<String, Object> storeInfo = Json.obj("newCollections", fresh, "deletedCollections", new ArrayList<Object>(deleted),
                "disabledCollections", new ArrayList<Object>());
        return Json.obj("code", 200, "stickerCollection", all, "storeInfo", storeInfo);
    }

    /** The collection's zip: info.json and <order>.png per sticker; null when unknown. */
    synchronized byte[] zip(int id, String base) throws IOException {
        Collection c = collections.get(id);
        if (c == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        Map<String, Object> info = collectionJson(c, base);
        info.put("stickers", stickersJson(c));
        List<Object> wrapper = new ArrayList<Object>();
        wrapper.add(info);
        zip.putNextEntry(new ZipEntry("info.json"));
        zip.write(Json.write(Json.obj("stickerCollection", wrapper)).getBytes("UTF-8"));
        zip.closeEntry();
        for (int i = 1; i <= c.images.size(); i++) {
            zip.putNextEntry(new ZipEntry(i + ".png"));
            zip.write(c.images.get(i - 1));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    synchronized byte[] image(int collectionId, int stickerId) {
        Collection c = collections.get(collectionId);
        if (c == null || stickerId < 1 || stickerId > c.images.size()) {
            return null;
        }
        return c.images.get(stickerId - 1);
    }
}
