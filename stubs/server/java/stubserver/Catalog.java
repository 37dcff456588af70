/* The store catalog of the replacement backend (stubs/server), read once from stubs/server/data (catalog.json,
 * texts.json; the system property "stubserver.data" names another folder), with the helpers the store and
 * library calls share: look-ups, 0-based paging, accent-free matching and the book objects the app maps. */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

    public static class Category {
        public String id, name;
        public List<Category> child = new ArrayList<>();
    }

    public static class Named {
        public String id, name;
    }

    public static class Book {
        public String id, name, category_id, date = "", description = "", komo_review = "", expert_review = "";
        public String rent_type = "day", revision = "1", color = "#336699";
        public List<String> authors = new ArrayList<>(), publishers = new ArrayList<>();
        public long price, price_old, price_rent;
        /** preorder: coming soon; combo: a bundle; subscription: readable through a subscription package. */
        public boolean preorder, combo, subscription;
        public int sold;
    }

    public static class Banner {
        public String id, title, type, slot, color;
        public List<String> book_ids = new ArrayList<>();
    }

    public static class Pkg {
        public String id, name;
        public int months;
        public long price;
    }

    public static class Faq {
        public String title, content;
    }

    public List<Category> categories = new ArrayList<>();
    public List<Named> authors = new ArrayList<>(), publishers = new ArrayList<>();
    public List<Book> books = new ArrayList<>();
    public List<Banner> banners = new ArrayList<>();
    public List<Pkg> packages = new ArrayList<>();
    public List<Faq> faq = new ArrayList<>();
    /** Book id -> chapters, each [title, text with one paragraph a line]. */
    public transient Map<String, List<List<String>>> texts = new LinkedHashMap<>();

    private static Catalog instance;

    public static synchronized Catalog get() {
        if (instance == null) {
            File dir = new File(System.getProperty("stubserver.data", "stubs/server/data"));
            try {
                instance = StubServer.GSON.fromJson(read(new File(dir, "catalog.json")), Catalog.class);
                instance.texts = StubServer.GSON.fromJson(read(new File(dir, "texts.json")),
                        new com.google.gson.reflect.TypeToken<Map<String, List<List<String>>>>() { }.getType());
            } catch (IOException e) {
                throw new IllegalStateException("catalog data missing in " + dir.getAbsolutePath(), e);
            }
        }
        return instance;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public Book book(String id) {
        for (Book b : books) if (b.id.equals(id)) return b;
        return null;
    }

    public Category category(String id) {
        for (Category c : categories) {
            if (c.id.equals(id)) return c;
            for (Category s : c.child) if (s.id.equals(id)) return s;
        }
        return null;
    }

    public Pkg pkg(String id) {
        for (Pkg p : packages) if (p.id.equals(id)) return p;
        return null;
    }

    public static Named named(List<Named> list, String id) {
        for (Named n : list) if (n.id.equals(id)) return n;
        return null;
    }

    /** A book is in a category when it sits in it or in one of its subcategories ("1" holds "1-2"). */
    public static boolean inCategory(Book b, String cateId) {
        return b.category_id.equals(cateId) || b.category_id.startsWith(cateId + "-");
    }

    public String names(List<Named> list, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            Named n = named(list, id);
            if (n != null) sb.append(sb.length() > 0 ? ", " : "").append(n.name);
        }
        return sb.toString();
    }

    /** Lower case without accents ("Đỗ Hải" -> "do hai"), for searching. */
    public static String fold(String s) {
        String d = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.replace('đ', 'd').replace('Đ', 'D').toLowerCase();
    }

    /** Reply with page p.get("page") (0-based, default 0) of the list as `data`; past the end it is empty. */
    public static Map<String, Object> page(List<?> all, Map<String, String> p, int size) {
        int page;
        try {
            page = Math.max(0, Integer.parseInt(p.getOrDefault("page", "0")));
        } catch (NumberFormatException e) {
            page = 0;
        }
        int from = Math.min(all.size(), page * size);
        Map<String, Object> r = StubServer.ok();
        r.put("data", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return r;
    }

    /** A book as a store list entry (BookInfoModel): every field it maps. */
    public Map<String, Object> info(Book b) {
        Map<String, Object> m = new LinkedHashMap<>();
        Category c = category(b.category_id);
        m.put("id", b.id);
        m.put("name", b.name);
        m.put("url", "");
        m.put("category", c == null ? "" : c.name);
        m.put("category_id", b.category_id);
        m.put("revision", b.revision);
        m.put("cover_img", Covers.url(b.id));
        m.put("price", String.valueOf(b.price));
        m.put("price_old", String.valueOf(b.price_old));
        m.put("price_rent", String.valueOf(b.price_rent));
        m.put("rent_type", b.rent_type);
        m.put("object_type", "book");
        m.put("type", b.subscription ? "P" : "B");
        m.put("preorder", b.preorder);
        m.put("copy_expired", false);
        return m;
    }

    public List<Object> infos(List<Book> list) {
        List<Object> r = new ArrayList<>();
        for (Book b : list) r.add(info(b));
        return r;
    }

    /** A category node with its children (BookCategoryModel). */
    public static Map<String, Object> node(Category c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("name", c.name);
        List<Object> kids = new ArrayList<>();
        for (Category k : c.child) kids.add(node(k));
        m.put("child", kids);
        return m;
    }

    public static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
