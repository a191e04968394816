// Stands in for the merchant app's backend (which can't be reached): the in-memory data of
// backend.BackendServer, with seed data of its own making (one merchant, its stores, staff,
// members, orders, services, wallet trades and conversations), dated relative to today.
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds every record in its constructor from one passed-in time, in a fixed order: stores,
 * employees, members, orders, services, wallet trades, then conversations. Orders pick only
 * members of their own store who have a car, and trades total the order income of each of the nine
 * days before today, so orders must exist before trades are made. The counter fields number
 * employees, services and conversations in sequence, and conversation() is the only builder open
 * to other classes, so later calls keep counting. max() keeps today's seeded times on or after
 * midnight.
 */
class Seed {
    static final int MERCHANT = 1001;
    static final String COMPANY = "顺达汽车服务有限公司", MERCHANT_PHONE = "02088886666";
    static final String[] RIGHTS = {"[Store]01", "[Store]02", "[Store]03", "[Order]01", "[User]01"};
    static final String[] RIGHT_TEXT = {"门店(查看)", "门店(设置)", "员工(管理)", "订单(查看)", "用户(查看)"};
    static final String[] BRANDS = {"飞驰", "远航", "星辰", "雷风", "山河", "青松"};
    static final String[] LINES = {"逸行", "凌云", "晨光", "疾风", "长歌", "翠岭"};

    static class Store { int id; String name, phone, address; }
    static class Employee {
        int id; String name, phone, position, photo; boolean master, engineer;
        Set<String> rights = new HashSet<>(); List<Integer> stores = new ArrayList<>();
    }
    static class Car { int id, brand; String line, license, model, year, disp, structure, gearbox, obd; boolean dflt; }
    static class Member { String id, name, phone; int store; LocalDateTime created, lastLogin; List<Car> cars = new ArrayList<>(); }
    static class Order { String id, title; int store, grade, status, mode; Member m; Car car; double amt, income; LocalDateTime created; }
    static class Service { int id, store, grade, priceType; String name, desc, price = "", min = "", max = ""; }
    static class Trade { int id, type; LocalDate day; double amt, balance; }
    static class Conversation { String id, last; Member m; int emp; LocalDateTime updated; }

    final List<Store> stores = new ArrayList<>();
    final Map<Integer, Employee> employees = new LinkedHashMap<>();
    final List<Member> members = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<Service> services = new ArrayList<>();
    final List<Trade> trades = new ArrayList<>();
    final List<Conversation> conversations = new ArrayList<>();
    int nextEmployee = 1, nextService = 1, nextConversation = 1;

    Seed(LocalDateTime now) {
        String[][] st = {{"顺达汽修中心店", "020-88886661", "广州市天河区中山大道88号"},
                {"顺达汽修东区店", "020-88886662", "广州市黄埔区开发大道16号"},
                {"顺达汽修西区店", "020-88886663", "广州市荔湾区花地大道205号"}};
        for (int i = 0; i < st.length; i++) {
            Store s = new Store();
            s.id = i + 1; s.name = st[i][0]; s.phone = st[i][1]; s.address = st[i][2];
            stores.add(s);
        }
        employee("张伟", "13800000001", "店长", true, false, "", 1, 2, 3);
        employee("李娜", "13800000002", "前台", false, false, "[Order]01,[Store]01", 1);
        employee("王强", "13800000003", "技师", false, true, "", 1, 2);
        employee("赵敏", "13800000004", "顾问", false, false, "[Store]02,[User]01", 2);

        String[] names = {"陈", "刘", "杨", "黄", "周", "吴", "徐", "孙", "马", "朱", "胡", "郭"};
        LocalDateTime today = now.toLocalDate().atStartOfDay();
        for (int i = 0; i < 36; i++) {
            Member m = new Member();
            m.id = String.valueOf(2001 + i);
            m.name = names[i % names.length] + (i % 2 == 0 ? "先生" : "女士");
            m.phone = "139" + (12340000 + i);
            m.store = i % 3 + 1;
            m.created = i < 3 ? max(today, now.minusMinutes(10 + i * 25)) : today.minusDays(i * 3).plusHours(9 + i % 9).plusMinutes(i * 7 % 60);
            m.lastLogin = max(m.created, now.minusHours(i * 5 + 1));
            if (i % 7 != 6) m.cars.add(car(i, i / 3 % 6, true));
            if (i % 5 == 0) m.cars.add(car(i + 50, (i / 3 + 3) % 6, false));
            members.add(m);
        }

        String[] care = {"小保养套餐", "大保养套餐"}, serv = {"精致洗车", "内饰清洁", "轮胎更换", "漆面修复", "钣金修理"};
        int[] grades = {2, 4, 8, 16, 32};
        int seq = 3001;
        for (int d = 9; d >= 0; d--)
            for (Store s : stores) {
                List<Member> own = new ArrayList<>();
                for (Member m : members) if (m.store == s.id && !m.cars.isEmpty()) own.add(m);
                for (int k = 0, n = 2 + (d + s.id) % 3; k < n; k++) {
                    Order o = new Order();
                    o.id = String.valueOf(seq++);
                    o.store = s.id;
                    o.m = own.get((k + d) % own.size());
                    o.car = o.m.cars.get(0);
                    o.grade = k % 2 == 0 ? 1 : grades[(d + k / 2) % grades.length];
                    o.title = o.grade == 1 ? care[(d + k / 2) % 2] : serv[(d + k / 2) % serv.length];
                    o.amt = o.grade == 1 ? 380 + 40 * ((d + k) % 5) : 40 + 30 * ((d * 3 + k) % 6);
                    o.income = Math.round(o.amt * 90) / 100.0;
                    o.status = d > 0 ? 1 : k % 2 == 0 ? 7 : 3;
                    o.mode = (d + k) % 4 == 3 ? 2 : 1;
                    o.created = d == 0 ? max(today.plusSeconds(600 - k * 40 - s.id * 13), now.minusMinutes(5 + k * 40 + s.id * 13))
                            : today.minusDays(d).plusHours(9).plusMinutes(k * 100 + s.id * 17);
                    orders.add(o);
                }
            }

        Object[][] sv = {{1, "小保养套餐", "更换机油、机油滤清器", 1, "380", ""}, {1, "大保养套餐", "更换机油、三滤及全车检查", 2, "600", "900"},
                {2, "精致洗车", "车身清洗、轮毂清洁", 1, "40", ""}, {4, "内饰清洁", "座椅、地毯深度清洁", 2, "150", "300"},
                {8, "轮胎更换", "含动平衡", 2, "200", "800"}, {16, "漆面修复", "单面喷漆", 1, "450", ""},
                {32, "钣金修理", "按损伤程度报价", 2, "300", "1500"}, {64, "道路救援", "市区拖车", 1, "200", ""}};
        for (Store s : stores)
            for (int i = 0; i < sv.length; i++) {
                if (s.id > 1 && i % 3 == 2) continue;
                Service x = new Service();
                x.id = nextService++; x.store = s.id; x.grade = (Integer) sv[i][0];
                x.name = (String) sv[i][1]; x.desc = (String) sv[i][2]; x.priceType = (Integer) sv[i][3];
                if (x.priceType == 1) x.price = (String) sv[i][4];
                else { x.min = (String) sv[i][4]; x.max = (String) sv[i][5]; }
                services.add(x);
            }

        double balance = 0;
        for (int d = 9; d >= 1; d--) {
            LocalDate day = today.toLocalDate().minusDays(d);
            double careIncome = 0, serviceIncome = 0;
            for (Order o : orders)
                if (o.created.toLocalDate().equals(day)) { if (o.grade == 1) careIncome += o.income; else serviceIncome += o.income; }
            balance = trade(50, day, careIncome, balance);
            balance = trade(51, day, serviceIncome, balance);
            if (d % 3 == 0) balance = trade(15, day, -Math.floor(balance / 200) * 100, balance);
        }

        conversation(members.get(0), 1, now.minusMinutes(20), "您好，我的车今天能做保养吗？");
        conversation(members.get(1), 1, now.minusHours(26), "好的，谢谢！");
    }

    private void employee(String name, String phone, String position, boolean master, boolean engineer, String rights, Integer... stores) {
        Employee e = new Employee();
        e.id = nextEmployee++; e.name = name; e.phone = phone; e.position = position;
        e.master = master; e.engineer = engineer; e.photo = "/img/employee/" + e.id + ".png";
        if (!rights.isEmpty()) e.rights.addAll(Arrays.asList(rights.split(",")));
        e.stores.addAll(Arrays.asList(stores));
        employees.put(e.id, e);
    }

    private static Car car(int i, int brand, boolean dflt) {
        Car c = new Car();
        c.id = 501 + i; c.brand = brand; c.line = LINES[brand]; c.dflt = dflt;
        c.license = "粤A" + (10000 + i * 373 % 90000);
        c.model = (i % 2 == 0 ? "1.6L 自动舒适版" : "2.0L 手动豪华版");
        c.year = String.valueOf(2012 + i % 8);
        c.disp = i % 2 == 0 ? "1.6L" : "2.0L";
        c.structure = i % 3 == 0 ? "两厢" : "三厢";
        c.gearbox = i % 2 == 0 ? "自动" : "手动";
        c.obd = i % 3 == 0 ? "OBD" + (80000 + i) : "";
        return c;
    }

    private double trade(int type, LocalDate day, double amt, double balance) {
        if (amt == 0) return balance;
        Trade t = new Trade();
        t.id = trades.size() + 1; t.type = type; t.day = day;
        t.amt = Math.round(amt * 100) / 100.0;
        t.balance = Math.round((balance + t.amt) * 100) / 100.0;
        trades.add(t);
        return t.balance;
    }

    Conversation conversation(Member m, int emp, LocalDateTime updated, String last) {
        Conversation c = new Conversation();
        c.id = String.format("5a1b2c3d4e5f6%011d", nextConversation++);
        c.m = m; c.emp = emp; c.updated = updated; c.last = last;
        conversations.add(c);
        return c;
    }

    private static LocalDateTime max(LocalDateTime a, LocalDateTime b) { return a.isAfter(b) ? a : b; }
}
