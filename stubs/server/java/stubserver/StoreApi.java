/* Store calls of the replacement backend (stubs/server): home, categories, book lists (0-based pages),
 * search, detail, FAQ, purchases (buy, free, rent, subscription), the OnePay start (billing is not rebuilt:
 * its page always ends unpaid) and the transaction history. Lists are computed from the Catalog and the
 * members' purchases. Purchases sign in with the encoded name and password that login hands out. */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static stubserver.StubServer.error;
import static stubserver.StubServer.ok;

class StoreApi {

    static final int PAGE = 4;
    static final long DAY = 86400;

    static void register(StubServer s) {
        final Db db = s.db;
        final Catalog c = Catalog.get();
        s.http().createContext("/covers/", Covers::handle);
        s.http().createContext("/onepay/", ex -> StubServer.send(ex, 200, "text/html; charset=utf-8",
                ("<html><body><h3>OnePay</h3><p>Giao dịch chưa được thanh toán (payment not completed).</p>"
                        + "<p>Số dư không thay đổi.</p></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));

        s.route("STORE_HOME", p -> {
            Map<String, Object> banners = new LinkedHashMap<>();
            for (String slot : new String[]{"top", "1", "2", "3"}) {
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < c.banners.size(); i++) if (c.banners.get(i).slot.equals(slot)) l.add(banner(c, i));
                banners.put(slot.equals("top") ? "banner_top" : "banner_" + slot, l);
            }
            List<Object> cates = new ArrayList<>();
            for (Catalog.Category k : c.categories) cates.add(homeCate(c, k.id, k.name, byCategory(c, k.id)));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("banner_list", banners);
            data.put("book_list", cates);
            data.put("new_hot_list", homeCate(c, "new_hot", "Sách mới & hot", byCategory(c, "new_hot")));
            data.put("new_combo_list", homeCate(c, "new_combo", "Combo mới", byCategory(c, "new_combo")));
            data.put("comming_soon_list", homeCate(c, "coming_soon", "Sắp phát hành", byCategory(c, "coming_soon")));
            Map<String, Object> r = ok();
            r.put("data", data);
            return r;
        });
        s.route("STORE_GET_CATEGORY", p -> {
            String level = p.getOrDefault("level", "");
            Catalog.Category parent = level.isEmpty() ? null : c.category(level);
            List<Object> l = new ArrayList<>();
            if (level.isEmpty() || parent != null)
                for (Catalog.Category k : level.isEmpty() ? c.categories : parent.child) l.add(Catalog.node(k));
            Map<String, Object> r = ok();
            r.put("data", l);
            return r;
        });
        s.route("STORE_GET_CATEGORY_BY_AUTHOR", p -> catesOf(c, books(c, b -> b.authors.contains(p.get("id")))));
        s.route("STORE_GET_CATEGORY_BY_PUBLISHER", p -> catesOf(c, books(c, b -> b.publishers.contains(p.get("id")))));
        s.route("STORE_BOOK_BY_CATEGORY", p -> Catalog.page(c.infos(byCategory(c, p.getOrDefault("id", ""))), p, PAGE));
        s.route("STORE_BOOK_AUTHOR", p -> Catalog.page(c.infos(books(c, b -> b.authors.contains(p.get("id"))
                && inCate(b, p.get("cate")))), p, PAGE));
        s.route("STORE_BOOK_PUBLISHER", p -> Catalog.page(c.infos(books(c, b -> b.publishers.contains(p.get("id"))
                && inCate(b, p.get("cate")))), p, PAGE));
        s.route("STORE_BOOK_FREE", p -> Catalog.page(c.infos(books(c, b -> b.price == 0)), p, PAGE));
        s.route("STORE_BEST_SELLER", p -> {
            List<Catalog.Book> l = books(c, b -> b.price > 0 && !b.preorder);
            l.sort(Comparator.comparingInt((Catalog.Book b) -> sold(db, b)).reversed());
            return Catalog.page(c.infos(l), p, PAGE);
        });
        s.route("STORE_BOOK_SEARCH", p -> {
            String key = Catalog.fold(p.getOrDefault("key", "").trim());
            return Catalog.page(c.infos(books(c, b -> !key.isEmpty() && Catalog.fold(b.name + " "
                    + c.names(c.authors, b.authors) + " " + c.names(c.publishers, b.publishers)).contains(key))), p, PAGE);
        });
        s.route("STORE_BOOK_FROM_BANNER", p -> {
            String id = p.getOrDefault("id", ""), type = p.getOrDefault("type", "");
            Catalog.Banner bn = null;
            for (Catalog.Banner b : c.banners) if (b.id.equals(id) && b.type.equals(type)) bn = b;
            final Catalog.Banner banner = bn;
            Predicate<Catalog.Book> f = "publisher".equals(type) ? b -> b.publishers.contains(id)
                    : "category".equals(type) ? b -> Catalog.inCategory(b, id)
                    : "bookinfo".equals(type) ? b -> b.id.equals(id)
                    : b -> banner != null && banner.book_ids.contains(b.id);
            return Catalog.page(c.infos(books(c, f)), p, PAGE);
        });
        s.route("STORE_FAQ", p -> {
            Map<String, Object> r = ok();
            r.put("data", c.faq);
            return r;
        });
        s.route("STORE_BOOK_DETAIL", p -> {
            Catalog.Book b = c.book(p.getOrDefault("id", ""));
            if (b == null) return error("1", "Book not found");
            Map<String, Object> d = c.info(b);
            d.put("description", b.description);
            d.put("authors", c.names(c.authors, b.authors));
            d.put("author_ids", String.join(",", b.authors));
            d.put("publishers", c.names(c.publishers, b.publishers));
            d.put("publisher_ids", String.join(",", b.publishers));
            d.put("komo_review", b.komo_review);
            d.put("expert_review", b.expert_review);
            // Readers' reviews are the comments sent with a star rating from the book's end.
            int[] stars = new int[6];
            List<Object> reviews = new ArrayList<>();
            for (Map<String, Object> k : db.comments) {
                int star = Integer.parseInt(String.valueOf(k.get("rating")));
                if (!b.id.equals(k.get("ebook_id")) || star < 1 || star > 5) continue;
                stars[star]++;
                stars[0]++;
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("comment_id", Integer.parseInt((String) k.get("id")));
                v.put("content", k.get("comment"));
                v.put("user_full_name", k.get("user_full_name"));
                v.put("title", k.get("title"));
                v.put("user_id", Integer.parseInt((String) k.get("member_id")));
                v.put("rating", star);
                v.put("vote_up", 0);
                v.put("vote_down", 0);
                v.put("time", k.get("ngay_tao"));
                reviews.add(v);
            }
            Map<String, Object> rating = new LinkedHashMap<>();
            rating.put("total", String.valueOf(stars[0]));
            rating.put("rating", stars[0] == 0 ? "0" : String.format(java.util.Locale.US, "%.1f",
                    (5.0 * stars[5] + 4 * stars[4] + 3 * stars[3] + 2 * stars[2] + stars[1]) / stars[0]));
            for (int i = 5; i >= 1; i--) rating.put("rating_" + i, String.valueOf(stars[i]));
            d.put("comment_rating", rating);
            d.put("reader_review", reviews);
            List<Object> l = new ArrayList<>();
            l.add(d);
            Map<String, Object> r = ok();
            r.put("data", l);
            return r;
        });

        s.route("STORE_BUY_BOOK", p -> {
            Db.Member m = auth(db, p.get("username"), p.get("password"));
            Catalog.Book b = c.book(p.getOrDefault("product_id", ""));
            if (m == null) return error("-1", "Wrong user name or password");
            if (b == null) return error("1", "Book not found");
            if (b.preorder) return error("-4", "This book is not released yet");
            Db.Owned o = m.books.get(b.id);
            if (o != null && ("B".equals(o.type) || "F".equals(o.type))) return error("-2", "You already own this book");
            if (m.balance < b.price) return error("-3", "Your balance is not enough");
            pay(m, b.price, "mua", b.name);
            own(m, b.id, "B", 0);
            return ok();
        });
        s.route("STORE_BUY_FREE", p -> {
            Db.Member m = auth(db, p.get("username"), p.get("password"));
            Catalog.Book b = c.book(p.getOrDefault("product_id", ""));
            if (m == null) return error("-1", "Wrong user name or password");
            if (b == null) return error("1", "Book not found");
            Db.Owned o = m.books.get(b.id);
            if (b.price == 0) {
                if (o == null || !"B".equals(o.type)) {
                    if (o == null) pay(m, 0, "mua", b.name);
                    own(m, b.id, "F", 0);
                }
            } else if (b.subscription && m.subscriberExpiry > now()) {
                if (o == null || "R".equals(o.type)) own(m, b.id, "P", 0);
            } else {
                return error("-5", b.subscription ? "Your subscription is not active" : "This book is not free");
            }
            return ok();
        });
        s.route("STORE_RENT_BOOK", p -> {
            Db.Member m = auth(db, p.get("username"), p.get("password"));
            Catalog.Book b = c.book(p.getOrDefault("product_id", ""));
            if (m == null) return error("-1", "Wrong user name or password");
            if (b == null || b.price_rent <= 0) return error("1", "This book cannot be rented");
            int days;
            try {
                days = Integer.parseInt(p.getOrDefault("day", ""));
            } catch (NumberFormatException e) {
                days = 0;
            }
            if (days <= 0) return error("1", "Wrong rental period");
            Db.Owned o = m.books.get(b.id);
            if (o != null && ("B".equals(o.type) || "F".equals(o.type))) return error("-2", "You already own this book");
            int period = "month".equals(b.rent_type) ? 30 : "week".equals(b.rent_type) ? 7 : 1;
            long price = b.price_rent * ((days + period - 1) / period);
            if (m.balance < price) return error("-3", "Your balance is not enough");
            pay(m, price, "thuê", b.name + " (" + days + " ngày)");
            long start = o != null && "R".equals(o.type) ? Math.max(o.to, now()) : now();
            own(m, b.id, "R", start + days * DAY);
            return ok();
        });
        s.route("STORE_REG_SUBSCRIBER", p -> {
            Db.Member m = auth(db, p.get("username"), p.get("password"));
            Catalog.Pkg k = c.pkg(p.getOrDefault("pkg_id", ""));
            if (m == null) return error("-1", "Wrong user name or password");
            if (k == null) return error("1", "No such package");
            if (m.balance < k.price) return error("-3", "Your balance is not enough");
            pay(m, k.price, "thuê bao", k.name);
            m.subscriberExpiry = Math.max(m.subscriberExpiry, now()) + k.months * 30 * DAY;
            return ok();
        });
        s.route("STORE_ONE_PAY_START", p -> {
            if (auth(db, p.get("user_token"), p.get("user_code")) == null) return error("-1", "Wrong user name or password");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("redirect_url", s.baseUrl() + "onepay/pay?payment=" + p.getOrDefault("payment", "")
                    + "&amount=" + p.getOrDefault("amount", "0"));
            Map<String, Object> r = ok();
            r.put("data", data);
            return r;
        });
        // Card recharges: billing is not rebuilt, so a card is never accepted and the balance stays.
        s.route("URL_RECHARGE_KOMO_CARD", p -> recharge(db, p));
        s.route("URL_RECHARGE_MOBI_CARD", p -> recharge(db, p));
        s.route("STORE_TRANS_HISTORY", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null || !Db.encodePassword(m.password).equals(p.get("password"))) return error("-1", "Wrong user name or password");
            List<Db.Trans> l = new ArrayList<>(m.transactions);
            Collections.reverse(l); // newest first, also within one second
            l.sort(Comparator.comparingLong((Db.Trans t) -> t.time).reversed());
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
            List<Object> rows = new ArrayList<>();
            for (Db.Trans t : l) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_id", m.id);
                row.put("amount", String.valueOf(t.amount));
                row.put("trans_date", f.format(new Date(t.time * 1000)));
                row.put("trans_type", t.type);
                row.put("trans_description", t.description);
                rows.add(row);
            }
            return Catalog.page(rows, p, 10);
        });
    }

    private static Map<String, Object> recharge(Db db, Map<String, String> p) {
        if (!db.members.containsKey(p.getOrDefault("member_id", ""))) return error("-1", "Wrong user name or password");
        if (p.getOrDefault("card_code", "").isEmpty()) return error("1", "Card code is required");
        return error("2", "The card could not be charged: card payments are not available");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Db.Member auth(Db db, String user, String pass) {
        Db.Member m = db.byEncodedName(user == null ? "" : user);
        return m != null && Db.encodePassword(m.password).equals(pass) ? m : null;
    }

    private static void pay(Db.Member m, long price, String type, String what) {
        m.balance -= price;
        Db.Trans t = new Db.Trans();
        t.time = now();
        t.amount = -price;
        t.type = type;
        t.description = what;
        m.transactions.add(t);
    }

    private static void own(Db.Member m, String bookId, String type, long to) {
        Db.Owned o = new Db.Owned();
        o.bookId = bookId;
        o.type = type;
        o.from = now();
        o.to = to;
        m.books.put(bookId, o);
    }

    private static boolean inCate(Catalog.Book b, String cate) {
        return cate == null || cate.isEmpty() || Catalog.inCategory(b, cate);
    }

    static List<Catalog.Book> books(Catalog c, Predicate<Catalog.Book> f) {
        return c.books.stream().filter(f).collect(Collectors.toList());
    }

    /** Books of a category id, or of the home lists "new_hot" (newest released), "new_combo", "coming_soon". */
    static List<Catalog.Book> byCategory(Catalog c, String id) {
        Comparator<Catalog.Book> newest = Comparator.comparing((Catalog.Book b) -> b.date).reversed();
        if (id.equals("new_hot"))
            return books(c, b -> !b.preorder && !b.combo).stream().sorted(newest).limit(PAGE).collect(Collectors.toList());
        if (id.equals("new_combo")) return books(c, b -> b.combo).stream().sorted(newest).collect(Collectors.toList());
        if (id.equals("coming_soon")) return books(c, b -> b.preorder);
        return books(c, b -> Catalog.inCategory(b, id));
    }

    private static int sold(Db db, Catalog.Book b) {
        int n = b.sold;
        for (Db.Member m : db.members.values()) {
            Db.Owned o = m.books.get(b.id);
            if (o != null && "B".equals(o.type)) n++;
        }
        return n;
    }

    private static Map<String, Object> homeCate(Catalog c, String id, String name, List<Catalog.Book> l) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cate_id", id);
        m.put("cate_name", name);
        m.put("books", c.infos(l.subList(0, Math.min(PAGE, l.size()))));
        return m;
    }

    private static Map<String, Object> banner(Catalog c, int i) {
        Catalog.Banner b = c.banners.get(i);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id);
        m.put("title", b.title);
        m.put("image_url", Covers.url("banner" + (i + 1)));
        m.put("type", b.type);
        return m;
    }

    /** The categories (with no children) the given books sit in, in catalog order. */
    private static Map<String, Object> catesOf(Catalog c, List<Catalog.Book> l) {
        Set<String> ids = new LinkedHashSet<>();
        for (Catalog.Book b : l) ids.add(b.category_id);
        List<Object> data = new ArrayList<>();
        for (Catalog.Category k : c.categories) {
            if (ids.contains(k.id)) data.add(leaf(k));
            for (Catalog.Category sub : k.child) if (ids.contains(sub.id)) data.add(leaf(sub));
        }
        Map<String, Object> r = ok();
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> leaf(Catalog.Category k) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.id);
        m.put("name", k.name);
        m.put("child", new ArrayList<>());
        return m;
    }
}
