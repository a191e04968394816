// Stands in for the merchant app's backend (/mobile/biz/..., which can't be reached): a small
// in-memory server on 127.0.0.1 built on the JDK's HttpServer and org.json. It answers every path
// the app calls (see the table in routes()), keeps its state in memory (Seed) and serves its own
// images under /img/. Run standalone: java backend.BackendServer [port] (default 8090).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Seed.*;

public class BackendServer {
    interface Api { JSONObject call(Req r) throws Exception; }

    /** One request: its params (query + body), the uploaded file, this server's base URL and the caller. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        byte[] file; String base; int mid; Session s; Employee e;
        String s(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        int i(String k, int def) { try { return Integer.parseInt(s(k)); } catch (Exception x) { return def; } }
    }
    static class Session { int emp, store; }
    static class Device { int mid; String equ, auth; }

    // Devices live for the JVM, so an app that handshook once (it never does again) still works
    // against a server restarted in the same JVM.
    private static final Map<Integer, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, Device> DEVICES_BY_EQU = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_MID = new AtomicInteger(10000);
    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final byte[] TINY_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final List<String> OPEN = Arrays.asList(
            "open", "update", "user/info", "user/reset_password", "user/change_phone", "user/logout");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Seed db = new Seed(LocalDateTime.now());
    private final Map<String, Api> api = new HashMap<>();
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(), lastCode = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int uploads;
    /** Tests: the next answer to a path (e.g. "update"), given once after the device check. */
    public final Map<String, JSONObject> next = new ConcurrentHashMap<>();

    private BackendServer(int port) throws Exception {
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port) {
        try { return new BackendServer(port); } catch (Exception e) { throw new RuntimeException(e); }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public synchronized String verificationCode(String phone) { return lastCode.get(phone); }

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("backend on " + b.url());
    }

    // ---------------------------------------------------------------- the table of paths

    private void routes() {
        api.put("response", this::handshake);
        api.put("open", r -> ok(null));
        api.put("update", r -> ok(null).put("Type", 0).put("Version", "").put("Description", "").put("URL", ""));
        api.put("user/info", this::userInfo);
        api.put("user/reset_password", this::sendCode);
        api.put("user/change_phone", this::signIn);
        api.put("user/logout", r -> { sessions.remove(r.mid); return ok(null); });
        api.put("user/store_list", r -> {
            JSONArray a = new JSONArray();
            for (Store st : stores(r.e)) a.put(store(r, st));
            return ok(a);
        });
        api.put("user/bind_store", r -> {
            Store st = find(stores(r.e), r.i("store_id", -1));
            if (st == null) return err("无效的门店");
            r.s.store = st.id;
            return ok(null);
        });
        api.put("store/info", r -> {
            Store st = find(db.stores, r.i("store_id", -1));
            return st == null ? err("门店不存在") : ok(store(r, st));
        });
        api.put("user/my_order", this::myOrder);
        api.put("user/my_order_list", this::myOrderList);
        api.put("order/list", r -> {
            List<Order> all = orders(r.s.store);
            List<JSONObject> rows = new ArrayList<>();
            for (Order o : all)
                if (dates(o.created.toLocalDate(), r.s("start"), r.s("end")) && match(r.s("keyword"), o)
                        && (r.s("status").isEmpty() || r.s("status").equals(String.valueOf(o.status)))
                        && o.m.phone.contains(r.s("phone")) && o.car.license.contains(r.s("license")))
                    rows.add(orderRow(r, o));
            return page(r, rows, all.size(), "Order_ID");
        });
        api.put("order/info", this::orderInfo);
        api.put("member/list", this::memberList);
        api.put("member/brand_list", this::brandList);
        api.put("member/info", this::memberInfo);
        api.put("member/order_list", r -> {
            List<JSONObject> rows = new ArrayList<>();
            int total = 0;
            for (Order o : orders(-1))
                if (o.m.id.equals(r.s("user_id"))) { total++; if (match(r.s("keywords"), o)) rows.add(orderRow(r, o)); }
            return page(r, rows, total, "Order_ID");
        });
        api.put("employee/list", r -> {
            List<JSONObject> rows = new ArrayList<>();
            List<Employee> all = new ArrayList<>(db.employees.values());
            all.sort(Comparator.comparingInt((Employee e) -> e.id).reversed());
            for (Employee e : all)
                if (has(r.s("keyword"), e.name, e.phone, e.position)) rows.add(employee(r, e));
            return page(r, rows, all.size(), "Employee_ID");
        });
        api.put("employee/info", this::employeeInfo);
        api.put("employee/edit", this::employeeEdit);
        api.put("employee/delete", r -> {
            int id = r.i("employee_id", -1);
            if (!db.employees.containsKey(id)) return err("员工不存在");
            if (id == r.e.id) return err("不能删除自己");
            db.employees.remove(id);
            return ok(null);
        });
        api.put("employee/photo", r -> {
            Employee e = db.employees.get(r.i("employee_id", -1));
            if (e == null) return err("员工不存在");
            if (r.file == null || r.file.length == 0) return err("没有收到图片");
            boolean jpeg = r.file.length > 1 && (r.file[0] & 0xff) == 0xff && (r.file[1] & 0xff) == 0xd8;
            e.photo = "/img/upload/e" + e.id + "-" + (++uploads) + (jpeg ? ".jpg" : ".png");
            images.put(e.photo, r.file);
            return ok(null);
        });
        api.put("store/service_list", r -> {
            int store = r.i("store_id", -1) > 0 ? r.i("store_id", -1) : r.s.store, grade = r.i("service_grade", -1);
            List<Service> all = new ArrayList<>();
            for (Service x : db.services) if (x.store == store) all.add(x);
            all.sort(Comparator.comparingInt((Service x) -> x.grade).thenComparingInt(x -> x.id));
            List<JSONObject> rows = new ArrayList<>();
            for (Service x : all) if (grade <= 0 || x.grade == grade) rows.add(service(x));
            return page(r, rows, all.size(), "Service_ID");
        });
        api.put("store/service_info", r -> {
            Service x = service(r.i("service_id", -1));
            return x == null ? err("服务不存在") : ok(service(x));
        });
        api.put("store/service_edit", this::serviceEdit);
        api.put("user/bank_trade_list", r -> {
            // trade_type (always 50 from the app) and trade_flag (-1) mean the whole wallet list.
            List<JSONObject> rows = new ArrayList<>();
            for (int i = db.trades.size() - 1; i >= 0; i--) {
                Trade t = db.trades.get(i);
                if (dates(t.day, r.s("start"), r.s("end")))
                    rows.add(o("Trade_ID", t.id, "ReportDay", t.day.toString(), "Trade_Type", t.type,
                            "Trade_Amt", money(t.amt), "Bank_Amt", money(t.balance)));
            }
            return page(r, rows, db.trades.size(), "Trade_ID");
        });
        api.put("im/conversation_list", r -> {
            JSONArray a = new JSONArray();
            List<Conversation> all = new ArrayList<>(db.conversations);
            all.sort(Comparator.comparing((Conversation c) -> c.updated).reversed());
            for (Conversation c : all) if (c.emp == r.e.id) a.put(conversation(r, c));
            return ok(a);
        });
        api.put("im/conversation_info", this::conversationInfo);
    }

    // ---------------------------------------------------------------- handlers

    private JSONObject handshake(Req r) throws Exception {
        String equ = r.s("equ_c");
        if (equ.isEmpty()) return err("设备编号不能为空");
        Device d = DEVICES_BY_EQU.computeIfAbsent(equ, k -> {
            Device n = new Device();
            n.mid = NEXT_MID.incrementAndGet(); n.equ = k; n.auth = String.format("%016x", random.nextLong());
            DEVICES.put(n.mid, n);
            return n;
        });
        return ok(null).put("mid", d.mid).put("auth_c", d.auth);
    }

    private JSONObject userInfo(Req r) throws Exception {
        if (r.e == null) return ok(o("Merchant_ID", -1, "Employee_ID", -1, "Store_ID", -1, "RightCodeList", new JSONArray()));
        Employee e = r.e;
        Store st = find(db.stores, r.s.store);
        String today = LocalDate.now().toString();
        int count = 0, fresh = 0, pay = 0;
        for (Member m : db.members)
            if (m.store == r.s.store) {
                count++;
                if (m.created.toLocalDate().toString().equals(today)) fresh++;
                for (Order o : db.orders) if (o.m == m) { pay++; break; }
            }
        double bank = db.trades.isEmpty() ? 0 : db.trades.get(db.trades.size() - 1).balance;
        return ok(o("Merchant_ID", Seed.MERCHANT, "Employee_ID", e.id, "Store_ID", r.s.store, "Store_Name", st == null ? "" : st.name,
                "RealName", e.name, "Employee_Phone", e.phone, "Merchant_Phone", Seed.MERCHANT_PHONE,
                "IsMaster", e.master ? 1 : 0, "RightCode", e.master ? "Master" : String.join(",", e.rights), "Company", Seed.COMPANY,
                "Province_ID", 44, "Province_Name", "广东省", "City_ID", 4401, "City_Name", "广州市", "County_ID", 440106, "County_Name", "天河区",
                "Bank_Amt", bank, "Left_Amt", bank, "Left_Count", 0,
                "Member_Count", count, "Member_New", fresh, "Member_Pay", pay, "RightCodeList", rights(e)));
    }

    private JSONObject sendCode(Req r) throws Exception {
        String phone = r.s("phone");
        if (r.i("merchant_id", -1) != Seed.MERCHANT) return err("商户编号不存在");
        if (employee(phone) == null) return err("该手机号不是本商户的员工");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(Seed.MERCHANT + "|" + phone, code);
        lastCode.put(phone, code);
        System.out.println("verification code for " + phone + ": " + code);
        return ok("");
    }

    private JSONObject signIn(Req r) throws Exception {
        String phone = r.s("phone"), key = r.i("merchant_id", -1) + "|" + phone, code = codes.get(key);
        Employee e = employee(phone);
        if (code == null || e == null) return err("请先获取验证码");
        if (!md5(md5(code)).equals(r.s("password"))) return err("验证码错误");
        codes.remove(key);
        Session s = new Session();
        s.emp = e.id;
        s.store = e.stores.isEmpty() ? -1 : e.stores.get(0);
        sessions.put(r.mid, s);
        return ok(null);
    }

    private JSONObject myOrder(Req r) throws Exception {
        LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
        JSONArray list = new JSONArray();
        double inToday = 0, inYesterday = 0;
        int nToday = 0, nYesterday = 0;
        for (Order o : orders(r.s.store)) {
            LocalDate d = o.created.toLocalDate();
            if (d.equals(today)) { list.put(orderRow(r, o)); inToday += o.income; nToday++; }
            if (d.equals(yesterday)) { inYesterday += o.income; nYesterday++; }
        }
        return ok(o("Order_List", list, "Income", o(
                "Today", o("Income_Amt", round(inToday), "Order_Count", String.valueOf(nToday)),
                "Yesterday", o("Income_Amt", round(inYesterday), "Order_Count", String.valueOf(nYesterday)))));
    }

    private JSONObject myOrderList(Req r) throws Exception {
        Map<String, double[]> days = new LinkedHashMap<>(); // day -> income, count, care, service
        for (Order o : orders(r.s.store)) {
            LocalDate d = o.created.toLocalDate();
            if (!dates(d, r.s("start"), r.s("end")) || !match(r.s("keyword"), o)) continue;
            double[] v = days.computeIfAbsent(d.toString(), k -> new double[4]);
            v[0] += o.income; v[1]++; v[o.grade == 1 ? 2 : 3]++;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> d : days.entrySet()) {
            double[] v = d.getValue();
            rows.add(o("ReportDay", d.getKey(), "ReportDay_Text", d.getKey(), "Total_Amt", round(v[0]), "Order_Count", (int) v[1],
                    "Order_Maintenance_Count", (int) v[2], "Order_Service_Count", (int) v[3],
                    "Report_ID", Integer.parseInt(d.getKey().replace("-", ""))));
        }
        return page(r, rows, rows.size(), "Report_ID");
    }

    private JSONObject orderInfo(Req r) throws Exception {
        Order o = null;
        for (Order x : db.orders) if (x.id.equals(r.s("order_id"))) o = x;
        if (o == null) return err("订单不存在");
        Store st = find(db.stores, o.store);
        JSONArray items = new JSONArray();
        if (o.grade == 1) {
            items.put(o("Icon", r.base + "/img/icon/oil.png", "Maintenance_Name", "机油", "Total_Amt", money(o.amt - 60), "Service", 0,
                    "Merchandise_Stock", new JSONArray().put(o("Quantity", 4, "Count", 1, "Unit", "升"))));
            items.put(o("Icon", r.base + "/img/icon/filter.png", "Maintenance_Name", "机油滤清器", "Total_Amt", money(60), "Service", 0,
                    "Merchandise_Stock", new JSONArray().put(o("Quantity", 1, "Count", 1, "Unit", "个"))));
            items.put(o("Icon", r.base + "/img/icon/labour.png", "Maintenance_Name", "保养工时", "Total_Amt", money(0), "Service", 1));
        }
        Car c = o.car;
        return ok(o("Order_ID", o.id, "Create_Date", DT.format(o.created), "Service_Grade", o.grade, "Service_Name", o.title, "Title", o.title,
                "Status", o("Value", o.status, "Text", o.status == 1 ? "已完成" : o.status == 7 ? "服务中" : "待付款"),
                "Maintenance_Mode", o.mode, "Maintenance", items, "Store_Name", st.name,
                "Consignee_Name", o.mode == 1 ? st.name : o.m.name, "City_Name", "广州市",
                "Service_Amt", o.grade == 1 ? 0 : o.amt, "Total_Amt", o.amt, "Service_Cost", o.amt, "Income_Amt", o.income,
                "User_ID", o.m.id, "User_Phone", o.m.phone, "Car_ID", c.id, "Brand_Photo", r.base + brandImg(c.brand),
                "Brand_Name", Seed.BRANDS[c.brand], "Line_Name", c.line, "ProductionYear", c.year, "Displacement", c.disp,
                "Structure", c.structure, "Gearbox", c.gearbox, "License", c.license));
    }

    private JSONObject memberList(Req r) throws Exception {
        List<Member> all = new ArrayList<>();
        for (Member m : db.members) if (m.store == r.s.store) all.add(m);
        all.sort(Comparator.comparing((Member m) -> m.created).reversed());
        int brand = r.i("brand_id", -1);
        List<JSONObject> rows = new ArrayList<>();
        for (Member m : all) {
            Car c = m.cars.isEmpty() ? null : m.cars.get(0);
            boolean brandOk = brand <= 0, licenseOk = false;
            StringBuilder cars = new StringBuilder();
            for (Car x : m.cars) {
                brandOk |= x.brand + 1 == brand;
                licenseOk |= x.license.contains(r.s("license"));
                cars.append(x.license).append(Seed.BRANDS[x.brand]).append(x.line);
            }
            LocalDate last = null;
            for (Order o : db.orders) if (o.m == m && (last == null || o.created.toLocalDate().isAfter(last))) last = o.created.toLocalDate();
            boolean lastOk = r.s("order_last_date_start").isEmpty() && r.s("order_last_date_end").isEmpty()
                    || last != null && dates(last, r.s("order_last_date_start"), r.s("order_last_date_end"));
            if (brandOk && (licenseOk || r.s("license").isEmpty()) && lastOk && m.phone.contains(r.s("phone"))
                    && dates(m.created.toLocalDate(), r.s("create_start"), r.s("create_end"))
                    && has(r.s("keyword"), m.id, m.name, m.phone, cars.toString()))
                rows.add(o("User_ID", m.id, "Name", m.name, "Phone", m.phone, "Create_Date", DT.format(m.created),
                        "Brand_ID", c == null ? -1 : c.brand + 1, "Brand_Logo", c == null ? "" : r.base + brandImg(c.brand),
                        "Brand_Name", c == null ? "" : Seed.BRANDS[c.brand], "Line_Name", c == null ? "" : c.line,
                        "License", c == null ? "" : c.license));
        }
        return page(r, rows, all.size(), "User_ID");
    }

    private JSONObject brandList(Req r) throws Exception {
        int[] count = new int[Seed.BRANDS.length];
        for (Member m : db.members)
            if (m.store == r.s.store) {
                boolean[] seen = new boolean[count.length];
                for (Car c : m.cars) if (!seen[c.brand]) { seen[c.brand] = true; count[c.brand]++; }
            }
        List<Integer> ids = new ArrayList<>();
        for (int b = 0; b < count.length; b++) if (count[b] > 0) ids.add(b);
        ids.sort((a, b) -> count[b] - count[a]);
        JSONArray a = new JSONArray();
        for (int b : ids.subList(0, Math.min(ids.size(), Math.max(0, r.i("brand_count", 15)))))
            a.put(o("Brand_ID", b + 1, "Brand_Name", Seed.BRANDS[b], "Brand_Logo", r.base + brandImg(b), "Count", count[b]));
        return ok(a);
    }

    private JSONObject memberInfo(Req r) throws Exception {
        Member m = member(r.s("user_id"));
        if (m == null) return err("会员不存在");
        JSONArray cars = new JSONArray();
        for (Car c : m.cars)
            cars.put(o("Car_ID", c.id, "Brand_Name", Seed.BRANDS[c.brand], "Line_Name", c.line, "License", c.license,
                    "Model_Name", c.model, "ProductionYear", c.year, "Displacement", c.disp, "Structure", c.structure,
                    "Gearbox", c.gearbox, "Brand_Photo", r.base + brandImg(c.brand), "OBD_Code", c.obd, "IsDefault", c.dflt ? 1 : 0));
        return ok(o("User_ID", m.id, "Name", m.name, "Phone", m.phone, "Photo", r.base + memberImg(m),
                "Create_Date", DT.format(m.created), "Login_Last_Date", DT.format(m.lastLogin), "Car_List", cars));
    }

    private JSONObject employeeInfo(Req r) throws Exception {
        int id = r.i("employee_id", -1);
        if (id == -1) {
            Employee t = new Employee();
            t.id = -1; t.name = t.phone = t.position = t.photo = "";
            return ok(employee(r, t));
        }
        Employee e = db.employees.get(id);
        return e == null ? err("员工不存在") : ok(employee(r, e));
    }

    private JSONObject employeeEdit(Req r) throws Exception {
        String phone = r.s("phone"), name = r.s("realname");
        Employee e = r.p.containsKey("employee_id") ? db.employees.get(r.i("employee_id", -1)) : new Employee();
        if (e == null) return err("员工不存在");
        if (name.isEmpty()) return err("姓名不能为空");
        if (!phone.matches("1\\d{10}")) return err("手机号格式不正确");
        Employee other = employee(phone);
        if (other != null && other != e) return err("该手机号已是本商户的员工");
        if (e.id == 0) {
            e.id = db.nextEmployee++;
            e.photo = "/img/employee/" + e.id + ".png";
            db.employees.put(e.id, e);
        }
        e.phone = phone; e.name = name; e.position = r.s("position");
        e.engineer = r.i("isengineer", 0) == 1;
        e.master = r.s("rightcode").equals("Master");
        e.rights.clear();
        for (String code : r.s("rightcode").split(",")) if (Arrays.asList(Seed.RIGHTS).contains(code.trim())) e.rights.add(code.trim());
        e.stores.clear();
        for (String st : r.s("store_list").split(","))
            try { if (find(db.stores, Integer.parseInt(st.trim())) != null) e.stores.add(Integer.parseInt(st.trim())); } catch (NumberFormatException x) { }
        return ok(null);
    }

    private JSONObject serviceEdit(Req r) throws Exception {
        int id = r.i("service_id", -1), grade = r.i("service_grade", 0), type = r.i("price_type", 1);
        Service x = id == -1 ? new Service() : service(id);
        if (x == null) return err("服务不存在");
        if (r.s("service_name").isEmpty()) return err("服务名称不能为空");
        if (grade <= 0 || Integer.bitCount(grade) != 1) return err("服务类型不正确");
        double price = num(r.s("price")), min = num(r.s("price_min")), max = num(r.s("price_max"));
        if (type == 1 ? price < 0 : min < 0 || max < min) return err("价格格式不正确");
        if (id == -1) {
            if (find(db.stores, r.s.store) == null) return err("请先选择门店");
            x.id = db.nextService++; x.store = r.s.store;
            db.services.add(x);
        }
        x.name = r.s("service_name"); x.grade = grade; x.priceType = type == 1 ? 1 : 2; x.desc = r.s("description");
        x.price = type == 1 ? r.s("price") : ""; x.min = type == 1 ? "" : r.s("price_min"); x.max = type == 1 ? "" : r.s("price_max");
        return ok(null);
    }

    private JSONObject conversationInfo(Req r) throws Exception {
        Conversation c = null;
        if (r.i("type", 1) == 2) {
            Member m = member(r.s("objectid"));
            if (m == null) return err("会员不存在");
            for (Conversation x : db.conversations) if (x.m == m && x.emp == r.e.id) c = x;
            if (c == null) c = db.conversation(m, r.e.id, LocalDateTime.now(), "");
        } else
            for (Conversation x : db.conversations) if (x.id.equals(r.s("objectid"))) c = x;
        return c == null ? err("会话不存在") : ok(conversation(r, c));
    }

    // ---------------------------------------------------------------- rows

    private JSONObject store(Req r, Store st) {
        return o("Store_ID", st.id, "Store_Name", st.name, "Phone", st.phone, "Address", st.address,
                "Photo", r.base + "/img/store/" + st.id + ".png");
    }

    private JSONObject orderRow(Req r, Order o) {
        return o("Order_ID", o.id, "Title", o.title, "Create_Date", DT.format(o.created), "Store_Name", find(db.stores, o.store).name,
                "User_ID", o.m.id, "Phone", o.m.phone, "Order_Amt", money(o.amt), "Income_Amt", money(o.income),
                "Car_ID", o.car.id, "License", o.car.license, "Brand_Logo", r.base + brandImg(o.car.brand),
                "Service_Grade", o.grade, "Type", o.grade == 1 ? 1 : 2, "Status", o.status);
    }

    private JSONObject employee(Req r, Employee e) {
        return o("Employee_ID", e.id, "RealName", e.name, "Phone", e.phone, "Position", e.position,
                "IsMaster", e.master ? 1 : 0, "IsEngineer", e.engineer ? 1 : 0, "Photo", e.photo.isEmpty() ? "" : r.base + e.photo,
                "RightCodeList", rights(e), "Store_List", new JSONArray(e.stores));
    }

    private static JSONArray rights(Employee e) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < Seed.RIGHTS.length; i++)
            a.put(o("RightCode", Seed.RIGHTS[i], "Text", Seed.RIGHT_TEXT[i], "HasRight", e.master || e.rights.contains(Seed.RIGHTS[i]) ? 1 : 0));
        return a;
    }

    private static JSONObject service(Service x) {
        return o("Service_ID", x.id, "Store_ID", x.store, "Service_Grade", x.grade, "Service_Name", x.name, "Description", x.desc,
                "Price_Type", x.priceType, "Price", x.price, "Price_Min", x.min, "Price_Max", x.max,
                "Price_Range", x.priceType == 1 ? "" : x.min + "-" + x.max, "Currency", "CNY");
    }

    private JSONObject conversation(Req r, Conversation c) {
        Member m = c.m;
        Car car = m.cars.isEmpty() ? null : m.cars.get(0);
        Employee e = db.employees.get(c.emp);
        JSONArray members = new JSONArray().put(o("ClientID", "MEMBER#" + m.id, "Name", m.name, "Photo", r.base + memberImg(m)));
        if (e != null) members.put(o("ClientID", "EMPLOYEE#" + e.id, "Name", e.name, "Photo", r.base + e.photo));
        return o("ObjectID", c.id, "Type", 2, "Name", m.name, "Photo", r.base + memberImg(m), "User_ID", m.id,
                "License", car == null ? "" : car.license, "Car_Name", car == null ? "" : Seed.BRANDS[car.brand] + " " + car.line,
                "Brand_Photo", car == null ? "" : r.base + brandImg(car.brand), "UpdatedAt", DT.format(c.updated),
                "LastMessage", o("Message", c.last), "Members", members, "Phone", m.phone);
    }

    // ---------------------------------------------------------------- lookups and helpers

    private List<Store> stores(Employee e) {
        List<Store> l = new ArrayList<>();
        for (Store st : db.stores) if (e.master || e.stores.contains(st.id)) l.add(st);
        return l;
    }

    private static Store find(List<Store> l, int id) {
        for (Store st : l) if (st.id == id) return st;
        return null;
    }

    /** The store's orders (all of them for store -1), newest first. */
    private List<Order> orders(int store) {
        List<Order> l = new ArrayList<>();
        for (Order o : db.orders) if (store == -1 || o.store == store) l.add(o);
        l.sort(Comparator.comparing((Order o) -> o.created).reversed());
        return l;
    }

    private Employee employee(String phone) {
        for (Employee e : db.employees.values()) if (e.phone.equals(phone)) return e;
        return null;
    }

    private Member member(String id) {
        for (Member m : db.members) if (m.id.equals(id)) return m;
        return null;
    }

    private Service service(int id) {
        for (Service x : db.services) if (x.id == id) return x;
        return null;
    }

    private static String brandImg(int brand) { return "/img/brand/" + (brand + 1) + ".png"; }

    private static String memberImg(Member m) { return "/img/member/" + m.id + ".png"; }

    private boolean match(String keyword, Order o) {
        return has(keyword, o.id, o.title, o.m.name, o.m.phone, o.car.license, find(db.stores, o.store).name);
    }

    private static boolean has(String keyword, String... fields) {
        if (keyword.isEmpty()) return true;
        for (String f : fields) if (f != null && f.contains(keyword)) return true;
        return false;
    }

    /** day within [start, end] (yyyy-MM-dd, either may be empty). */
    private static boolean dates(LocalDate day, String start, String end) {
        try {
            return (start.isEmpty() || !day.isBefore(LocalDate.parse(start))) && (end.isEmpty() || !day.isAfter(LocalDate.parse(end)));
        } catch (Exception e) {
            return true;
        }
    }

    /** DataTables-style page: iDisplayStart / iDisplayLength over the filtered rows. */
    private static JSONObject page(Req r, List<JSONObject> rows, int total, String idKey) {
        int start = Math.max(0, r.i("iDisplayStart", 0)), len = r.i("iDisplayLength", 10), max = 0;
        JSONArray a = new JSONArray();
        for (int i = start; i < rows.size() && (len <= 0 || i < start + len); i++) a.put(rows.get(i));
        for (JSONObject row : rows) max = Math.max(max, row.optInt(idKey));
        return ok(o("iTotalRecords", total, "iTotalDisplayRecords", rows.size(), "sMaxCode", max, "aaData", a));
    }

    private static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return j;
    }

    private static JSONObject ok(Object data) { return o("flag", "0", "msg", "", "data", data); }

    private static JSONObject err(String msg) { return o("flag", "1", "msg", msg); }

    private static String money(double v) { return String.format("%.2f", v); }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    private static double num(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return -1; } }

    static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String host = x.getRequestHeaders().getFirst("Host");
            byte[] body;
            String type;
            if (path.startsWith("/img/")) {
                body = image(path);
                type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
            } else {
                Req r = new Req();
                r.base = "http://" + (host == null ? "127.0.0.1:" + server.getAddress().getPort() : host);
                params(x, r);
                body = call(path, r).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private synchronized JSONObject call(String path, Req r) {
        int at = path.indexOf("/mobile/biz/");
        String name = at < 0 ? "" : path.substring(at + 12).replaceAll("/+$", "");
        Api a = api.get(name);
        if (a == null) return o("flag", "404", "msg", "未知接口: " + path);
        try {
            if (!name.equals("response")) {
                r.mid = r.i("mid", -1);
                Device d = DEVICES.get(r.mid);
                if (d == null) return o("flag", "-1", "msg", "设备未注册");
                if (!md5(d.equ + "|" + d.auth).equals(r.s("sign"))) return o("flag", "-2", "msg", "签名错误");
                r.s = sessions.get(r.mid);
                r.e = r.s == null ? null : db.employees.get(r.s.emp);
                if (r.e == null && !OPEN.contains(name)) return o("flag", "2", "msg", "请先登录");
                JSONObject once = next.remove(name);
                if (once != null) return once;
            }
            return a.call(r);
        } catch (Exception e) {
            e.printStackTrace();
            return o("flag", "500", "msg", "服务器错误: " + e);
        }
    }

    private static void params(HttpExchange x, Req r) throws Exception {
        form(x.getRequestURI().getRawQuery(), r);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) { in.transferTo(buf); }
        byte[] body = buf.toByteArray();
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (type != null && type.startsWith("multipart/") && b.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            Pattern name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
            for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), val = part.substring(h + 4);
                if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
                Matcher n = name.matcher(head);
                if (!n.find()) continue;
                if (head.contains("filename=")) r.file = val.getBytes(StandardCharsets.ISO_8859_1);
                else r.p.put(n.group(1), new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), r);
        }
    }

    private static void form(String s, Req r) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            r.p.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
    }

    /** URL-decodes a value (UTF-8 %XX, '+', and the old %uXXXX form). */
    private static String decode(String s) {
        try {
            Matcher m = Pattern.compile("%u([0-9a-fA-F]{4})").matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find())
                m.appendReplacement(sb, URLEncoder.encode(String.valueOf((char) Integer.parseInt(m.group(1), 16)), "UTF-8"));
            m.appendTail(sb);
            return URLDecoder.decode(sb.toString(), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** An uploaded image, or a small generated PNG (a coloured tile with a disc) for any other /img/ path. */
    private synchronized byte[] image(String path) {
        byte[] b = images.get(path);
        if (b != null) return b;
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.55f, 0.85f));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(28, 28, 40, 40);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            b = out.toByteArray();
        } catch (Throwable t) {
            b = TINY_PNG;
        }
        images.put(path, b);
        return b;
    }
}
