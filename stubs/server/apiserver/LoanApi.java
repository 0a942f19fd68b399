/*
 * The loan API of the replacement server (see ApiServer): every path the app calls, answered from in-memory state
 * with the back end's rules: users, SMS codes (printed as "SMS <mobile> <code>"), sessions, identity information and
 * credit limit, loans with their bills, bank cards, messages, feedback and location. Answers are
 * {"status": n, "msg": "...", "data": ...}; status > 0 is success.
 */
package apiserver;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class LoanApi {
    /** periods, yearly rate in percent (the app's Rate.rate; getRate() = rate / 100). */
    private static final int[][] PERIODS = {{3, 18}, {6, 20}, {9, 22}, {12, 24}};
    /** The identity information items: key (kept under), name (the app's form field and label), type, hint. */
    private static final String[][] ITEMS = {
            {"real_name", "真实姓名", "text", "请输入真实姓名"},
            {"id_no", "身份证号", "idcard", "请输入18位身份证号"},
            {"city", "所在城市", "city", "请选择所在城市"},
            {"address", "居住地址", "text", "请输入详细居住地址"},
            {"company", "工作单位", "text", "请输入工作单位名称"},
            {"salary", "月收入(元)", "number", "请输入税后月收入"},
    };
    private static final String[] CONTACT = {"contact_name", "contact_mobile", "contact_relation"};
    private static final Set<String> LOGIN_PATHS = new HashSet<>(Arrays.asList(
            "GET user/status", "GET user/my_auth", "GET inform", "POST inform", "POST images/upload",
            "POST user/borrow", "GET orders", "GET orders/*/detail", "POST orders/cancel", "GET orders/repayment",
            "GET orders/*/bills", "POST orders/repayment/pay", "GET user/bank_cards/config",
            "GET user/bank_cards/check", "POST sms/bindcard", "POST user/bank_cards", "GET user/bank_cards/list",
            "POST user/bank_cards/*/unbind", "GET messages", "POST check/password", "POST user/reset_password",
            "POST sms/repwd/is_login", "POST check/code", "POST user/repwd/is_login", "POST user/setpaypassword",
            "POST check/pay_password_old", "POST user/repaypwd", "POST sms/repaypwd", "POST check/bank_no",
            "POST user/findpaypwd"));
    private static final Pattern WITH_ID = Pattern.compile("(orders|user/bank_cards)/([^/]+)/(detail|bills|unbind)");
    private static final int PAGE = 10;
    private static final String VERSION = "\\d{1,6}(\\.\\d{1,6})*";
    private static final long CODE_TTL = 10 * 60 * 1000L;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class User {
        String id, mobile, password, payPassword, authStatus = "0", location;
        int limit;
        final Map<String, String> inform = new HashMap<>();
    }

    static class Order {
        String id, no, userId, created, card, status = "review"; // review, repay, done, cancel
        int amount, periods, rate;
        double perPay;
        long reviewAt;
        LocalDate day;
        final List<Bill> bills = new ArrayList<>();
    }

    static class Bill {
        final String id;
        final int seq;
        final double money;
        final LocalDate deadline;
        boolean paid;

        Bill(String id, int seq, double money, LocalDate deadline) {
            this.id = id;
            this.seq = seq;
            this.money = money;
            this.deadline = deadline;
        }
    }

    static class Card {
        String id, userId, bankId, cardNo, mobile, subBankId;
    }

    static class Msg {
        final String id, userId, title, content, created, jump;

        Msg(String id, String userId, String title, String content, String created, String jump) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.content = content;
            this.created = created;
            this.jump = jump;
        }
    }

    final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>(); // purpose:mobile -> {code, issued at}
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> user id
    private final Set<String> kicked = new HashSet<>(); // tokens replaced by a later login
    private final List<Order> orders = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, Object[]> uploads = new HashMap<>(); // subpath -> {user id, bytes}
    private final List<String[]> feedback = new ArrayList<>();
    private final Map<String, String> locations = new HashMap<>(); // PHONEID -> "lat,lng,des"
    private final SecureRandom random = new SecureRandom();
    private final String url;
    private final Assets assets;
    private int seq = 1000;

    LoanApi(String url, Assets assets) {
        this.url = url;
        this.assets = assets;
    }

    /** The answer for one request, or null for a path this server does not have. */
    Map<String, Object> call(ApiServer.Req r) {
        String key = r.method + " " + r.path;
        String id = null;
        Matcher wm = WITH_ID.matcher(r.path);
        if (wm.matches()) {
            key = r.method + " " + wm.group(1) + "/*/" + wm.group(3);
            id = wm.group(2);
        }
        String tokenUser = r.token == null ? null : tokens.get(r.token);
        User u = tokenUser == null ? null : users.get(tokenUser);
        if (u != null) {
            refresh(u);
        }
        switch (key) {
            case "GET user":
                return home(u);
            case "GET user/borrow/config":
                return borrowConfig(u);
            case "GET newversion":
                return newVersion(r.appVersion);
            case "GET city/hot": {
                List<Object> data = new ArrayList<>();
                for (String c : Assets.HOT_CITIES) {
                    String[] city = Assets.city(c);
                    data.add(idName(city[0], city[1]));
                }
                return ok("", data);
            }
            case "GET bank/area":
                return area(r.get("id"));
            case "GET bank/sub":
                return subBanks(r);
            case "POST sms/register":
            case "POST sms/repwd": {
                boolean reg = key.equals("POST sms/register");
                String err = mobileError(r.get("mobile"), !reg);
                return err != null ? fail(-1, err) : sendCode(reg ? "register" : "repwd", r.get("mobile"));
            }
            case "POST user":
                return register(r);
            case "POST user/repwd": {
                User ru = byMobile(r.get("mobile"));
                String err = mobileError(r.get("mobile"), true);
                if (err == null) {
                    err = passwordError(r.get("password"));
                }
                if (err == null) {
                    err = codeError("repwd", ru.mobile, r.get("code"), true);
                }
                if (err != null) {
                    return fail(-1, err);
                }
                ru.password = r.get("password");
                return ok("密码重置成功，请使用新密码登录", obj("_id", ru.id));
            }
            case "POST auth/login": {
                User lu = byMobile(r.get("mobile"));
                String err = mobileError(r.get("mobile"), true);
                if (err != null || !lu.password.equals(r.get("password"))) {
                    return fail(-1, err != null ? err : "密码错误");
                }
                return ok("登录成功", obj("_id", lu.id, "token", newToken(lu)));
            }
            case "POST auth/logout":
                if (r.token != null) {
                    tokens.remove(r.token);
                }
                return ok("已退出登录", null);
            case "POST feedback":
                if (r.get("content").isEmpty()) {
                    return fail(-1, "请输入反馈内容");
                }
                feedback.add(new String[]{u == null ? "" : u.id, r.get("contact"), r.get("content")});
                return ok("感谢您的反馈，我们会尽快处理", null);
            case "POST user/location": {
                String where = r.get("lat") + "," + r.get("lng") + "," + r.get("des");
                locations.put(r.phoneId == null ? "" : r.phoneId, where);
                if (u != null) {
                    u.location = where;
                }
                return ok("", null);
            }
        }
        if (!LOGIN_PATHS.contains(key)) {
            return null;
        } else if (u == null) {
            return r.token != null && kicked.contains(r.token)
                    ? fail(-1007, "您的帐号在其他设备上登录，您已被迫下线！") : fail(-1000, "请先登录");
        }
        switch (key) {
            case "POST check/password":
                return u.password.equals(r.get("password")) ? ok("验证通过", null) : fail(-1, "原密码错误");
            case "POST user/reset_password": {
                if (!u.password.equals(r.get("password_old"))) {
                    return fail(-1, "原密码错误");
                }
                String err = passwordError(r.get("password"));
                if (err != null) {
                    return fail(-1, err);
                }
                u.password = r.get("password");
                return ok("登录密码修改成功", null);
            }
            case "POST sms/repwd/is_login":
                return sendCode("repwd_login", u.mobile);
            case "POST check/code": {
                String err = codeError("2".equals(r.get("action")) ? "repwd_login" : "repaypwd", u.mobile, r.get("code"), false);
                return err == null ? ok("验证通过", null) : fail(-1, err);
            }
            case "POST user/repwd/is_login": {
                String err = passwordError(r.get("password"));
                if (err == null) {
                    err = codeError("repwd_login", u.mobile, r.get("code"), true);
                }
                if (err != null) {
                    return fail(-1, err);
                }
                u.password = r.get("password");
                return ok("登录密码修改成功", null);
            }
            case "POST user/setpaypassword":
                return u.payPassword != null ? fail(-1, "交易密码已设置") : setPayPassword(u, r.get("pay_password"));
            case "POST check/pay_password_old":
                return u.payPassword == null ? fail(-1, "尚未设置交易密码")
                        : u.payPassword.equals(r.get("pay_password_old")) ? ok("验证通过", null) : fail(-1, "原交易密码错误");
            case "POST user/repaypwd":
                return u.payPassword == null || !u.payPassword.equals(r.get("pay_password_old"))
                        ? fail(-1, "原交易密码错误") : setPayPassword(u, r.get("pay_password"));
            case "POST sms/repaypwd":
                return sendCode("repaypwd", u.mobile);
            case "POST check/bank_no":
            case "POST user/findpaypwd": {
                String err = codeError("repaypwd", u.mobile, r.get("code"), false);
                String no = r.get("bank_no").replace(" ", "");
                if (err == null && cardsOf(u).isEmpty()) {
                    err = "您尚未绑定银行卡";
                } else if (err == null && cardByNo(u, no) == null) {
                    err = "银行卡号与已绑定的银行卡不一致";
                }
                if (err != null) {
                    return fail(-1, err);
                } else if (key.equals("POST check/bank_no")) {
                    return ok("验证通过", null);
                } else if (!r.get("pay_password").matches("\\d{6}")) {
                    return fail(-1, "交易密码须为6位数字");
                }
                codeError("repaypwd", u.mobile, r.get("code"), true);
                return setPayPassword(u, r.get("pay_password"));
            }
            case "GET user/status":
                return ok("", obj("auth_status", u.authStatus));
            case "GET user/my_auth":
                return myAuth(u);
            case "GET inform":
                return informConfig(u);
            case "POST inform":
                return inform(u, r);
            case "POST images/upload": {
                byte[] photo = r.files.get("photo");
                if (photo == null || photo.length == 0) {
                    return fail(-1, "请选择要上传的照片");
                }
                String sub = "u/" + u.id + "_" + (++seq) + (isPng(photo) ? ".png" : ".jpg");
                uploads.put(sub, new Object[]{u.id, photo});
                return ok("上传成功", obj("subpath", sub, "thumb_subpath", url + "images/" + sub, "url", url + "images/" + sub));
            }
            case "POST user/borrow":
                return borrow(u, r);
            case "GET orders": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Order o : ordersOf(u)) {
                    list.add(0, orderJson(o, u, false));
                }
                return ok("", page(list, r.get("begin_id")));
            }
            case "GET orders/*/detail": {
                Order o = order(u, id);
                return o == null ? fail(-1, "订单不存在") : ok("", orderJson(o, u, true));
            }
            case "POST orders/cancel": {
                Order o = order(u, r.get("id"));
                if (o == null) {
                    return fail(-1, "订单不存在");
                } else if (!"review".equals(o.status)) {
                    return fail(-1, "当前订单状态不可取消");
                }
                o.status = "cancel";
                return ok("订单已取消", null);
            }
            case "GET orders/repayment":
                return repaymentList(u);
            case "GET orders/*/bills": {
                Order o = order(u, id);
                if (o == null) {
                    return fail(-1, "订单不存在");
                }
                List<Object> bills = new ArrayList<>();
                int paid = 0;
                for (Bill b : o.bills) {
                    bills.add(billJson(b));
                    paid += b.paid ? 1 : 0;
                }
                return ok("", obj("id", o.id, "order_no", o.no, "bill_step", paid + "/" + o.periods, "bills", bills));
            }
            case "POST orders/repayment/pay":
                return pay(u, r);
            case "GET user/bank_cards/config":
                return ok("", obj("name", u.inform.get("real_name"), "note", "请绑定持卡人本人名下的储蓄卡，暂不支持信用卡"));
            case "GET user/bank_cards/check": {
                String no = r.get("card_no").replace(" ", "");
                if (!no.matches("\\d{16,19}")) {
                    return fail(-1, "请输入正确的银行卡号");
                } else if (cardByNo(null, no) != null) {
                    return fail(-1, "该银行卡已被绑定");
                }
                String[] guess = Assets.bankOfCard(no);
                List<Object> banks = new ArrayList<>();
                for (String[] b : Assets.BANKS) {
                    banks.add(idName(b[0], b[1]));
                }
                return ok("", obj("banks", banks, "check_bank", guess == null ? null : idName(guess[0], guess[1]),
                        "is_subbank", guess == null || "1".equals(guess[3]), "note", "请输入该银行卡在银行预留的手机号"));
            }
            case "POST sms/bindcard":
                if (!isPhone(r.get("mobile"))) {
                    return fail(-1, "请输入正确的手机号");
                } else if (!r.get("card_no").replace(" ", "").matches("\\d{16,19}")) {
                    return fail(-1, "请输入正确的银行卡号");
                }
                return sendCode("bindcard", r.get("mobile"));
            case "POST user/bank_cards":
                return bindCard(u, r);
            case "GET user/bank_cards/list":
                return ok("", cardList(u));
            case "POST user/bank_cards/*/unbind": {
                Card c = null;
                for (Card k : cardsOf(u)) {
                    if (k.id.equalsIgnoreCase(id)) {
                        c = k;
                    }
                }
                if (c == null) {
                    return fail(-1, "银行卡不存在");
                }
                if (cardsOf(u).size() == 1 && ordersOf(u).stream().anyMatch(o -> "review".equals(o.status) || "repay".equals(o.status))) {
                    return fail(-1, "您有未结清的借款，暂不能解绑唯一的银行卡");
                }
                cards.remove(c);
                return ok("解绑成功", cardList(u));
            }
            case "GET messages": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Msg m : msgs) {
                    if (m.userId.equals(u.id)) {
                        list.add(0, obj("_id", m.id, "title", m.title, "content", m.content, "created_at", m.created, "jump", m.jump));
                    }
                }
                return ok("", page(list, r.get("params")));
            }
            default:
                return null;
        }
    }

    /** {content type, bytes} of an uploaded photo, or null. */
    Object[] uploaded(String subpath) {
        Object[] f = uploads.get(subpath);
        return f == null ? null : new Object[]{isPng((byte[]) f[1]) ? "image/png" : "image/jpeg", f[1]};
    }

    // ---- users, sessions, codes

    private Map<String, Object> register(ApiServer.Req r) {
        String m = r.get("mobile");
        String err = mobileError(m, false);
        if (err == null) {
            err = passwordError(r.get("password"));
        }
        if (err == null) {
            err = codeError("register", m, r.get("code"), true);
        }
        if (err != null) {
            return fail(-1, err);
        }
        User u = new User();
        u.id = "u" + (++seq);
        u.mobile = m;
        u.password = r.get("password");
        users.put(u.id, u);
        message(u, "注册成功", "欢迎注册！完成身份认证即可获得信用额度。", "telvotro://identity_auth");
        return ok("注册成功", obj("_id", u.id, "token", newToken(u)));
    }

    private User byMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    /** A new session; the user's earlier sessions end (their tokens then answer -1007). */
    private String newToken(User u) {
        for (Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equals(u.id)) {
                kicked.add(e.getKey());
                it.remove();
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.id);
        return token;
    }

    /** null when the mobile is valid and registered (registered) or not yet (!registered), else the message. */
    private String mobileError(String mobile, boolean registered) {
        if (!isPhone(mobile)) {
            return "请输入正确的手机号";
        } else if (registered != (byMobile(mobile) != null)) {
            return registered ? "该手机号尚未注册" : "该手机号已注册，请直接登录";
        }
        return null;
    }

    private static String passwordError(String password) {
        return password.length() < 6 || password.length() > 16 ? "密码长度应为6-16位" : null;
    }

    private Map<String, Object> setPayPassword(User u, String pay) {
        if (!pay.matches("\\d{6}")) {
            return fail(-1, "交易密码须为6位数字");
        }
        u.payPassword = pay;
        return ok("交易密码设置成功", null);
    }

    private Map<String, Object> sendCode(String purpose, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + mobile, new String[]{code, String.valueOf(System.currentTimeMillis())});
        lastCodes.put(mobile, code);
        System.out.println("SMS " + mobile + " " + code);
        return ok("验证码已发送至" + mobile.substring(0, 3) + "****" + mobile.substring(7), null);
    }

    /** null when the code is right (and then used up if use), else the message. */
    private String codeError(String purpose, String mobile, String code, boolean use) {
        String[] c = codes.get(purpose + ":" + mobile);
        if (code.isEmpty()) {
            return "请输入验证码";
        } else if (c == null) {
            return "请先获取验证码";
        } else if (System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_TTL) {
            return "验证码已过期，请重新获取";
        } else if (!c[0].equals(code)) {
            return "验证码错误";
        }
        if (use) {
            codes.remove(purpose + ":" + mobile);
        }
        return null;
    }

    private void message(User u, String title, String content, String jump) {
        msgs.add(new Msg("m" + (++seq), u.id, title, content, LocalDateTime.now().format(TIME), jump));
    }

    // ---- home and authentication

    private Map<String, Object> home(User u) {
        boolean verified = u != null && "2".equals(u.authStatus);
        Card card = u == null ? null : primaryCard(u);
        double used = u == null ? 0 : used(u);
        int unpaid = u == null ? 0 : unpaidBills(u).size();
        boolean settled = false;
        int maxApplied = 0;
        for (Order o : u == null ? new ArrayList<Order>() : ordersOf(u)) {
            settled |= "done".equals(o.status);
            maxApplied = Math.max(maxApplied, o.periods);
        }
        Map<String, Object> d = obj("is_login", u != null,
                "is_set_pay_password", u != null && u.payPassword != null,
                "mobile", u == null ? null : u.mobile.substring(0, 3) + "****" + u.mobile.substring(7),
                "name", verified ? u.inform.get("real_name") : null,
                "auth_status", u == null ? "0" : u.authStatus,
                "auth_step", u == null ? null : verified ? "已认证" : "认证进度 " + groupsDone(u) + "/3",
                "repayment_step", u == null ? null : unpaid > 0 ? "待还" + unpaid + "期" : "暂无待还账单",
                "credit_rating", !verified ? "-" : settled ? "A" : "B",
                "green_hands_guid_url", assets.page("guide"),
                "bank_card", card == null ? null : cardText(card),
                "credit_limit", u == null ? 0 : u.limit,
                "usable_credit_limit", u == null ? 0 : Math.max(0, round2(u.limit - used)),
                "used_credit_limit", used,
                "rate", PERIODS[0][1],
                "rate_month", round2(PERIODS[0][1] / 12.0),
                "max_rate", round2(PERIODS[PERIODS.length - 1][1] / 12.0),
                "max_period", PERIODS[PERIODS.length - 1][0],
                "credit_limit_by_salary", u == null ? 0 : u.limit,
                "max_period_applied", maxApplied,
                "broadside_banner", obj("img", assets.banner(2), "link", assets.page("guide")),
                "periods", rates(),
                "banners", list(obj("img", assets.banner(0), "link", assets.page("guide")),
                        obj("img", assets.banner(1), "link", assets.page("credit"))),
                "config", list(
                        authItem("身份认证", "telvotro://identity_auth", "identity", verified,
                                u == null ? "" : verified ? "已认证" : "未认证", u != null && !verified),
                        authItem("认证中心", "telvotro://my_auth", "auth", true, u == null ? "" : groupsDone(u) + "/3", false),
                        authItem("我的借款", "telvotro://my_borrow", "borrow", true,
                                u == null ? "" : ordersOf(u).size() + "笔", false),
                        authItem("我的还款", "telvotro://my_repayment", "repay", true,
                                unpaid > 0 ? unpaid + "期待还" : "", unpaid > 0)));
        return ok("", d);
    }

    private Map<String, Object> authItem(String name, String jump, String icon, boolean on, String step, boolean dot) {
        return obj("name", name, "jump", jump, "icon", assets.icon(icon, on), "font_color", on ? "#333333" : "#999999",
                "step", step, "dot", dot);
    }

    private static List<Object> rates() {
        List<Object> list = new ArrayList<>();
        for (int[] p : PERIODS) {
            list.add(obj("periods", p[0], "rate", p[1], "rate_month", round2(p[1] / 12.0)));
        }
        return list;
    }

    /** Which required groups are filled: personal items, emergency contact, both ID photos. */
    private static boolean[] groups(User u) {
        boolean items = true, contact = true;
        for (String[] it : ITEMS) {
            items &= u.inform.containsKey(it[0]);
        }
        for (String k : CONTACT) {
            contact &= u.inform.containsKey(k);
        }
        return new boolean[]{items, contact, u.inform.containsKey("front_img") && u.inform.containsKey("hand_img")};
    }

    private static int groupsDone(User u) {
        boolean[] g = groups(u);
        return (g[0] ? 1 : 0) + (g[1] ? 1 : 0) + (g[2] ? 1 : 0);
    }

    private Map<String, Object> myAuth(User u) {
        boolean verified = "2".equals(u.authStatus);
        boolean[] g = groups(u);
        String[] names = {"个人信息", "紧急联系人", "身份证照片"}, icons = {"identity", "contact", "photo"};
        List<Object> required = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            required.add(obj("name", names[i], "jump", "telvotro://identity_auth", "icon", assets.icon(icons[i], g[i]),
                    "font_color", g[i] ? "#2DB36A" : "#999999", "step", g[i] ? "已完成" : "未完成", "dot", !g[i]));
        }
        boolean card = primaryCard(u) != null;
        List<Object> selectable = list(
                obj("name", "银行卡", "jump", "", "icon", assets.icon("card", card),
                        "font_color", card ? "#2DB36A" : "#999999", "step", card ? "已绑定" : "未绑定", "dot", false),
                obj("name", "信用报告", "jump", assets.page("credit"), "icon", assets.icon("report", verified),
                        "font_color", verified ? "#2DB36A" : "#999999", "step", verified ? "已生成" : "未生成", "dot", false));
        return ok("", obj("required", required, "selectable", selectable,
                "required_step", groupsDone(u) + "/3", "selectable_step", ((card ? 1 : 0) + (verified ? 1 : 0)) + "/2",
                "note", verified ? "您已获得" + u.limit + "元信用额度，按时还款可保持良好信用" : "完成全部必填认证即可获得信用额度",
                "credit_limit", u.limit));
    }

    private Map<String, Object> informConfig(User u) {
        List<Object> config = new ArrayList<>();
        for (String[] it : ITEMS) {
            config.add(obj("name", it[1], "input", it[3], "type", it[2], "msg", "请填写" + it[1],
                    "value", u.inform.getOrDefault(it[0], "")));
        }
        Map<String, Object> contact = obj();
        for (String k : CONTACT) {
            contact.put(k, u.inform.getOrDefault(k, ""));
        }
        // The app reads emergency_contact through gson into an org.json.JSONObject, whose entries gson can
        // only fill from a "nameValuePairs" member; the same entries are given there too.
        Map<String, Object> emergency = new LinkedHashMap<>(contact);
        emergency.put("nameValuePairs", contact);
        return ok("", obj("note", "请如实填写以下信息，完成后即可获得信用额度", "config", config, "emergency_contact", emergency,
                "identity_front_config", obj("img", assets.sample("front"), "doc", "请上传身份证正面（人像面）照片，四角完整、字迹清晰"),
                "identity_in_hand_config", obj("img", assets.sample("hand"), "doc", "请上传本人手持身份证照片，面部和证件信息清晰可见"),
                "identity_front", photo(u.inform.get("front_img")), "identity_in_hand", photo(u.inform.get("hand_img"))));
    }

    private Map<String, Object> photo(String subpath) {
        return subpath == null ? null : obj("subpath", subpath, "thumb_subpath", url + "images/" + subpath);
    }

    private Map<String, Object> inform(User u, ApiServer.Req r) {
        if ("2".equals(u.authStatus)) {
            return fail(-1, "您已完成认证，无需重复提交");
        }
        Map<String, String> in = new HashMap<>();
        List<String> keys = new ArrayList<>(Arrays.asList(CONTACT));
        keys.add("front_img");
        keys.add("hand_img");
        for (String k : keys) {
            if (!r.get(k).isEmpty()) {
                in.put(k, r.get(k));
            }
        }
        for (String[] it : ITEMS) {
            if (!r.get(it[1]).isEmpty()) {
                in.put(it[0], r.get(it[1]));
            }
        }
        if (in.containsKey("id_no") && !in.get("id_no").matches("\\d{17}[\\dXx]")) {
            return fail(-1, "身份证号格式不正确");
        } else if (in.containsKey("salary") && !in.get("salary").matches("\\d{1,7}")) {
            return fail(-1, "月收入请填写整数金额");
        } else if (in.containsKey("contact_mobile") && !isPhone(in.get("contact_mobile"))) {
            return fail(-1, "紧急联系人手机号格式不正确");
        } else if (u.mobile.equals(in.get("contact_mobile"))) {
            return fail(-1, "紧急联系人不能填写本人手机号");
        }
        for (String k : new String[]{"front_img", "hand_img"}) {
            Object[] f = in.containsKey(k) ? uploads.get(in.get(k)) : null;
            if (in.containsKey(k) && (f == null || !u.id.equals(f[0]))) {
                return fail(-1, "照片无效，请重新上传");
            }
        }
        u.inform.putAll(in);
        List<String> missing = new ArrayList<>();
        for (String[] it : ITEMS) {
            if (!u.inform.containsKey(it[0])) {
                missing.add(it[1]);
            }
        }
        boolean[] g = groups(u);
        if (!g[1]) {
            missing.add("紧急联系人");
        }
        if (!u.inform.containsKey("front_img")) {
            missing.add("身份证正面照片");
        }
        if (!u.inform.containsKey("hand_img")) {
            missing.add("手持身份证照片");
        }
        if (!missing.isEmpty()) {
            return ok("资料已保存，还需完善：" + String.join("、", missing), obj("auth_status", u.authStatus));
        }
        u.authStatus = "2";
        u.limit = Math.min(20000, Math.max(1000, Integer.parseInt(u.inform.get("salary")) * 2 / 100 * 100));
        message(u, "认证成功", "您已完成身份认证，获得信用额度" + u.limit + "元。", "telvotro://my_auth");
        return ok("认证成功，获得信用额度" + u.limit + "元", obj("auth_status", u.authStatus, "credit_limit", u.limit));
    }

    // ---- loans

    private Map<String, Object> borrowConfig(User u) {
        Card c = u == null ? null : primaryCard(u);
        return ok("", obj("periods", rates(),
                "protocol", list(obj("name", "《借款协议》", "jump", assets.page("borrow_protocol")),
                        obj("name", "《委托扣款授权书》", "jump", assets.page("withhold_protocol"))),
                "bank_card", c == null ? null : cardText(c),
                "max_period", PERIODS[PERIODS.length - 1][0],
                "is_set_pay_password", u != null && u.payPassword != null));
    }

    private Map<String, Object> borrow(User u, ApiServer.Req r) {
        int periods = toInt(r.get("periods")), amount = toInt(r.get("borrow_amount")), rate = -1;
        for (int[] p : PERIODS) {
            rate = p[0] == periods ? p[1] : rate;
        }
        if (rate < 0) {
            return fail(-70004, "请选择借款期数");
        } else if (amount <= 0 || amount % 100 != 0) {
            return fail(-70004, "借款金额须为100的整数倍");
        } else if (!"2".equals(u.authStatus)) {
            return fail(-70004, "请先完成身份认证");
        } else if (primaryCard(u) == null) {
            return fail(-70004, "请先绑定银行卡");
        } else if (u.payPassword == null) {
            return fail(-70004, "请先设置交易密码");
        } else if (!u.payPassword.equals(r.get("pay_password"))) {
            return fail(-70009, "交易密码错误，请重新输入");
        }
        if (ordersOf(u).stream().anyMatch(o -> "review".equals(o.status))) {
            return fail(-70004, "您有一笔借款正在审核中，请勿重复申请");
        }
        double usable = u.limit - used(u);
        if (amount > usable) {
            return fail(-70004, "可用额度不足，当前最多可借" + (int) (usable / 100) * 100 + "元");
        }
        Order o = new Order();
        o.id = "o" + (++seq);
        o.userId = u.id;
        o.day = LocalDate.now();
        o.no = "LN" + o.day.format(DateTimeFormatter.BASIC_ISO_DATE) + seq;
        o.created = LocalDateTime.now().format(TIME);
        o.amount = amount;
        o.periods = periods;
        o.rate = rate;
        o.perPay = round2(monthlyPay(amount, rate / 100.0, periods));
        o.card = cardText(primaryCard(u));
        o.reviewAt = System.currentTimeMillis() + Integer.getInteger("loan.review.seconds", 5) * 1000L;
        orders.add(o);
        message(u, "借款申请已提交", "您申请的" + amount + "元、" + periods + "期借款已提交，正在审核。", "telvotro://my_borrow");
        return ok("借款申请已提交，请等待审核", obj("_id", o.id, "order_no", o.no));
    }

    /** Annuity at rate/12 a month, as the app computes it. */
    private static double monthlyPay(double amount, double yearRate, int months) {
        double r = yearRate / 12, scale = Math.pow(1 + r, months);
        return amount * scale * r / (scale - 1);
    }

    /** Orders whose review time has passed are paid out: status repayment, with one bill a month. */
    private void refresh(User u) {
        for (Order o : ordersOf(u)) {
            if ("review".equals(o.status) && System.currentTimeMillis() >= o.reviewAt) {
                o.status = "repay";
                for (int i = 1; i <= o.periods; i++) {
                    o.bills.add(new Bill("b" + (++seq), i, o.perPay, o.day.plusMonths(i)));
                }
                message(u, "放款成功", "您的借款" + o.amount + "元已发放至" + o.card + "，首期还款日"
                        + o.bills.get(0).deadline.format(DAY) + "。", "telvotro://my_repayment");
            }
        }
    }

    private List<Order> ordersOf(User u) {
        return orders.stream().filter(o -> o.userId.equals(u.id)).collect(Collectors.toList());
    }

    private Order order(User u, String id) {
        return ordersOf(u).stream().filter(o -> o.id.equals(id)).findFirst().orElse(null);
    }

    /** Principal still owed: whole amounts under review, the unpaid share of loans being repaid. */
    private double used(User u) {
        double sum = 0;
        for (Order o : ordersOf(u)) {
            if ("review".equals(o.status)) {
                sum += o.amount;
            } else if ("repay".equals(o.status)) {
                sum += o.amount * o.bills.stream().filter(b -> !b.paid).count() / (double) o.periods;
            }
        }
        return round2(sum);
    }

    /** Unpaid bills with their orders, earliest deadline first. */
    private List<Object[]> unpaidBills(User u) {
        List<Object[]> list = new ArrayList<>();
        for (Order o : ordersOf(u)) {
            for (Bill b : o.bills) {
                if (!b.paid) {
                    list.add(new Object[]{o, b});
                }
            }
        }
        list.sort((a, b) -> ((Bill) a[1]).deadline.compareTo(((Bill) b[1]).deadline));
        return list;
    }

    private Map<String, Object> orderJson(Order o, User u, boolean detail) {
        String[] state = "review".equals(o.status) ? new String[]{"审核中", "cancelable"}
                : "repay".equals(o.status) ? new String[]{"还款中", "repayment"}
                : "done".equals(o.status) ? new String[]{"已结清", ""} : new String[]{"已取消", ""};
        Map<String, Object> m = obj("_id", o.id, "order_no", o.no, "borrow_amount", String.valueOf(o.amount),
                "fenqi_num", String.valueOf(o.periods), "per_pay_price", money(o.perPay), "created_at", o.created,
                "service_charge", money(o.perPay - o.amount / (double) o.periods), "status_msg", state[0],
                "operation", state[1], "bill_day", "每月" + o.day.getDayOfMonth() + "日");
        if (detail) {
            m.put("payee", u.inform.get("real_name"));
            m.put("payee_type", "银行卡");
            m.put("payee_account", o.card);
        }
        return m;
    }

    private static double fine(Bill b) {
        long days = ChronoUnit.DAYS.between(LocalDate.now(), b.deadline);
        return b.paid || days >= 0 ? 0 : round2(-days * b.money * 0.005);
    }

    private static Map<String, Object> billJson(Bill b) {
        return obj("_id", b.id, "sequence", String.valueOf(b.seq), "money", b.money, "deadline", b.deadline.format(DAY),
                "deadline_day", (int) ChronoUnit.DAYS.between(LocalDate.now(), b.deadline), "overdue_fine", fine(b),
                "pay_status", b.paid ? "2" : "1");
    }

    private Map<String, Object> repaymentList(User u) {
        List<Object> data = new ArrayList<>();
        for (Object[] ob : unpaidBills(u)) {
            Order o = (Order) ob[0];
            Bill b = (Bill) ob[1];
            data.add(obj("_id", o.id, "bill_step", b.seq + "/" + o.periods, "order_no", o.no, "bill", billJson(b)));
        }
        return ok("", data);
    }

    private Map<String, Object> pay(User u, ApiServer.Req r) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : r.get("bill_ids").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        if (ids.isEmpty()) {
            return fail(-1, "请选择要还款的账单");
        } else if (primaryCard(u) == null) {
            return fail(-1, "请先绑定银行卡");
        } else if (u.payPassword == null) {
            return fail(-70004, "请先设置交易密码");
        } else if (!u.payPassword.equals(r.get("pay_password"))) {
            return fail(-70009, "交易密码错误，请重新输入");
        }
        List<Bill> chosen = new ArrayList<>();
        for (String id : ids) {
            Bill found = unpaidBills(u).stream().map(ob -> (Bill) ob[1]).filter(b -> b.id.equals(id)).findFirst().orElse(null);
            if (found == null) {
                return fail(-1, "账单不存在或已还清");
            }
            chosen.add(found);
        }
        double total = 0;
        for (Bill b : chosen) {
            total += b.money + fine(b);
            b.paid = true;
        }
        for (Order o : ordersOf(u)) {
            if ("repay".equals(o.status) && o.bills.stream().allMatch(b -> b.paid)) {
                o.status = "done";
            }
        }
        message(u, "还款成功", "您已成功还款" + money(total) + "元（" + chosen.size() + "期），扣款账户" + cardText(primaryCard(u)) + "。",
                "telvotro://my_repayment");
        return ok("还款成功", obj("money", money(total), "count", chosen.size()));
    }

    // ---- bank cards and areas

    private List<Card> cardsOf(User u) {
        return cards.stream().filter(c -> c.userId.equals(u.id)).collect(Collectors.toList());
    }

    /** The card loans are paid to and repaid from: the one bound last. */
    private Card primaryCard(User u) {
        List<Card> list = cardsOf(u);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The card with this number, of the user (or of anyone when u is null). */
    private Card cardByNo(User u, String no) {
        return cards.stream().filter(c -> c.cardNo.equals(no) && (u == null || c.userId.equals(u.id))).findFirst().orElse(null);
    }

    private static String cardText(Card c) {
        return Assets.bank(c.bankId)[1] + "(尾号" + c.cardNo.substring(c.cardNo.length() - 4) + ")";
    }

    private List<Object> cardList(User u) {
        List<Object> list = new ArrayList<>();
        for (Card c : cardsOf(u)) {
            list.add(0, obj("_id", c.id, "name", Assets.bank(c.bankId)[1],
                    "card_no", "**** **** **** " + c.cardNo.substring(c.cardNo.length() - 4), "icon", assets.bankIcon(c.bankId)));
        }
        return list;
    }

    private Map<String, Object> bindCard(User u, ApiServer.Req r) {
        String no = r.get("card_no").replace(" ", "");
        String[] bank = Assets.bank(r.get("bank_id"));
        if (!"2".equals(u.authStatus)) {
            return fail(-1, "请先完成身份认证");
        } else if (bank == null) {
            return fail(-1, "请选择开户银行");
        } else if (!no.matches("\\d{16,19}")) {
            return fail(-1, "请输入正确的银行卡号");
        } else if (cardByNo(null, no) != null) {
            return fail(-1, "该银行卡已被绑定");
        } else if ("1".equals(bank[3]) && !r.get("sub_bank_id").startsWith(bank[0] + "-" + r.get("city_id") + "-")) {
            return fail(-1, "请选择开户支行");
        }
        String err = codeError("bindcard", r.get("mobile"), r.get("code"), true);
        if (err != null) {
            return fail(-1, err);
        }
        Card c = new Card();
        c.id = "bc" + (++seq);
        c.userId = u.id;
        c.bankId = bank[0];
        c.cardNo = no;
        c.mobile = r.get("mobile");
        c.subBankId = r.get("sub_bank_id");
        cards.add(c);
        return ok("银行卡绑定成功", obj("bank_card", cardText(c)));
    }

    private static Map<String, Object> area(String id) {
        List<Object> data = new ArrayList<>();
        if (id.isEmpty()) {
            for (String[] p : Assets.AREAS) {
                data.add(idName(p[0], p[1]));
            }
        } else {
            String[] p = Assets.find(Assets.AREAS, id);
            if (p == null) {
                return fail(-1, "地区不存在");
            }
            for (String c : p[2].split(",")) {
                data.add(idName(c.split(":")[0], c.split(":")[1]));
            }
        }
        return ok("", data);
    }

    private static Map<String, Object> subBanks(ApiServer.Req r) {
        String[] bank = Assets.bank(r.get("bank_id")), p = Assets.find(Assets.AREAS, r.get("province_id")), c = Assets.city(r.get("city_id"));
        if (bank == null) {
            return fail(-1, "请选择开户银行");
        } else if (p == null || c == null || !p[2].contains(c[0] + ":")) {
            return fail(-1, "请选择开户省市");
        }
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < Assets.SUB_BRANCHES.length; i++) {
            data.add(idName(bank[0] + "-" + c[0] + "-" + (i + 1), bank[1] + c[1].replace("市", "") + Assets.SUB_BRANCHES[i]));
        }
        return ok("", data);
    }

    // ---- the rest

    /**
     * The release set by loan.release ("version" or "version,force"; unset: none) is offered when it is
     * newer than the caller's version (APP-VERSION "Android1.0.0"), compared part by part.
     */
    private Map<String, Object> newVersion(String appVersion) {
        String v = appVersion == null ? "" : appVersion.replaceFirst("^Android", "");
        String[] release = System.getProperty("loan.release", "").split(",");
        if (!release[0].matches(VERSION) || v.matches(VERSION) && compareVersions(release[0], v) <= 0) {
            return ok("", obj("hasnew", 0, "force_update", 0));
        }
        int force = release.length > 1 && "force".equals(release[1]) ? 1 : 0;
        return ok("", obj("hasnew", 1, "force_update", force, "version", release[0], "url", assets.apk(release[0])));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** A page of newest-first items after the one whose _id is begin (from the start when begin is empty). */
    private static Map<String, Object> page(List<Map<String, Object>> items, String begin) {
        int from = begin.isEmpty() ? 0 : items.size();
        for (int i = 0; i < items.size(); i++) {
            if (begin.equals(items.get(i).get("_id"))) {
                from = i + 1;
            }
        }
        int to = Math.min(items.size(), from + PAGE);
        List<Map<String, Object>> sub = new ArrayList<>(items.subList(from, to));
        return obj("objs", sub, "has_more", to < items.size(), "begin_id", sub.isEmpty() ? null : sub.get(sub.size() - 1).get("_id"));
    }

    static Map<String, Object> ok(String msg, Object data) {
        return obj("status", 1, "msg", msg, "data", data);
    }

    static Map<String, Object> fail(int status, String msg) {
        return obj("status", status, "msg", msg);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Map<String, Object> idName(String id, String name) {
        return obj("_id", id, "name", name);
    }

    private static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    private static boolean isPng(byte[] b) {
        return b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private static int toInt(String s) {
        return s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }
}
