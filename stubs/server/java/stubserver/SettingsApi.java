/* Settings calls of the replacement backend (stubs/server): change password, the member's devices
 * (list, activate, deregister), comments with the staff's replies, HotHot news, reading challenges and
 * coupons (billing: always refused). Two calls are the staff's own, not the app's: STAFF_COMMENT_REPLY
 * (comment_id, reply) answers a comment and STAFF_HOTHOT_ADD (title, content, app_type, app_data) posts news.
 * State is kept per server, in memory. */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.error;
import static stubserver.StubServer.ok;

class SettingsApi {

    /** A reading challenge: books finished (to 100%) from its start count towards the target. */
    static class Challenge {
        int id, target;
        long start;
    }

    static void register(StubServer s) {
        final Db db = s.db;
        final Catalog c = Catalog.get();
        final List<Map<String, Object>> comments = db.comments;
        final List<Map<String, Object>> news = new ArrayList<>();
        final Map<String, Challenge> challenges = new HashMap<>();
        /** When each member/book was read to its end (seconds). */
        final Map<String, Long> finished = new HashMap<>();
        final int[] nextId = {1};

        String cover = s.baseUrl() + "covers/";
        news.add(news(nextId[0]++, "Sách mới: Mùa hoa gạo đỏ", "<p>Tiểu thuyết về một mùa hè ở làng ven sông, đã có trên KOMO.</p>",
                cover + "101.png", "bookinfo", "101"));
        news.add(news(nextId[0]++, "Đọc thử miễn phí cuối tuần", "<p>Mọi sách thiếu nhi đều có thể đọc thử miễn phí.</p>",
                "", "", ""));
        news.add(news(nextId[0]++, "Thử thách đọc sách năm nay", "<p>Đặt mục tiêu số sách trong mục Cài đặt, Thử thách đọc sách.</p>",
                "", "", ""));

        s.route("URL_CHANGE_PASS", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            if (!m.password.equals(p.get("old_pass"))) return error("2", "Incorrect Old password");
            String pass = p.getOrDefault("new_pass", "");
            if (pass.isEmpty()) return error("3", "New password is required");
            m.password = pass;
            Map<String, Object> r = error("1", "Password changed");
            r.put("encoded_pass", Db.encodePassword(pass));
            return r;
        });

        s.route("URL_DEVICE_LIST", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            List<Object> l = new ArrayList<>();
            for (Db.Device d : m.devices.values()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", d.id);
                row.put("name", d.name.isEmpty() ? d.model : d.name);
                row.put("os", d.os);
                row.put("os_ver", d.osVer);
                row.put("app_ver", d.appVer);
                row.put("register_date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(d.regDate * 1000)));
                row.put("status", d.active ? "A" : "D");
                l.add(row);
            }
            Map<String, Object> r = ok();
            r.put("data", l);
            return r;
        });
        s.route("URL_DEVICE_ACTIVE", p -> setActive(db, p, true));
        s.route("URL_DEREGISTER", p -> setActive(db, p, false));

        s.route("URL_COMMENT_LIST", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> k : comments) {
                if (!m.id.equals(k.get("member_id"))) continue;
                Map<String, Object> row = new LinkedHashMap<>(k);
                row.remove("member_id");
                l.add(row);
            }
            Map<String, Object> r = ok();
            r.put("data", l);
            return r;
        });
        s.route("URL_COMMENT_CREATE", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            if (p.getOrDefault("comment", "").trim().isEmpty()) return error("1", "The comment is empty");
            Map<String, Object> k = new LinkedHashMap<>();
            k.put("id", String.valueOf(nextId[0]++));
            k.put("member_id", m.id);
            k.put("ngay_tao", time());
            k.put("title", p.getOrDefault("title", ""));
            k.put("comment", p.get("comment"));
            k.put("reply", "");
            k.put("reply_date", "");
            k.put("ebook_id", p.getOrDefault("ebook_id", ""));
            k.put("rating", p.getOrDefault("rating", "0"));
            k.put("user_full_name", m.name);
            comments.add(k);
            return ok();
        });
        s.route("STAFF_COMMENT_REPLY", p -> {
            for (Map<String, Object> k : comments) {
                if (k.get("id").equals(p.get("comment_id"))) {
                    k.put("reply", p.getOrDefault("reply", ""));
                    k.put("reply_date", time());
                    return ok();
                }
            }
            return error("1", "No such comment");
        });

        s.route("URL_HOTHOT", p -> {
            String key = Catalog.fold(p.getOrDefault("search_key", "").trim());
            List<Object> l = new ArrayList<>();
            for (int i = news.size() - 1; i >= 0; i--) {
                Map<String, Object> n = news.get(i);
                if (Catalog.fold(n.get("title") + " " + n.get("content")).contains(key)) l.add(n);
            }
            Map<String, Object> r = ok();
            r.put("news_hot", l);
            return r;
        });
        s.route("STAFF_HOTHOT_ADD", p -> {
            news.add(news(nextId[0]++, p.getOrDefault("title", ""), p.getOrDefault("content", ""), "",
                    p.getOrDefault("app_type", ""), p.getOrDefault("app_data", "")));
            return ok();
        });

        s.route("URL_CHALLENGE_GET", p -> {
            Db.Member m = StoreApi.auth(db, p.get("user_name"), p.get("password"));
            if (m == null) return error("-1", "Wrong user name or password");
            return challenge(c, m, challenges.get(m.id), finished);
        });
        s.route("URL_CHALLENGE_CREATE", p -> {
            Db.Member m = StoreApi.auth(db, p.get("user_name"), p.get("password"));
            if (m == null) return error("-1", "Wrong user name or password");
            int target;
            try {
                target = Integer.parseInt(p.getOrDefault("target", ""));
            } catch (NumberFormatException e) {
                target = 0;
            }
            if (target <= 0) return error("1", "The target must be at least one book");
            Challenge ch = challenges.get(m.id);
            if (ch == null) {
                ch = new Challenge();
                ch.id = nextId[0]++;
                ch.start = StoreApi.now();
                challenges.put(m.id, ch);
            }
            ch.target = target;
            return challenge(c, m, ch, finished);
        });
        s.route("URL_CHALLENGE_CANCEL", p -> {
            Db.Member m = StoreApi.auth(db, p.get("user_name"), p.get("password"));
            if (m == null) return error("-1", "Wrong user name or password");
            if (challenges.remove(m.id) == null) return error("1", "No challenge");
            return ok();
        });
        s.route("URL_CHALLENGE_CLOSE", p -> {
            Db.Member m = StoreApi.auth(db, p.get("user_name"), p.get("password"));
            if (m == null) return error("-1", "Wrong user name or password");
            Challenge ch = challenges.get(m.id);
            if (ch == null) return error("1", "No challenge");
            if (readBooks(c, m, ch, finished).size() < ch.target) return error("2", "The target is not reached yet");
            challenges.remove(m.id);
            return ok();
        });
        s.route("URL_CHALLENGE_STATUS", p -> {
            Db.Member m = StoreApi.auth(db, p.get("user_name"), p.get("password"));
            if (m == null) return error("-1", "Wrong user name or password");
            Db.Owned o = m.books.get(p.getOrDefault("book_id", ""));
            if (o == null) return error("1003", "You do not own this book");
            int percent;
            try {
                percent = Integer.parseInt(p.getOrDefault("percent", "0"));
            } catch (NumberFormatException e) {
                return error("1", "Wrong percent");
            }
            if (percent >= 100 && o.readPercent < 100) finished.put(m.id + "/" + o.bookId, StoreApi.now());
            o.readPercent = Math.max(o.readPercent, percent);
            return ok();
        });

        s.route("URL_COUPON", p -> error("1", "This coupon code is not valid"));
    }

    private static Map<String, Object> setActive(Db db, Map<String, String> p, boolean active) {
        Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
        Db.Device d = m == null ? null : m.devices.get(p.getOrDefault("device_id", ""));
        if (d == null) return error("1", "No such device");
        d.active = active;
        return ok();
    }

    private static Map<String, Object> news(int id, String title, String content, String banner, String type, String data) {
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("id", String.valueOf(id));
        n.put("title", title);
        n.put("content", content);
        n.put("banner", banner);
        n.put("banner_url", banner);
        n.put("app_type", type);
        n.put("app_data", data);
        return n;
    }

    private static String time() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    private static String day(long sec) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(sec * 1000));
    }

    /** The member's books read to their end since the challenge started, as ReadBookItem. */
    private static List<Object> readBooks(Catalog c, Db.Member m, Challenge ch, Map<String, Long> finished) {
        List<Object> l = new ArrayList<>();
        for (Db.Owned o : m.books.values()) {
            Long end = finished.get(m.id + "/" + o.bookId);
            Catalog.Book b = c.book(o.bookId);
            if (o.readPercent < 100 || end == null || end < ch.start || b == null) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", Integer.parseInt(b.id));
            r.put("name", b.name);
            r.put("cover_img", Covers.url(b.id));
            r.put("url", "");
            r.put("percent", o.readPercent);
            r.put("start_date", day(o.from));
            r.put("end_date", day(end));
            l.add(r);
        }
        return l;
    }

    /** The reply of get and create: data holds the open challenge (ChallengeItem), or nothing. */
    private static Map<String, Object> challenge(Catalog c, Db.Member m, Challenge ch, Map<String, Long> finished) {
        List<Object> l = new ArrayList<>();
        if (ch != null) {
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(ch.start * 1000);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", ch.id);
            item.put("start_date", day(ch.start));
            item.put("end_date", "31/12/" + end.get(Calendar.YEAR));
            item.put("target", ch.target);
            item.put("target_on", String.valueOf(end.get(Calendar.YEAR)));
            item.put("status", "O");
            item.put("read_books", readBooks(c, m, ch, finished));
            l.add(item);
        }
        Map<String, Object> r = ok();
        r.put("data", l);
        return r;
    }
}
