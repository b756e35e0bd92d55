/*
 * Part of the stand-in for the maker's chat server and HTTP APIs, which can't be had.
 * The chat server's state and rules (../shared/protocol.md): accounts and login, presence and
 * roster interest, one-to-one routing with receipts, the offline queue, history pages, groups,
 * last seen, profiles and vCards, credits and push tokens. All state is in memory; every
 * method runs under the Hub's lock.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Hub {

    static final String DOMAIN = "a.chat.example";
    static final String CONF = "c.a.chat.example";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        String password, nick, ccode, ss, data, link, token;
        long lastSeen = System.currentTimeMillis();
        int credits;
        int groupSeq;
        final Set<String> roster = new LinkedHashSet<>();
        final List<String> queue = new ArrayList<>();
    }

    static final class Group {
        String name, data, link;
        /** member node to role: owner, admin or member */
        final Map<String, String> members = new LinkedHashMap<>();
    }

    private static final class Stored {
        long time;
        String from, to, xml;
        boolean group;
    }

    final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<Session> live = new HashSet<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final List<Stored> history = new ArrayList<>();
    private long serverIds;
    private long lastStamp;

    static String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /** The node: the text before the first "@" (or before "/"), or the whole address. */
    static String node(String address) {
        int at = address.indexOf('@');
        if (at < 0) {
            at = address.indexOf('/');
        }
        return at < 0 ? address : address.substring(0, at);
    }

    private static boolean isRoom(String address) {
        int at = address.indexOf('@');
        if (at < 0) {
            return false;
        }
        int slash = address.indexOf('/', at);
        return address.substring(at + 1, slash < 0 ? address.length() : slash).equals(CONF);
    }

    private static String resourceOf(String address) {
        int slash = address.indexOf('/');
        return slash < 0 ? "" : address.substring(slash + 1);
    }

    private String fullJid(String node) {
        Session s = sessions.get(node);
        return node + "@" + DOMAIN + "/" + (s != null ? s.resource : "a");
    }

    private boolean online(String node) {
        Session s = sessions.get(node);
        return s != null && s.available;
    }

    private String nextId() {
        return "srv-" + (++serverIds);
    }

    /** The time a message is stamped with: later than the one before, so a burst keeps its order. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return Long.toString(lastStamp);
    }

    // ---- entry points ----

    synchronized void handle(Session s, Xml.Element el) {
        if (s.jid == null && !el.name.equals("iq")) {
            s.send(error(el.name, el.attr("d"), DOMAIN, null, 401, "not-authorized"));
            return;
        }
        switch (el.name) {
            case "iq": iq(s, el); break;
            case "presence": presence(s, el); break;
            case "b": message(s, el); break;
            default: break;
        }
    }

    synchronized void opened(Session s) {
        live.add(s);
    }

    synchronized void closed(Session s) {
        live.remove(s);
        if (s.jid == null || sessions.get(s.jid) != s) {
            return;
        }
        sessions.remove(s.jid);
        Account me = accounts.get(s.jid);
        if (me != null) {
            me.lastSeen = System.currentTimeMillis();
        }
        if (s.available) {
            for (Session o : sessions.values()) {
                if (o.available && accounts.get(o.jid).roster.contains(s.jid)) {
                    o.send(presenceXml(s.jid, o.full(), "r"));
                }
            }
        }
    }

    synchronized void stop() {
        for (Session s : live) {
            s.kill();
        }
        live.clear();
        sessions.clear();
    }

    // ---- IQs ----

    /**
     * Every "ge"/"se" gets one reply with its "d". A handler returns the reply's child XML, null
     * for a reply without a child, or "!CODE text" for an error reply.
     */
    private void iq(Session s, Xml.Element iq) {
        String type = iq.attr("e");
        if ("rs".equals(type) || "j".equals(type)) {
            return;
        }
        Xml.Element q = iq.firstChild();
        String ns = q == null ? null : q.ns();
        if (s.jid == null && !"au".equals(ns) && !"rg".equals(ns)) {
            s.send(error("iq", iq.attr("d"), DOMAIN, null, 401, "not-authorized"));
            return;
        }
        String reply;
        switch (ns == null ? "" : ns) {
            case "au": reply = auth(s, iq, q); break;
            case "rg": reply = register(q); break;
            case "cr": reply = roster(s, iq, q); break;
            case "gid": reply = allocateGroup(s); break;
            case "jo": reply = roomOwner(s, iq, q); break;
            case "ja": reply = roomAdmin(s, iq, q); break;
            case "gm": reply = members(q); break;
            case "gp": reply = groupName(q); break;
            case "vc": reply = vcard(q); break;
            case "oc": reply = "se".equals(type) ? transfer(s, q) : "<qr xmlns=\"oc\"><count>" + accounts.get(s.jid).credits + "</count></qr>"; break;
            case "op": reply = profile(s, q); break;
            case "ls": reply = lastSeen(q); break;
            case "ch": reply = history(s, q); break;
            case "dt": reply = token(s, q); break;
            default: reply = "!501 feature-not-implemented";
        }
        if (reply == null || !reply.startsWith("!")) {
            s.send("<iq d=\"" + Xml.esc(iq.attr("d")) + "\" e=\"rs\" a=\"" + Xml.esc(from(iq)) + "\""
                    + (s.jid != null ? " c=\"" + Xml.esc(s.full()) + "\"" : "")
                    + (reply == null ? "/>" : ">" + reply + "</iq>"));
        } else {
            int space = reply.indexOf(' ');
            s.send(error("iq", iq.attr("d"), from(iq), s.jid != null ? s.full() : null,
                    Integer.parseInt(reply.substring(1, space)), reply.substring(space + 1)));
        }
    }

    private static String from(Xml.Element request) {
        String to = request.attr("c");
        return to == null || to.isEmpty() ? DOMAIN : to;
    }

    private static String error(String element, String id, String from, String to, int code, String text) {
        return "<" + element + (id != null ? " d=\"" + Xml.esc(id) + "\"" : "") + " e=\"j\" a=\"" + Xml.esc(from) + "\""
                + (to != null ? " c=\"" + Xml.esc(to) + "\"" : "")
                + "><error code=\"" + code + "\">" + text + "</error></" + element + ">";
    }

    /** Moves <count> credits to <jid> when the user's count covers them; answers the user's new count. */
    private String transfer(Session s, Xml.Element q) {
        Account me = accounts.get(s.jid);
        String jid = q.childText("jid");
        Account to = jid == null ? null : accounts.get(node(jid.trim()));
        int count;
        try {
            count = Integer.parseInt(q.childText("count").trim());
        } catch (RuntimeException e) {
            count = -1;
        }
        if (to == null || count < 0 || count > me.credits) {
            return "!406 not-acceptable";
        }
        me.credits -= count;
        to.credits += count;
        return "<qr xmlns=\"oc\"><count>" + me.credits + "</count></qr>";
    }

    private String auth(Session s, Xml.Element iq, Xml.Element q) {
        String user = q.childText("username");
        Account a = user == null ? null : accounts.get(user);
        if (a == null || !a.password.equals(q.childText("password"))) {
            return "!401 not-authorized";
        }
        String resource = q.childText("resource");
        s.jid = user;
        s.resource = resource == null || resource.isEmpty() ? "a" : resource;
        s.available = false;
        Session old = sessions.put(user, s);
        if (old != null && old != s) {
            old.close();
        }
        return "<qr xmlns=\"au\"><jid>" + Xml.esc(s.full()) + "</jid></qr>";
    }

    private String register(Xml.Element q) {
        String user = q.childText("username"), password = q.childText("password");
        if (user == null || password == null || user.isEmpty() || password.isEmpty()
                || !user.matches("[0-9]+")) {
            return "!406 not-acceptable";
        }
        Account a = accounts.get(user);
        if (a != null) {
            return a.password.equals(password) ? null : "!409 conflict";
        }
        a = new Account();
        a.password = password;
        a.nick = q.childText("nm");
        a.ccode = q.childText("ccode");
        accounts.put(user, a);
        return null;
    }

    /** cr: "se" adds "JID,NAME" to the sender's roster (a group only records its name); "ge" lists it. */
    private String roster(Session s, Xml.Element iq, Xml.Element q) {
        Account me = accounts.get(s.jid);
        if (!"se".equals(iq.attr("e"))) {
            StringBuilder sb = new StringBuilder();
            for (String peer : me.roster) {
                sb.append(sb.length() > 0 ? "," : "").append(peer).append('@').append(DOMAIN);
            }
            return "<qr xmlns=\"cr\">" + sb + "</qr>";
        }
        String text = q.text().trim();
        int comma = text.indexOf(',');
        String jid = comma < 0 ? text : text.substring(0, comma);
        String name = comma < 0 ? "" : text.substring(comma + 1).trim();
        if (jid.isEmpty()) {
            return null;
        }
        if (isRoom(jid)) {
            Group g = groups.get(node(jid));
            if (g != null && g.members.containsKey(s.jid) && !name.isEmpty() && !name.equals("null")) {
                g.name = name;
            }
        } else {
            addInterest(s, node(jid));
        }
        return null;
    }

    /** Adds peer to the session's roster; when the session is online it learns the peer's presence. */
    void addInterest(Session s, String peer) {
        Account me = accounts.get(s.jid);
        if (peer.equals(s.jid) || !me.roster.add(peer)) {
            return;
        }
        if (s.available) {
            s.send(presenceXml(peer, s.full(), online(peer) ? "w" : "r"));
        }
    }

    /** Roster interest from contact matching, for the account's current session if any. */
    synchronized void addInterest(String owner, String peer) {
        Account me = accounts.get(owner);
        if (me == null) {
            return;
        }
        Session s = sessions.get(owner);
        if (s != null) {
            addInterest(s, peer);
        } else if (!peer.equals(owner)) {
            me.roster.add(peer);
        }
    }

    private String allocateGroup(Session s) {
        Account me = accounts.get(s.jid);
        String gid;
        do {
            gid = s.jid + "g" + (++me.groupSeq);
        } while (groups.containsKey(gid));
        return "<qr xmlns=\"gid\"><gid>" + gid + "</gid></qr>";
    }

    /** jo: the room configuration form (its description becomes the name), or making a member admin. */
    private String roomOwner(Session s, Xml.Element iq, Xml.Element q) {
        Group g = groups.get(node(from(iq)));
        if (g == null || !g.members.containsKey(s.jid)) {
            return "!404 item-not-found";
        }
        String role = g.members.get(s.jid);
        Xml.Element form = q.child("x");
        if (form != null) {
            if (!role.equals("owner")) {
                return "!403 forbidden";
            }
            for (Object kid : form.kids) {
                if (kid instanceof Xml.Element && "muc#roomconfig_roomdesc".equals(((Xml.Element) kid).attr("var"))) {
                    String desc = ((Xml.Element) kid).childText("value");
                    if (desc != null && !desc.trim().isEmpty()) {
                        g.name = desc.trim();
                    }
                }
            }
            return null;
        }
        Xml.Element item = q.child("item");
        if (item == null || item.attr("jid") == null) {
            return "!501 feature-not-implemented";
        }
        String target = node(item.attr("jid"));
        if (!g.members.containsKey(target)) {
            return "!404 item-not-found";
        }
        if (role.equals("member")) {
            return "!403 forbidden";
        }
        if (!g.members.get(target).equals("owner")) {
            g.members.put(target, "admin");
        }
        return null;
    }

    /** ja: "nn" removes a member; "ow" hands the ownership over, the old owner becomes admin. */
    private String roomAdmin(Session s, Xml.Element iq, Xml.Element q) {
        Group g = groups.get(node(from(iq)));
        Xml.Element item = q.child("item");
        if (item == null || item.attr("jid") == null) {
            return "!501 feature-not-implemented";
        }
        String target = node(item.attr("jid"));
        if (g == null || !g.members.containsKey(s.jid) || !g.members.containsKey(target)) {
            return "!404 item-not-found";
        }
        String role = g.members.get(s.jid);
        if ("ow".equals(item.attr("affiliation"))) {
            if (!role.equals("owner")) {
                return "!403 forbidden";
            }
            g.members.put(s.jid, "admin");
            g.members.put(target, "owner");
            return null;
        }
        if (role.equals("member") || g.members.get(target).equals("owner")) {
            return "!403 forbidden";
        }
        g.members.remove(target);
        return null;
    }

    private String members(Xml.Element q) {
        String z = q.childText("z");
        Group g = z == null ? null : groups.get(node(z));
        if (g == null) {
            return "!404 item-not-found";
        }
        StringBuilder sb = new StringBuilder("<qr xmlns=\"gm\"><z>" + Xml.esc(node(z)) + "@" + CONF + "</z>");
        for (Map.Entry<String, String> m : g.members.entrySet()) {
            sb.append("<m j=\"").append(Xml.esc(m.getKey())).append('@').append(DOMAIN)
                    .append("\" r=\"").append(m.getValue()).append("\"/>");
        }
        return sb.append("</qr>").toString();
    }

    private String groupName(Xml.Element q) {
        String gid = q.childText("groupid");
        if (gid == null || gid.isEmpty()) {
            return "!501 feature-not-implemented";
        }
        gid = node(gid);
        Group g = groups.get(gid);
        String name = g == null || g.name == null || g.name.isEmpty() ? "Group" : g.name;
        StringBuilder json = new StringBuilder("{");
        field(json, "username", gid);
        field(json, "nickname", name);
        field(json, "link", g == null ? null : g.link);
        json.append('}');
        return "<qr xmlns=\"gp\"><groupid>" + Xml.esc(gid) + "</groupid><vc>" + Xml.esc(json.toString()) + "</vc></qr>";
    }

    private String vcard(Xml.Element q) {
        String jid = q.childText("jid");
        if (jid == null) {
            return "!501 feature-not-implemented";
        }
        String user = node(jid);
        Account a = accounts.get(user);
        StringBuilder sb = new StringBuilder("<qr xmlns=\"vc\"><jid>" + Xml.esc(jid) + "</jid>");
        if (a != null) {
            StringBuilder json = new StringBuilder("{");
            field(json, "username", user);
            field(json, "nickname", a.nick);
            field(json, "ss", a.ss);
            field(json, "data", a.data);
            field(json, "link", a.link);
            sb.append("<items>").append(Xml.esc(json.append('}').toString())).append("</items>");
        }
        return sb.append("</qr>").toString();
    }

    static void field(StringBuilder json, String key, String value) {
        if (value == null) {
            return;
        }
        if (json.length() > 1) {
            json.append(',');
        }
        json.append('"').append(key).append("\":").append(Http.quote(value));
    }

    /** op: the own profile, or the profile (name, icon) of a group the sender belongs to. "" clears. */
    private String profile(Session s, Xml.Element q) {
        String jid = q.childText("jid");
        if (jid == null) {
            return "!501 feature-not-implemented";
        }
        String nick = clear(q.childText("nickname")), ss = clear(q.childText("ss"));
        String data = clear(q.childText("data")), link = clear(q.childText("link"));
        if (isRoom(jid)) {
            Group g = groups.get(node(jid));
            if (g == null || !g.members.containsKey(s.jid)) {
                return "!403 forbidden";
            }
            if (q.child("nickname") != null) {
                g.name = nick;
            }
            if (q.child("data") != null) {
                g.data = data;
            }
            if (q.child("link") != null) {
                g.link = link;
            }
            return null;
        }
        if (!node(jid).equals(s.jid)) {
            return "!403 forbidden";
        }
        Account me = accounts.get(s.jid);
        if (q.child("nickname") != null) {
            me.nick = nick;
        }
        if (q.child("ss") != null) {
            me.ss = ss;
        }
        if (q.child("data") != null) {
            me.data = data;
        }
        if (q.child("link") != null) {
            me.link = link;
        }
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            if (e.getValue().roster.contains(s.jid)) {
                deliver(e.getKey(), "<b d=\"" + nextId() + "\" c=\"" + fullJid(e.getKey()) + "\" a=\"" + s.jid + "@" + DOMAIN
                        + "\" t=\"" + System.currentTimeMillis() + "\"><event xmlns=\"ev\"/></b>");
            }
        }
        return null;
    }

    private static String clear(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private String lastSeen(Xml.Element q) {
        String z = q.childText("z");
        if (z == null) {
            return "!501 feature-not-implemented";
        }
        Account a = accounts.get(node(z));
        String t = a == null ? "-1" : online(node(z)) ? "0" : Long.toString(a.lastSeen);
        return "<qr xmlns=\"ls\"><z>" + Xml.esc(z) + "</z><t>" + t + "</t><s>"
                + (online(node(z)) ? "open" : "closed") + "</s></qr>";
    }

    /** ch: a page of stored messages of one conversation, newest first, none after "ft". */
    private String history(Session s, Xml.Element q) {
        String rr = q.childText("rr");
        if (rr == null) {
            return "!501 feature-not-implemented";
        }
        String peer = node(rr);
        boolean group = !peer.matches("[0-9]+") || isRoom(rr);
        long before = parseLong(q.childText("ft"), Long.MAX_VALUE);
        long size = parseLong(q.childText("pz"), 50);
        long skip = parseLong(q.childText("pg"), 0) * size;
        StringBuilder sb = new StringBuilder("<qr xmlns=\"ch\"><messages>");
        for (int i = history.size() - 1; i >= 0 && size > 0; i--) {
            Stored m = history.get(i);
            boolean match = group ? m.group && m.to.equals(peer)
                    : !m.group && (m.from.equals(s.jid) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(s.jid));
            if (match && m.time <= before) {
                if (skip > 0) {
                    skip--;
                } else {
                    sb.append(m.xml);
                    size--;
                }
            }
        }
        return sb.append("</messages></qr>").toString();
    }

    static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private String token(Session s, Xml.Element q) {
        String token = q.childText("token");
        if (token == null) {
            return "!501 feature-not-implemented";
        }
        accounts.get(s.jid).token = token;
        return null;
    }

    // ---- presence ----

    private String presenceXml(String node, String to, String type) {
        return "<presence a=\"" + fullJid(node) + "\" c=\"" + Xml.esc(to) + "\" e=\"" + type + "\"/>";
    }

    private void presence(Session s, Xml.Element p) {
        String to = p.attr("c");
        String type = p.attr("e") == null ? "w" : p.attr("e");
        if (to == null) {
            // a later available presence changes nothing; unavailable without an address is a no-op
            if (type.equals("w") && !s.available) {
                comeOnline(s);
            }
        } else if (isRoom(to) && type.equals("w") && p.childNs("mc") != null) {
            joinRoom(s, p, node(to));
        }
        // scd and r to a room, and presence to users, change nothing
    }

    /** Echo, roster presences, the sender's presence to those interested, then the offline queue. */
    private void comeOnline(Session s) {
        s.available = true;
        Account me = accounts.get(s.jid);
        s.send("<presence e=\"w\" md=\"o\" a=\"" + Xml.esc(s.full()) + "\" c=\"" + Xml.esc(s.full()) + "\"/>");
        for (String peer : me.roster) {
            s.send(presenceXml(peer, s.full(), online(peer) ? "w" : "r"));
        }
        for (Session o : sessions.values()) {
            if (o != s && o.available && accounts.get(o.jid).roster.contains(s.jid)) {
                o.send(presenceXml(s.jid, o.full(), "w"));
            }
        }
        for (String xml : me.queue) {
            s.send(xml);
        }
        me.queue.clear();
    }

    /** Room creation: the first join makes the sender owner and answers status 201. */
    private void joinRoom(Session s, Xml.Element p, String gid) {
        Group g = groups.get(gid);
        boolean created = g == null;
        if (created) {
            g = new Group();
            g.members.put(s.jid, "owner");
            groups.put(gid, g);
        }
        String role = g.members.get(s.jid);
        s.send("<presence" + (p.attr("d") != null ? " d=\"" + Xml.esc(p.attr("d")) + "\"" : "")
                + " a=\"" + Xml.esc(gid) + "@" + CONF + "/" + s.jid + "\" c=\"" + Xml.esc(s.full())
                + "\" e=\"w\"><x xmlns=\"mu\"><item affiliation=\"" + (role == null ? "none" : role) + "\" role=\""
                + (created ? "moderator" : "participant") + "\"/><status code=\"" + (created ? "201" : "110")
                + "\"/></x></presence>");
    }

    // ---- messages ----

    private void message(Session s, Xml.Element b) {
        String to = b.attr("c");
        String m = b.attr("m");
        if (to == null || "j".equals(b.attr("e"))) {
            return;
        }
        if (m != null && !isRoom(to)) {
            ack(s, b);
        }
        if (to.indexOf('@') < 0) {
            // addressed to the server itself: a translation credit was used
            Account me = accounts.get(s.jid);
            if ("st".equals(m) && "1".equals(body(b)) && me.credits > 0) {
                me.credits--;
            }
            return;
        }
        if (isRoom(to)) {
            roomMessage(s, b, node(to), m);
            return;
        }
        String peer = node(to);
        Account me = accounts.get(s.jid);
        if ("st".equals(m) && me.credits > 0) {
            // a paid (Cooee) message costs its sender a credit, as a translation does
            me.credits--;
        }
        boolean typing = b.childNs("jpc") != null && m == null;
        b.set("a", s.jid + "@" + DOMAIN);
        b.set("t", stamp());
        if (m != null && !m.equals("nr") && !m.equals("blck") && !m.equals("unb") && !m.equals("uv")
                && ("g".equals(b.attr("e")) || "f".equals(b.attr("e")))) {
            b.set("c", peer + "@" + DOMAIN);
            store(s.jid, peer, false, b);
        }
        b.set("c", fullJid(peer));
        if (typing) {
            if (online(peer)) {
                sessions.get(peer).send(b.toXML());
            }
        } else {
            deliver(peer, b.toXML());
        }
    }

    private void roomMessage(Session s, Xml.Element b, String gid, String m) {
        Group g = groups.get(gid);
        String room = gid + "@" + CONF;
        if (g == null || !g.members.containsKey(s.jid)) {
            s.send(error("b", b.attr("d"), room, s.full(), 403, "forbidden"));
            return;
        }
        if (m != null || b.childNs("mu") != null) {
            ack(s, b);
        }
        String now = stamp();
        Xml.Element x = b.childNs("mu");
        Xml.Element invite = x == null ? null : x.child("invite");
        if (invite != null && invite.attr("to") != null) {
            String invitee = node(invite.attr("to"));
            g.members.putIfAbsent(invitee, "member");
            String reason = invite.childText("reason");
            deliver(invitee, "<b d=\"" + Xml.esc(b.attr("d")) + "\" a=\"" + room + "\" c=\"" + fullJid(invitee)
                    + "\" t=\"" + now + "\"><x xmlns=\"mu\"><invite from=\"" + s.jid + "@" + DOMAIN + "\">"
                    + (reason != null ? "<reason>" + Xml.esc(reason) + "</reason>" : "") + "</invite></x></b>");
            return;
        }
        boolean typing = b.childNs("jpc") != null && m == null;
        if (m == null && !typing) {
            return; // receipts to a room go nowhere
        }
        String content = body(b);
        Set<String> recipients = new LinkedHashSet<>(g.members.keySet());
        if ("ma".equals(m) && content != null) {
            g.members.putIfAbsent(node(content), "member");
            recipients.add(node(content));
        } else if ("md".equals(m) && content != null) {
            recipients.add(node(content));
        } else if ("gn".equals(m) && content != null && !content.isEmpty()) {
            g.name = content;
        } else if ("gv".equals(m)) {
            g.data = content;
            g.link = b.attr("n");
        }
        b.set("t", now);
        if (!typing) {
            b.set("a", s.jid + "@" + DOMAIN);
            b.set("c", room);
            store(s.jid, gid, true, b);
        }
        b.set("a", room + "/" + s.jid);
        for (String member : recipients) {
            b.set("c", fullJid(member));
            if (!typing) {
                deliver(member, b.toXML());
            } else if (!member.equals(s.jid) && online(member)) {
                sessions.get(member).send(b.toXML());
            }
        }
        if ("ml".equals(m) || "al".equals(m)) {
            g.members.remove(s.jid);
        }
    }

    /** MessageSent: the server took the message with this id. */
    private void ack(Session s, Xml.Element b) {
        s.send("<iq d=\"" + nextId() + "\" e=\"rs\" a=\"" + DOMAIN + "\" c=\"" + Xml.esc(s.full())
                + "\"><qr xmlns=\"ms\"><i>" + Xml.esc(b.attr("d")) + "</i></qr></iq>");
    }

    private static String body(Xml.Element b) {
        String text = b.childText("s");
        return text == null ? null : text.trim();
    }

    private void store(String from, String to, boolean group, Xml.Element b) {
        Stored st = new Stored();
        st.time = Long.parseLong(b.attr("t"));
        st.from = from;
        st.to = to;
        st.group = group;
        st.xml = b.toXML();
        history.add(st);
    }

    /** Sends to the user's online session, or keeps it in the user's offline queue. */
    private void deliver(String node, String xml) {
        Session s = sessions.get(node);
        if (s != null && s.available) {
            s.send(xml);
        } else if (accounts.containsKey(node)) {
            accounts.get(node).queue.add(xml);
        }
    }
}
