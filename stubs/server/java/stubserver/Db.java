/* In-memory state of the replacement backend (stubs/server): members, their devices and what they own. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Db {

    public static class Device {
        public String id, name = "", model = "", os = "", appVer = "";
        public boolean active = true;
        public String pushId = "";
        public String osVer = "";
        public final long regDate = System.currentTimeMillis() / 1000;
    }

    public static class Member {
        public String id, email, name, password, privateKey;
        public long balance;
        public boolean locked;
        public long subscriberExpiry;
        public final long regDate = System.currentTimeMillis() / 1000;
        public final Map<String, Device> devices = new LinkedHashMap<>();
        /** Books the member holds, by book id. */
        public final Map<String, Owned> books = new LinkedHashMap<>();
        public final List<Trans> transactions = new ArrayList<>();
        /** The member's highlights and notes as the app's sync XML (ArrayOfBookMetadata), "" for none. */
        public String metadata = "";
    }

    /** One book in a member's library. type: B bought, F free, R rented, P through the subscription. Times in seconds. */
    public static class Owned {
        public String bookId, type;
        public long from, to;
        public int deleted, readPercent;

        /** Rentals end at their end date, subscription books with the member's subscription. */
        public boolean usable(Member m, long nowSec) {
            return "R".equals(type) ? to > nowSec : !"P".equals(type) || m.subscriberExpiry > nowSec;
        }
    }

    /** One transaction: amount below 0 for a payment; type as the app labels it ("mua", "thuê", "thuê bao", "nạp tiền"). */
    public static class Trans {
        public long time;
        public long amount;
        public String type, description;
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    /** Members' comments (with the book and star rating when sent from a book's end) and the staff's replies. */
    public final List<Map<String, Object>> comments = new ArrayList<>();
    /** The last member name that logged in from each device. */
    public final Map<String, String> lastUserOfDevice = new LinkedHashMap<>();
    public int androidVersion = 1;
    private int nextId = 1000;

    public Member register(String email, String password, String name) {
        Member m = new Member();
        m.id = String.valueOf(nextId++);
        m.email = email;
        m.name = name;
        m.password = password;
        m.privateKey = UUID.randomUUID().toString().replace("-", "");
        members.put(m.id, m);
        return m;
    }

    /** For tests: sets a member's balance (billing is not rebuilt). */
    public void setBalance(String memberId, long amount) {
        members.get(memberId).balance = amount;
    }

    public Member byEmail(String email) {
        for (Member m : members.values()) if (m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    /** The member whose encoded user name (as login hands it out) is given, or null. */
    public Member byEncodedName(String encoded) {
        for (Member m : members.values()) if (encodeName(m.email).equals(encoded)) return m;
        return null;
    }

    public static String encodeName(String email) {
        return Base64.getEncoder().encodeToString(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }

    public static String encodePassword(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<Object> list() {
        return new ArrayList<>();
    }
}
