/* Library calls of the replacement backend (stubs/server): the member's book list, download addresses and
 * the book files, removing a book, reading hits, push ids and the notes/highlights sync.
 * Book files: at start-up each catalog book becomes an EPUB 2 (OPF, NCX, one XHTML page a chapter,
 * dc:identifier urn:uuid:...) from the texts in stubs/server/data; a member downloads it as the app opens it
 * (Common.decryptBook): Blowfish (ECB/PKCS5, the member's private key) over the Base64 text of the EPUB. */
package stubserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import static stubserver.StubServer.error;
import static stubserver.StubServer.ok;

class LibraryApi {

    /** Plain EPUBs by book id, and encrypted copies by private key + "/" + book id. */
    private static final Map<String, byte[]> epubs = new ConcurrentHashMap<>(), files = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        final Db db = s.db;
        final Catalog c = Catalog.get();
        for (Catalog.Book b : c.books) epubs.computeIfAbsent(b.id, id -> epub(c, b));

        s.http().createContext("/books/", ex -> {
            String[] part = ex.getRequestURI().getPath().substring("/books/".length()).replace(".epub", "").split("/");
            byte[] body = null;
            synchronized (db) {
                Db.Member m = part.length == 2 ? db.members.get(part[0]) : null;
                Db.Owned o = m == null ? null : m.books.get(part[1]);
                if (o != null && o.usable(m, StoreApi.now())) body = file(m, part[1]);
            }
            if (body == null) StubServer.send(ex, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
            else StubServer.send(ex, 200, "application/epub+zip", body);
        });

        s.route("URL_BOOK_LIST", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            List<Object> l = new ArrayList<>();
            for (Db.Owned o : m.books.values()) {
                Catalog.Book b = c.book(o.bookId);
                Catalog.Category k = c.category(b.category_id);
                Map<String, Object> e = new java.util.LinkedHashMap<>();
                e.put("author", c.names(c.authors, b.authors));
                e.put("title", b.name);
                e.put("category", k == null ? "" : k.name);
                e.put("id", b.id);
                e.put("image", Covers.url(b.id));
                e.put("revision", b.revision);
                e.put("url", "");
                e.put("avail_from", o.from);
                e.put("avail_to", "P".equals(o.type) ? m.subscriberExpiry : o.to);
                e.put("from_user_id", 0);
                e.put("message", "");
                e.put("from_user", "");
                e.put("type", o.type);
                e.put("is_deleted", o.deleted);
                l.add(e);
            }
            Map<String, Object> r = ok();
            r.put("books", l);
            return r;
        });
        StubServer.Route download = p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            Db.Device d = m.devices.get(p.getOrDefault("device_id", ""));
            if (d != null && !d.active) return error("1004", "This device is deactivated");
            String id = p.getOrDefault("book_id", "");
            Db.Owned o = m.books.get(id);
            if (o == null || !o.usable(m, StoreApi.now())) return error("1003", "You do not own this book");
            o.deleted = 0;
            Map<String, Object> r = ok();
            r.put("encrypt_book_url", s.baseUrl() + "books/" + m.id + "/" + id + ".epub");
            r.put("file_size", String.valueOf(file(m, id).length));
            r.put("public_key", Db.encodePassword(m.privateKey));
            return r;
        };
        s.route("URL_DOWNLOADBOOK", download);
        s.route("URL_DOWNLOADBOOK_NOCACHE", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m != null) files.remove(m.privateKey + "/" + p.getOrDefault("book_id", ""));
            return download.handle(p);
        });
        s.route("URL_REMOVE_BOOK", p -> {
            Db.Owned o = owned(db, p);
            if (o == null) return error("1003", "You do not own this book");
            o.deleted = 1;
            return ok();
        });
        s.route("URL_UPDATE_HIT", p -> {
            Db.Owned o = owned(db, p);
            if (o == null) return error("1003", "You do not own this book");
            try {
                o.readPercent = Integer.parseInt(p.getOrDefault("read_percent", "0"));
            } catch (NumberFormatException e) {
                return error("1", "Wrong read_percent");
            }
            return ok();
        });
        s.route("URL_REG_PUSHID", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            Db.Device d = m.devices.computeIfAbsent(p.getOrDefault("device_id", ""), k -> new Db.Device());
            d.id = p.getOrDefault("device_id", "");
            d.pushId = p.getOrDefault("push_id", "");
            return ok();
        });
        s.route("URL_SYNC_METADATA", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            if (m == null) return error("1007", "Wrong user");
            m.metadata = mergeMetadata(m.metadata, p.getOrDefault("metadata", ""));
            Map<String, Object> r = ok();
            r.put("metadata", m.metadata);
            return r;
        });
    }

    private static Db.Owned owned(Db db, Map<String, String> p) {
        Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
        return m == null ? null : m.books.get(p.getOrDefault("book_id", ""));
    }

    /** The book file for a member: Blowfish(member's private key) over Base64(EPUB). */
    static byte[] file(Db.Member m, String bookId) {
        return files.computeIfAbsent(m.privateKey + "/" + bookId, k -> {
            try {
                Cipher ci = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
                ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m.privateKey.getBytes(StandardCharsets.UTF_8), "Blowfish"));
                return ci.doFinal(Base64.getEncoder().encode(epubs.get(bookId)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The identifier a book's EPUB carries (without "urn:uuid:"), the same on every start. */
    static String uuid(String bookId) {
        return UUID.nameUUIDFromBytes(("stubserver-book-" + bookId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static byte[] epub(Catalog c, Catalog.Book b) {
        List<List<String>> chapters = c.texts.getOrDefault(b.id, new ArrayList<>());
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(mime);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" "
                    + "media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int i = 1; i <= chapters.size(); i++) {
                String title = Catalog.xml(chapters.get(i - 1).get(0));
                StringBuilder body = new StringBuilder();
                for (String para : chapters.get(i - 1).get(1).split("\n")) body.append("<p>").append(Catalog.xml(para)).append("</p>\n");
                put(zip, "OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>" + title + "</title></head>\n<body><h2>" + title + "</h2>\n" + body + "</body></html>");
                items.append("<item id=\"chapter").append(i).append("\" href=\"chapter").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"chapter").append(i).append("\"/>");
                nav.append("<navPoint id=\"navPoint-").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(title).append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>\n");
            }
            String id = "urn:uuid:" + uuid(b.id), name = Catalog.xml(b.name);
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "unique-identifier=\"BookId\" version=\"2.0\">\n<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:opf=\"http://www.idpf.org/2007/opf\"><dc:identifier id=\"BookId\" opf:scheme=\"UUID\">" + id + "</dc:identifier>"
                    + "<dc:title>" + name + "</dc:title><dc:creator opf:role=\"aut\">" + Catalog.xml(c.names(c.authors, b.authors))
                    + "</dc:creator><dc:publisher>" + Catalog.xml(c.names(c.publishers, b.publishers)) + "</dc:publisher>"
                    + "<dc:language>vi</dc:language></metadata>\n<manifest><item id=\"ncx\" href=\"toc.ncx\" "
                    + "media-type=\"application/x-dtbncx+xml\"/>" + items + "</manifest>\n<spine toc=\"ncx\">" + spine + "</spine>\n</package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"" + id + "\"/><meta name=\"dtb:depth\" content=\"1\"/>"
                    + "<meta name=\"dtb:totalPageCount\" content=\"0\"/><meta name=\"dtb:maxPageNumber\" content=\"0\"/></head>"
                    + "<docTitle><text>" + name + "</text></docTitle>\n<navMap>\n" + nav + "</navMap></ncx>");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Merges the app's sync XML (XMLHandler: ArrayOfBookMetadata of BookMetadata (UUID, revision) holding
     * Highlights/HL and Notes/N/ST, each with Id, LastModified, Deleted) into what the server kept: a new
     * book or item is added; a kept item is replaced when the sent one is newer or newly deleted.
     */
    static String mergeMetadata(String kept, String sent) throws Exception {
        if (sent == null || sent.trim().isEmpty()) return kept;
        Document in = parse(sent);
        if (kept == null || kept.isEmpty()) return write(in);
        Document out = parse(kept);
        for (Element book : children(in.getDocumentElement(), "BookMetadata")) {
            Element mine = null;
            for (Element k : children(out.getDocumentElement(), "BookMetadata")) if (bookKey(k).equals(bookKey(book))) mine = k;
            if (mine == null) {
                out.getDocumentElement().appendChild(out.importNode(book, true));
                continue;
            }
            mergeItems(out, mine, book, "Highlights", "HL", null);
            mergeItems(out, mine, book, "Notes", "N", "ST");
        }
        return write(out);
    }

    private static void mergeItems(Document out, Element mine, Element sent, String list, String item, String inner) {
        for (Element sentList : children(sent, list)) {
            Element myList = children(mine, list).isEmpty() ? null : children(mine, list).get(0);
            if (myList == null) {
                mine.appendChild(out.importNode(sentList, true));
                continue;
            }
            for (Element it : children(sentList, item)) {
                Element st = inner == null ? it : first(it, inner);
                Element match = null;
                for (Element k : children(myList, item)) {
                    Element kst = inner == null ? k : first(k, inner);
                    if (st != null && kst != null && text(kst, "Id").equals(text(st, "Id"))) match = k;
                }
                if (match == null) {
                    myList.appendChild(out.importNode(it, true));
                } else {
                    Element kst = inner == null ? match : first(match, inner);
                    boolean newer = number(text(kst, "LastModified")) < number(text(st, "LastModified"));
                    boolean deleted = "true".equals(text(st, "Deleted")) && !"true".equals(text(kst, "Deleted"));
                    if (newer || deleted) myList.replaceChild(out.importNode(it, true), match);
                }
            }
        }
    }

    private static String bookKey(Element book) {
        String rev = book.hasAttribute("revision") ? book.getAttribute("revision") : text(book, "revision");
        return text(book, "UUID") + "_" + rev;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> l = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) l.add((Element) n);
        return l;
    }

    private static Element first(Element parent, String name) {
        List<Element> l = children(parent, name);
        return l.isEmpty() ? null : l.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String write(Document d) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }
}
