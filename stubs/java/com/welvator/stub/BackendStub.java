/*
 * start reads the seed into one static JSON object and turns each Punches and Requests entry's
 * DaysAgo into a date counted back from today. It binds the two servers only on the first call in
 * the JVM; later calls swap a fresh handler onto the kept servers. handle works on each request
 * while holding the class lock. It merges query and form parameters, splits and decodes the path,
 * and routes on it. The reply is written as JSON, text or bytes, or as a 404 when it is null, and
 * an exception becomes a Code 0 reply. The handlers read and change the shared data in place, and
 * data() hands that same object to tests.
 */
package com.welvator.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, none of which can be had:
 * - the app's backend at NetConst.ServerIP: /UserService, /KeyService, /CompanyService, /LogService and
 *   /SystemService "/http/..." calls (replies {Code, Message, Value} as the com.welvator.bean classes read them);
 * - the avatar upload server https://api.uploads.example/Handler/UploadFileHandler.ashx (multipart; answers the
 *   stored file's URL, served under /Upload/);
 * - the Bluetooth SDK's service http://service.example/AppService/VerifySDK and the audio SDK's service
 *   http://app.example/ServiceApi/VerifySDK, both licence checks: they refuse every app (State 3).
 * It works over the data in stubs/data/seed.json, held in memory: every start() begins from the seed again.
 * SMS codes are printed to the log (and kept in data().SmsCodes) instead of being sent.
 * Listens on 127.0.0.1:80 and, for the upload URL, https on 127.0.0.1:443 (key pair stubs/data/stub.p12, which
 * the client trusts through -Djavax.net.ssl.trustStore); stubs/hosts (-Djdk.net.hosts.file) points the hosts
 * above at 127.0.0.1. Alone: java -cp <test class path> com.welvator.stub.BackendStub
 */
public class BackendStub implements HttpHandler {

    private static final String DIR = "stubs/data";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static JSONObject db;
    private static final Map<String, byte[]> files = new HashMap<>();

    /** Starts the servers once per JVM and (re)loads the seed data. */
    public static synchronized void start() throws Exception {
        db = JSON.parseObject(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), StandardCharsets.UTF_8));
        for (String list : new String[]{"Punches", "Requests"})
            for (Object o : db.getJSONArray(list)) {
                JSONObject p = (JSONObject) o;
                p.put("Date", LocalDate.now().minusDays(p.getIntValue("DaysAgo")).format(DAY));
            }
        files.clear();
        // Robolectric may load this class once per sandbox: the servers are kept in the system properties
        // (the ports can be bound only once) and are handed to this class's handler.
        HttpServer[] servers = (HttpServer[]) System.getProperties().get("welvator.stub");
        if (servers == null) {
            servers = new HttpServer[2];
            // another JVM on this machine (a test run beside this one) may hold the ports: wait for them
            for (int wait = 0; servers[1] == null; wait++)
                try {
                    servers[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                    servers[1] = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                } catch (BindException e) {
                    if (servers[0] != null)
                        servers[0].stop(0);
                    servers[0] = null;
                    if (wait == 600)
                        throw e;
                    System.out.println("[BackendStub] ports 80/443 busy, waiting");
                    Thread.sleep(1000);
                }
            KeyStore ks = KeyStore.getInstance(new File(DIR, "stub.p12"), "welvator".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, "welvator".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ((HttpsServer) servers[1]).setHttpsConfigurator(new HttpsConfigurator(ssl));
            for (HttpServer s : servers) {
                s.createContext("/", new BackendStub());
                s.start();
            }
            System.getProperties().put("welvator.stub", servers);
        } else {
            for (HttpServer s : servers) {
                s.removeContext("/");
                s.createContext("/", new BackendStub());
            }
        }
    }

    /** The live data (seed plus what the calls stored), for a test to read or adjust. */
    public static JSONObject data() {
        return db;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[BackendStub] serving http://127.0.0.1:80 and https://127.0.0.1:443");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        String type = "application/json; charset=UTF-8";
        Object reply;
        synchronized (BackendStub.class) {
            try {
                Map<String, String> p = params(ex.getRequestURI().getRawQuery());
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
                    p.putAll(params(new String(body, StandardCharsets.UTF_8)));
                String[] seg = path.split("/");
                for (int i = 0; i < seg.length; i++)
                    seg[i] = URLDecoder.decode(seg[i], "UTF-8");
                String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
                System.out.println("[BackendStub] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + p);
                if (path.startsWith("/Upload/")) {
                    reply = files.get(seg[2]);
                    type = "image/png";
                } else if (path.equals("/Handler/UploadFileHandler.ashx")) {
                    reply = upload(contentType, body, base);
                    type = "text/plain; charset=UTF-8";
                } else if (path.equals("/AppService/VerifySDK") || path.equals("/ServiceApi/VerifySDK")) {
                    reply = verifySdk();
                } else if (seg.length > 3 && "http".equals(seg[2])) {
                    reply = call(seg[1] + "/" + seg[3], seg, p, base);
                } else {
                    reply = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = result("0", "服务器错误: " + e, null);
            }
        }
        byte[] out = reply == null ? null : reply instanceof byte[] ? (byte[]) reply
                : (reply instanceof String ? (String) reply : JSON.toJSONString(reply)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        ex.close();
    }

    private Object call(String name, String[] seg, Map<String, String> p, String base) {
        switch (name) {
            case "UserService/AppLogin":
                return login(seg[4], seg[5]);
            case "UserService/AppChangePassword":
                return changePassword(seg[4], seg[5], seg[6]);
            case "UserService/AppGetRegCode":
                if (account(p.get("Mobile")) != null)
                    return result("2", "手机号已存在", null);
                return smsCode(p.get("Mobile"));
            case "UserService/AppUserRegister":
                return register(p);
            case "UserService/AppGetPwdCode":
                if (account(p.get("Mobile")) == null)
                    return result("2", "手机号不存在", null);
                return smsCode(p.get("Mobile"));
            case "UserService/AppForgetPwd":
                return forgetPwd(p);
            case "UserService/UpdUserNikeyName":
                return setAccountField(p.get("Phone"), "NikeyName", p.get("NikeyName"), "请输入用户名");
            case "UserService/AppUploadHeadImage":
                return setAccountField(p.get("Mobile"), "Image", p.get("Url"), "请上传头像");
            case "UserService/AppGetMyAttendance":
                return attendance(p.get("EmployeeId"), p.get("Dtm"));
            case "UserService/PostWrong":
                return postWrong(p);
            case "UserService/AppGetYesterDayData":
                return yesterday(p.get("EmployeeId"));
            case "UserService/AppGetPercent":
                return percent(p.get("EmployeeId"));
            case "KeyService/GetEmployeeKeys":
                return employeeKeys(seg[4], seg[5]);
            case "KeyService/GetTempKeyReason":
                return company(seg[4]) == null ? result("0", "单位不存在", null) : result("1", "", company(seg[4]).getJSONArray("Reasons"));
            case "KeyService/SendTempKey":
                return sendTempKey(seg[4], seg[6], seg[7], seg[8], base);
            case "KeyService/GetTempKeyList":
                return tempKeyList(seg[4], seg[5], Integer.parseInt(seg[6]), Integer.parseInt(seg[7]));
            case "CompanyService/GetMyMessageList":
                return messages(p);
            case "CompanyService/AddMessageLogByPost":
                return readMessage(p);
            case "CompanyService/AddSuggestByPost":
                return suggest(p);
            case "LogService/AddEmployeeKeyLogByPost":
                return openLog(p);
            case "SystemService/AppGetVersion":
                return version(p);
        }
        return null;
    }

    // ---- accounts

    private Object login(String loginId, String pwd) {
        JSONObject a = account(loginId);
        if (a == null)
            return result("0", "账号不存在", null);
        if (!a.getString("Password").equals(pwd))
            return result("0", "密码错误", null);
        JSONObject v = a.clone();
        v.remove("Password");
        v.remove("Companies");
        JSONArray infos = new JSONArray();
        for (Object o : a.getJSONArray("Companies")) {
            JSONObject link = (JSONObject) o;
            JSONObject info = new JSONObject();
            for (String f : new String[]{"CompanyName", "CompanyImage", "OrganizationId", "AppKey", "IsVisitor", "ContactList", "AppMenu"})
                info.put(f, company(link.getString("AppKey")).get(f));
            info.put("EmployeeId", link.getString("EmployeeId"));
            info.put("LastClientId", link.getString("LastClientId"));
            infos.add(info);
        }
        v.put("CompanyInfo", infos);
        return result("1", "登录成功", v);
    }

    private Object changePassword(String loginId, String oldPwd, String newPwd) {
        JSONObject a = account(loginId);
        if (a == null)
            return result("0", "账号不存在", null);
        if (!a.getString("Password").equals(oldPwd))
            return result("0", "原密码错误", null);
        a.put("Password", newPwd);
        return result("1", "修改成功", null);
    }

    private Object smsCode(String mobile) {
        String code = String.format("%06d", new Random().nextInt(1000000));
        db.getJSONObject("SmsCodes").put(mobile, code);
        System.out.println("[BackendStub] SMS to " + mobile + ": 验证码 " + code);
        return result("1", "已发送", null);
    }

    /** null when the SMS code and the two passwords are right, else the reply to give. */
    private Object checkCode(Map<String, String> p) {
        if (!p.get("Code").equals(db.getJSONObject("SmsCodes").getString(p.get("Mobile"))))
            return result("0", "验证码错误", null);
        if (!p.get("Pwd1").equals(p.get("Pwd2")))
            return result("0", "密码不一致", null);
        db.getJSONObject("SmsCodes").remove(p.get("Mobile"));
        return null;
    }

    private Object register(Map<String, String> p) {
        if (account(p.get("Mobile")) != null)
            return result("2", "手机号已存在", null);
        Object error = checkCode(p);
        if (error != null)
            return error;
        JSONObject a = new JSONObject();
        for (String f : new String[]{"LoginID", "UserName", "NikeyName"})
            a.put(f, p.get("Mobile"));
        a.put("Password", p.get("Pwd1"));
        a.put("Type", "1");
        a.put("Image", "");
        a.put("Status", "1");
        a.put("Companies", new JSONArray());
        db.getJSONArray("Accounts").add(a);
        return result("1", "注册成功", null);
    }

    private Object forgetPwd(Map<String, String> p) {
        JSONObject a = account(p.get("Mobile"));
        if (a == null)
            return result("2", "手机号不存在", null);
        Object error = checkCode(p);
        if (error != null)
            return error;
        a.put("Password", p.get("Pwd1"));
        return result("1", "修改成功", null);
    }

    private Object setAccountField(String loginId, String field, String value, String emptyMessage) {
        JSONObject a = account(loginId);
        if (a == null)
            return result("0", "账号不存在", null);
        if (value == null || value.isEmpty())
            return result("0", emptyMessage, null);
        a.put(field, value);
        return result("1", "修改成功", null);
    }

    // ---- attendance: a day's first punch is on duty, its last (if another) off duty

    private List<String> punches(String employeeId, String day) {
        List<String> times = new ArrayList<>();
        for (Object o : db.getJSONArray("Punches")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("EmployeeId").equals(employeeId) && p.getString("Date").equals(day))
                times.add(p.getString("Time") + "|" + p.getString("ClientId"));
        }
        times.sort(null);
        return times;
    }

    private String requestState(String employeeId, String day, String typeId, String attTypeId) {
        for (Object o : db.getJSONArray("Requests")) {
            JSONObject r = (JSONObject) o;
            if (r.getString("EmployeeId").equals(employeeId) && r.getString("Date").equals(day)
                    && r.getString("TypeId").equals(typeId) && r.getString("AttTypeId").equals(attTypeId))
                return r.getString("State");
        }
        return null;
    }

    /** Daka of one day: times HH:mm; repair/exception states 1 normal, 2 may apply, 3 pending, 4 done. */
    private JSONObject daka(JSONObject emp, LocalDate date) {
        String employeeId = emp.getString("EmployeeId"), day = date.format(DAY);
        JSONObject company = company(emp.getString("AppKey"));
        List<String> times = punches(employeeId, day);
        JSONObject d = new JSONObject();
        d.put("CardTime", date.format(DateTimeFormatter.ofPattern("MM月dd日")));
        d.put("IsAttendance", workday(company, date) ? "1" : "0");
        for (int side = 1; side <= 2; side++) {
            String name = side == 1 ? "Onduty" : "Offduty";
            String punch = times.size() < side ? null : times.get(side == 1 ? 0 : times.size() - 1);
            String time = punch == null ? "" : punch.substring(0, 5);
            String client = punch == null ? "" : punch.substring(punch.indexOf('|') + 1);
            // late on duty, or early off duty
            boolean bad = punch == null || (side == 1 ? punch.substring(0, 8).compareTo(company.getString("WorkStart") + ":00") > 0
                    : punch.substring(0, 8).compareTo(company.getString("WorkEnd") + ":00") < 0);
            String lastClient = emp.getString("LastClientId");
            boolean odd = punch != null && !client.isEmpty() && !lastClient.isEmpty() && !client.equals(lastClient);
            String repair = requestState(employeeId, day, "1", "" + side);
            String exception = requestState(employeeId, day, "2", "" + side);
            d.put(name + "Time", time);
            d.put("RepairCard" + name + "Status", repair != null ? repair : bad ? "2" : "1");
            d.put("ExceptionCard" + name + "Status", exception != null ? exception : odd ? "2" : "1");
            d.put("Exception" + name + "LastClientId", client);
        }
        return d;
    }

    private boolean workday(JSONObject company, LocalDate date) {
        return company.getJSONArray("WorkDays").contains(date.getDayOfWeek().getValue());
    }

    private Object attendance(String employeeId, String dtm) {
        JSONObject emp = employee(employeeId);
        if (emp == null)
            return result("0", "员工不存在", null);
        String[] ym = dtm.split("-");
        LocalDate first = LocalDate.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]), 1);
        LocalDate last = first.plusMonths(1).minusDays(1);
        if (last.isAfter(LocalDate.now()))
            last = LocalDate.now();
        JSONObject company = company(emp.getString("AppKey"));
        int work = 0, normal = 0, late = 0, empty = 0, notCard = 0, card = 0, exception = 0, repaired = 0;
        JSONArray list = new JSONArray();
        // newest day first, the app turns the list round
        for (LocalDate date = last; !date.isBefore(first); date = date.minusDays(1)) {
            JSONObject d = daka(emp, date);
            list.add(d);
            if (!workday(company, date))
                continue;
            work++;
            boolean blue = true;
            for (String side : new String[]{"Onduty", "Offduty"}) {
                String repair = d.getString("RepairCard" + side + "Status"), odd = d.getString("ExceptionCard" + side + "Status");
                blue &= !d.getString(side + "Time").isEmpty() && (repair.equals("1") || repair.equals("4")) && (odd.equals("1") || odd.equals("4"));
                if (d.getString(side + "Time").isEmpty())
                    notCard++;
                else
                    card++;
                if (!odd.equals("1"))
                    exception++;
                if (repair.equals("4"))
                    repaired++;
            }
            if (blue)
                normal++;
            if (!d.getString("OndutyTime").isEmpty() && "23".contains(d.getString("RepairCardOndutyStatus")))
                late++;
            if (d.getString("OndutyTime").isEmpty())
                empty++;
        }
        JSONObject v = new JSONObject();
        v.put("WorkCount", "" + work);
        v.put("AllCount", "" + normal);
        v.put("LateCount", "" + late);
        v.put("WorkNotCard", "" + empty);
        v.put("NotCard", "" + notCard);
        v.put("AllCard", "" + card);
        v.put("ExceptionCard", "" + exception);
        v.put("RepairCard", "" + repaired);
        v.put("CardTimeList", list);
        return result("1", "", v);
    }

    private Object postWrong(Map<String, String> p) {
        JSONObject emp = employee(p.get("EmployeeId"));
        if (emp == null)
            return result("0", "员工不存在", null);
        LocalDate date = LocalDate.parse(p.get("Day"), DateTimeFormatter.ofPattern("yyyy年MM月dd日"));
        String side = "1".equals(p.get("AttTypeId")) ? "Onduty" : "Offduty";
        String state = daka(emp, date).getString(("1".equals(p.get("TypeId")) ? "RepairCard" : "ExceptionCard") + side + "Status");
        if (!"2".equals(state))
            return result("0", "3".equals(state) ? "已提交过申请" : "无需申请", null);
        JSONObject r = new JSONObject();
        r.put("EmployeeId", p.get("EmployeeId"));
        r.put("Date", date.format(DAY));
        r.put("TypeId", p.get("TypeId"));
        r.put("AttTypeId", p.get("AttTypeId"));
        r.put("State", "3");
        db.getJSONArray("Requests").add(r);
        return result("1", "已提交申请", null);
    }

    /** Minutes between the day's first and last punch. */
    private long minutesWorked(String employeeId, String day) {
        List<String> times = punches(employeeId, day);
        if (times.size() < 2)
            return 0;
        return ChronoUnit.MINUTES.between(LocalTime.parse(times.get(0).substring(0, 8)), LocalTime.parse(times.get(times.size() - 1).substring(0, 8)));
    }

    /** Percent of the employee's colleagues (same organization) that the test says it beats. */
    private String beaten(JSONObject emp, Predicate<JSONObject> beats) {
        int others = 0, count = 0;
        for (JSONObject e : employees())
            if (e.getString("OrganizationId").equals(emp.getString("OrganizationId")) && !e.getString("EmployeeId").equals(emp.getString("EmployeeId"))) {
                others++;
                if (beats.test(e))
                    count++;
            }
        return "" + (others == 0 ? 100 : count * 100 / others);
    }

    private Object yesterday(String employeeId) {
        JSONObject emp = employee(employeeId);
        if (emp == null)
            return result("0", "员工不存在", null);
        String day = LocalDate.now().minusDays(1).format(DAY);
        long mine = minutesWorked(employeeId, day);
        JSONObject v = new JSONObject();
        v.put("AttendanceTime", String.format("%.1f", mine / 60.0));
        v.put("Percent", beaten(emp, e -> minutesWorked(e.getString("EmployeeId"), day) < mine));
        return result("1", "", v);
    }

    private Object percent(String employeeId) {
        JSONObject emp = employee(employeeId);
        if (emp == null)
            return result("0", "员工不存在", null);
        String day = LocalDate.now().format(DAY);
        List<String> mine = punches(employeeId, day);
        if (mine.isEmpty())
            return result("0", "今日还未打卡", null);
        return result("1", "", beaten(emp, e -> {
            List<String> theirs = punches(e.getString("EmployeeId"), day);
            return theirs.isEmpty() || theirs.get(0).compareTo(mine.get(0)) > 0;
        }));
    }

    private Object openLog(Map<String, String> p) {
        JSONObject emp = employee(p.get("EmployeeId"));
        if (emp == null || !emp.getString("AppKey").equals(p.get("AppKey")))
            return result("0", "员工不存在", null);
        String time = p.get("OpenTime") == null || p.get("OpenTime").isEmpty() ? LocalDateTime.now().format(TIME) : p.get("OpenTime");
        JSONObject log = new JSONObject(new HashMap<String, Object>(p));
        log.put("OpenTime", time);
        db.getJSONArray("OpenLogs").add(log);
        if (!"1".equals(p.get("OpenResult")))
            return result("1", "已记录", null);
        boolean first = punches(p.get("EmployeeId"), time.substring(0, 10)).isEmpty();
        JSONObject punch = new JSONObject();
        punch.put("EmployeeId", p.get("EmployeeId"));
        punch.put("Date", time.substring(0, 10));
        punch.put("Time", time.substring(11));
        punch.put("ClientId", p.get("ClientId") == null ? "" : p.get("ClientId"));
        db.getJSONArray("Punches").add(punch);
        return first ? result("101", "打卡成功", null) : result("1", "已记录", null);
    }

    // ---- keys

    private Object employeeKeys(String appKey, String loginId) {
        JSONObject emp = employee(appKey, loginId);
        if (emp == null)
            return result("2", "您不是该单位的员工", null);
        JSONArray blue = new JSONArray(), audio = new JSONArray(), info = new JSONArray();
        for (Object o : db.getJSONArray("Keys")) {
            JSONObject k = (JSONObject) o;
            if (!k.getString("EmployeeId").equals(emp.getString("EmployeeId")))
                continue;
            JSONObject e = k.clone();
            e.remove("Blue");
            e.remove("Audio");
            info.add(e);
            JSONObject device = (k.containsKey("Blue") ? k.getJSONObject("Blue") : k.getJSONObject("Audio")).clone();
            device.put("deviceId", k.getString("DeviceId"));
            device.put("endTime", "" + LocalDateTime.parse(k.getString("EndTime"), TIME).atZone(ZoneId.systemDefault()).toEpochSecond());
            (k.containsKey("Blue") ? blue : audio).add(device);
        }
        if (info.isEmpty())
            return result("0", "您还没有钥匙", null);
        JSONObject v = new JSONObject();
        v.put("BlueKeys", blue);
        v.put("AudioKeys", audio);
        v.put("EmployeeKeysInfo", info);
        return result("1", "", v);
    }

    private Object sendTempKey(String appKey, String employeeKeyId, String loginId, String reasonId, String base) {
        JSONObject emp = employee(appKey, loginId);
        if (emp == null)
            return result("0", "您不是该单位的员工", null);
        JSONObject key = find(db.getJSONArray("Keys"), "EmployeeKeyId", employeeKeyId);
        if (key == null || !key.getString("EmployeeId").equals(emp.getString("EmployeeId")))
            return result("0", "钥匙不存在", null);
        JSONObject reason = find(company(appKey).getJSONArray("Reasons"), "Id", reasonId);
        if (reason == null)
            return result("0", "事由不存在", null);
        JSONArray temps = db.getJSONArray("TempKeys");
        JSONObject t = new JSONObject();
        t.put("Id", "" + (temps.size() + 1));
        t.put("AppKey", appKey);
        t.put("LoginID", loginId);
        t.put("EmployeeKeyId", employeeKeyId);
        t.put("ReasonId", reasonId);
        t.put("CreateTime", LocalDateTime.now().format(TIME));
        t.put("OpenLogs", new JSONArray());
        temps.add(t);
        JSONObject v = new JSONObject();
        v.put("LogoUrl", company(appKey).getString("CompanyImage"));
        v.put("ValidTime", reason.getString("ValidTime"));
        v.put("DeviceGroupName", key.getString("GroupName"));
        v.put("DeviceName", key.getString("Name"));
        v.put("TempKeyUrl", base + "/KeyService/TempKey/" + t.getString("Id"));
        return result("1", "", v);
    }

    private Object tempKeyList(String appKey, String loginId, int page, int size) {
        JSONArray all = new JSONArray();
        for (Object o : db.getJSONArray("TempKeys")) {
            JSONObject t = (JSONObject) o;
            if (!t.getString("AppKey").equals(appKey) || !t.getString("LoginID").equals(loginId))
                continue;
            JSONObject key = find(db.getJSONArray("Keys"), "EmployeeKeyId", t.getString("EmployeeKeyId"));
            JSONObject h = new JSONObject();
            h.put("ReasonName", find(company(appKey).getJSONArray("Reasons"), "Id", t.getString("ReasonId")).getString("Name"));
            h.put("DeviceName", key.getString("Name"));
            h.put("DeviceGroupName", key.getString("GroupName"));
            h.put("CreateTime", t.getString("CreateTime"));
            h.put("OpenLogs", t.getJSONArray("OpenLogs"));
            all.add(0, h);
        }
        List<Object> pageList = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        if (pageList.isEmpty())
            return result("0", "暂无记录", null);
        return result("1", "", new JSONArray(pageList));
    }

    // ---- messages, suggestions, version, SDKs

    private Object messages(Map<String, String> p) {
        String employeeId = p.get("EmployeeId");
        long anchor = Long.parseLong(p.get("msgId"));
        boolean old = "old".equals(p.get("msgNewOrOld"));
        List<JSONObject> list = new ArrayList<>();
        for (Object o : db.getJSONArray("Messages")) {
            JSONObject m = (JSONObject) o;
            long id = m.getLongValue("Id");
            if (m.getString("AppKey").equals(p.get("appKey")) && (anchor == -1 || (old ? id < anchor : id > anchor)))
                list.add(m);
        }
        list.sort((a, b) -> Long.compare(b.getLongValue("Id"), a.getLongValue("Id")));
        JSONArray page = new JSONArray();
        for (JSONObject m : list.subList(0, Math.min(list.size(), Integer.parseInt(p.get("pageSize"))))) {
            JSONObject msg = m.clone();
            msg.remove("AppKey");
            msg.remove("Top");
            msg.put("Status", read(employeeId, m.getString("Id")) ? "1" : m.getBooleanValue("Top") ? "2" : "0");
            page.add(msg);
        }
        if (page.isEmpty())
            return result("0", "暂无消息", null);
        return result("1", "", page);
    }

    private boolean read(String employeeId, String msgId) {
        for (Object o : db.getJSONArray("MessageReads")) {
            JSONObject r = (JSONObject) o;
            if (r.getString("EmployeeId").equals(employeeId) && r.getString("MsgId").equals(msgId))
                return true;
        }
        return false;
    }

    private Object readMessage(Map<String, String> p) {
        JSONObject m = find(db.getJSONArray("Messages"), "Id", p.get("MsgId"));
        if (m == null || !m.getString("AppKey").equals(p.get("AppKey")))
            return result("0", "消息不存在", null);
        if (read(p.get("EmployeeId"), p.get("MsgId")))
            return result("2", "已读", null);
        JSONObject r = new JSONObject();
        r.put("EmployeeId", p.get("EmployeeId"));
        r.put("MsgId", p.get("MsgId"));
        db.getJSONArray("MessageReads").add(r);
        return result("1", "", null);
    }

    private Object suggest(Map<String, String> p) {
        JSONObject emp = employee(p.get("EmployeeId"));
        if (emp == null || !emp.getString("AppKey").equals(p.get("AppKey")))
            return result("0", "员工不存在", null);
        if (!"1".equals(p.get("Type")) && !"2".equals(p.get("Type")) || p.get("Content") == null || p.get("Content").isEmpty())
            return result("0", "内容不完整", null);
        JSONObject s = new JSONObject(new HashMap<String, Object>(p));
        s.put("CreateTime", LocalDateTime.now().format(TIME));
        db.getJSONArray("Suggests").add(s);
        return result("1", "已提交", null);
    }

    private Object version(Map<String, String> p) {
        JSONObject latest = db.getJSONObject("Versions").getJSONObject(p.get("appType"));
        if (latest == null)
            return result("0", "未知的应用类型", null);
        if (latest.getIntValue("VersionCode") <= Integer.parseInt(p.get("LocalVersion")))
            return result("1", "已经是最新版本了", null);
        JSONObject v = latest.clone();
        v.remove("VersionCode");
        return result("2", "发现新版本", v);
    }

    /** Both SDKs: State 1 (Value: the licence's days) for a registered package and key, else 3. */
    /** A licence server's stand-in: refuses every app, whatever it is sent. */
    private Object verifySdk() {
        JSONObject r = new JSONObject();
        r.put("State", 3);
        r.put("Message", "未授权的应用");
        r.put("Value", "");
        return r;
    }

    /** Keeps the multipart request's file and answers its URL. */
    private Object upload(String contentType, byte[] body, String base) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int part = s.indexOf("filename=\"");
        if (part < 0)
            return null;
        String fileName = s.substring(part + 10, s.indexOf('"', part + 10));
        int start = s.indexOf("\r\n\r\n", part) + 4;
        byte[] file = s.substring(start, s.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
        String name = (files.size() + 1) + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".png");
        files.put(name, file);
        return base + "/Upload/" + name;
    }

    // ---- look-ups

    private static JSONObject result(String code, String message, Object value) {
        JSONObject r = new JSONObject(true);
        r.put("Code", code);
        r.put("Message", message);
        r.put("Value", value);
        return r;
    }

    private static JSONObject find(JSONArray list, String field, String value) {
        for (Object o : list)
            if (((JSONObject) o).getString(field).equals(value))
                return (JSONObject) o;
        return null;
    }

    private JSONObject account(String loginId) {
        return find(db.getJSONArray("Accounts"), "LoginID", loginId);
    }

    private JSONObject company(String appKey) {
        return find(db.getJSONArray("Companies"), "AppKey", appKey);
    }

    /** Every employee: an account's link to a company, with LoginID and OrganizationId added. */
    private List<JSONObject> employees() {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : db.getJSONArray("Accounts"))
            for (Object l : ((JSONObject) o).getJSONArray("Companies")) {
                JSONObject e = ((JSONObject) l).clone();
                e.put("LoginID", ((JSONObject) o).getString("LoginID"));
                e.put("OrganizationId", company(e.getString("AppKey")).getString("OrganizationId"));
                list.add(e);
            }
        return list;
    }

    private JSONObject employee(String employeeId) {
        for (JSONObject e : employees())
            if (e.getString("EmployeeId").equals(employeeId))
                return e;
        return null;
    }

    private JSONObject employee(String appKey, String loginId) {
        for (JSONObject e : employees())
            if (e.getString("AppKey").equals(appKey) && e.getString("LoginID").equals(loginId))
                return e;
        return null;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return p;
    }
}
