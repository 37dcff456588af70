/* Account calls of the replacement backend (stubs/server): register, log in, reset password, account info,
 * user status per device, app version. */
package stubserver;

import java.util.Map;

import static stubserver.StubServer.error;
import static stubserver.StubServer.ok;

class AccountApi {

    static void register(StubServer s) {
        final Db db = s.db;
        s.route("URL_GETLASTEST_VERSION", p -> {
            Map<String, Object> r = ok();
            r.put("v_android", String.valueOf(db.androidVersion));
            return r;
        });
        s.route("URL_REGISTER", p -> {
            String email = p.getOrDefault("email", "").trim();
            if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) return error("1", "Email and password are required");
            if (db.byEmail(email) != null) return error("1", "Email already registered");
            Db.Member m = db.register(email, p.get("password"), p.getOrDefault("full_name", ""));
            Map<String, Object> r = ok();
            r.put("member_id", m.id);
            return r;
        });
        s.route("URL_LOGIN", p -> {
            Db.Member m = db.byEmail(p.getOrDefault("email", ""));
            if (m == null) return error("1007", "Wrong user name");
            if (!m.password.equals(p.get("password"))) return error("1008", "Wrong password");
            String deviceId = p.getOrDefault("device_id", "");
            if (!deviceId.isEmpty()) { // logging in adds the device, or registers it again, as the app describes it
                Db.Device d = m.devices.computeIfAbsent(deviceId, k -> new Db.Device());
                d.id = deviceId;
                d.active = true;
                d.os = p.getOrDefault("device_os", "");
                d.osVer = p.getOrDefault("device_ver", "");
                d.name = p.getOrDefault("device_name", "");
                db.lastUserOfDevice.put(deviceId, m.email);
            }
            Map<String, Object> r = ok();
            r.put("username", Db.encodeName(m.email));
            r.put("password", Db.encodePassword(m.password));
            r.put("member_id", m.id);
            r.put("private_key", m.privateKey);
            return r;
        });
        s.route("URL_FORGOT_PASSWORD", p -> db.byEmail(p.getOrDefault("username", "")) == null
                ? error("1", "Email not found") : ok());
        s.route("URL_GETLASTEST_USERNAME", p -> {
            Map<String, Object> r = ok();
            r.put("user_name", db.lastUserOfDevice.getOrDefault(p.getOrDefault("device_id", ""), ""));
            return r;
        });
        s.route("URL_GETACCOUNTINFO", p -> {
            Db.Member m = db.byEncodedName(p.getOrDefault("email", ""));
            if (m == null) return error("1007", "Wrong user name");
            if (!Db.encodePassword(m.password).equals(p.get("password"))) return error("1008", "Wrong password");
            Map<String, Object> r = ok();
            r.put("member_id", m.id);
            r.put("name", m.name);
            r.put("email", m.email);
            r.put("balance", String.valueOf(m.balance));
            r.put("reg_date", new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(m.regDate * 1000)));
            r.put("url_avatar", "");
            r.put("subscriber_expiry", m.subscriberExpiry == 0 ? "" : String.valueOf(m.subscriberExpiry));
            return r;
        });
        s.route("URL_GETUSERSTATUS", p -> {
            Db.Member m = db.members.get(p.getOrDefault("member_id", ""));
            Map<String, Object> r = ok();
            Db.Device d = m == null ? null : m.devices.get(p.getOrDefault("device_id", ""));
            r.put("status", m == null || d == null ? "1" : m.locked ? "4" : d.active ? "0" : "2");
            if (d != null) {
                d.appVer = p.getOrDefault("app_ver", "");
                d.os = p.getOrDefault("device_os", "");
                d.osVer = p.getOrDefault("device_ver", "");
                d.name = p.getOrDefault("device_name", "");
                d.model = p.getOrDefault("device_model", "");
            }
            return r;
        });
    }
}
