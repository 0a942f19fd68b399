/*
 * Fixed data of the loan API replacement server (see ApiServer): banks with their card prefixes, provinces and
 * cities, and the files its answers link to: solid-colour PNG icons, banners, bank logos and sample ID photos
 * (drawn with javax.imageio, headless), small HTML pages (guide, protocols) and the update package download.
 */
package apiserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class Assets {
    /** id, name, card number prefixes, needs a sub-branch ("1"), logo colour. */
    static final String[][] BANKS = {
            {"icbc", "工商银行", "622202,621226,620200,955880", "0", "C7000B"},
            {"ccb", "建设银行", "621700,622700,436742,622280", "0", "0066B3"},
            {"abc", "农业银行", "622848,622845,622823", "1", "009A61"},
            {"boc", "中国银行", "621661,456351,621790,601382", "1", "B81C22"},
            {"cmb", "招商银行", "622588,621483,622609,410062", "0", "D7000F"},
    };
    /** province id, name, its cities as id:name. */
    static final String[][] AREAS = {
            {"11", "北京市", "1101:北京市"},
            {"31", "上海市", "3101:上海市"},
            {"44", "广东省", "4403:深圳市,4401:广州市,4419:东莞市"},
            {"33", "浙江省", "3301:杭州市,3302:宁波市"},
            {"32", "江苏省", "3201:南京市,3205:苏州市"},
            {"51", "四川省", "5101:成都市"},
    };
    static final String[] HOT_CITIES = {"1101", "3101", "4401", "4403", "3301", "5101"};
    static final String[] SUB_BRANCHES = {"分行营业部", "高新区支行", "城南支行"};

    private static final String[][] PAGES = {
            {"guide", "新手指南", "1. 注册并登录；2. 在“身份认证”中填写个人信息、紧急联系人并上传身份证照片，即可获得信用额度；"
                    + "3. 绑定本人银行卡并设置交易密码；4. 选择借款金额和期数提交申请，审核通过后放款到银行卡；5. 按期在“我的还款”中还款。"},
            {"borrow_protocol", "借款协议", "借款人通过本平台申请借款，借款金额、期数、月利率以申请页面所示为准。借款人应按还款计划按期足额还款，逾期将按日收取滞纳金。"},
            {"withhold_protocol", "委托扣款授权书", "借款人授权本平台在还款日从其绑定的银行卡中扣收当期应还款项。借款人应保证银行卡余额充足。"},
            {"credit", "信用报告", "信用额度依据您提交的认证资料评估，按时还款可保持良好的信用评级。"},
    };

    private static final Map<String, String> ICON_COLORS = new HashMap<>();

    static {
        String[] c = {"identity", "3F8EFC", "auth", "F5A623", "borrow", "2DB36A", "repay", "F93F25",
                "contact", "7B61FF", "photo", "00A0E9", "card", "FF7A45", "report", "13C2C2"};
        for (int i = 0; i < c.length; i += 2) {
            ICON_COLORS.put(c[i], c[i + 1]);
        }
    }

    private static final String[] BANNER_COLORS = {"3F8EFC", "F5A623", "2DB36A"};
    private static final Pattern ICON = Pattern.compile("images/icon/([a-z]+)(_off)?\\.png");
    private static final Pattern BANNER = Pattern.compile("images/banner/([0-2])\\.png");
    private static final Pattern BANK = Pattern.compile("images/bank/([a-z]+)\\.png");
    private static final Pattern SAMPLE = Pattern.compile("images/sample/(front|hand)\\.png");
    private static final Pattern PAGE = Pattern.compile("pages/([a-z_]+)");
    private static final Pattern APK = Pattern.compile("download/loan-(\\d+(\\.\\d+)*)\\.apk");

    private final String url;
    private final Map<String, Object[]> cache = new HashMap<>();

    Assets(String url) {
        this.url = url;
    }

    /** The row of a table (BANKS, AREAS) with this id, or null. */
    static String[] find(String[][] table, String id) {
        for (String[] row : table) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    static String[] bank(String id) {
        return find(BANKS, id);
    }

    /** The bank whose card prefix the number starts with, or null. */
    static String[] bankOfCard(String cardNo) {
        for (String[] b : BANKS) {
            for (String prefix : b[2].split(",")) {
                if (cardNo.startsWith(prefix)) {
                    return b;
                }
            }
        }
        return null;
    }

    /** id and name of a city, or null. */
    static String[] city(String id) {
        for (String[] p : AREAS) {
            for (String c : p[2].split(",")) {
                if (c.startsWith(id + ":")) {
                    return c.split(":");
                }
            }
        }
        return null;
    }

    String icon(String name, boolean on) {
        return url + "images/icon/" + name + (on ? "" : "_off") + ".png";
    }

    String banner(int n) {
        return url + "images/banner/" + n + ".png";
    }

    String bankIcon(String bankId) {
        return url + "images/bank/" + bankId + ".png";
    }

    String sample(String which) {
        return url + "images/sample/" + which + ".png";
    }

    String page(String name) {
        return url + "pages/" + name;
    }

    String apk(String version) {
        return url + "download/loan-" + version + ".apk";
    }

    boolean serves(String path) {
        return path.startsWith("images/") || path.startsWith("pages/") || path.startsWith("download/");
    }

    /** {content type, bytes} for a served file, or null. */
    Object[] get(String path) {
        Object[] cached = cache.get(path);
        if (cached == null) {
            cached = make(path);
            if (cached != null) {
                cache.put(path, cached);
            }
        }
        return cached;
    }

    private Object[] make(String path) {
        Matcher m;
        if ((m = ICON.matcher(path)).matches() && ICON_COLORS.containsKey(m.group(1))) {
            return png(m.group(2) != null ? "C8C8C8" : ICON_COLORS.get(m.group(1)), 96, 96);
        } else if ((m = BANNER.matcher(path)).matches()) {
            return png(BANNER_COLORS[Integer.parseInt(m.group(1))], 640, 240);
        } else if ((m = BANK.matcher(path)).matches() && bank(m.group(1)) != null) {
            return png(bank(m.group(1))[4], 96, 96);
        } else if ((m = SAMPLE.matcher(path)).matches()) {
            return png("front".equals(m.group(1)) ? "8FB8E8" : "E8C38F", 320, 200);
        } else if ((m = PAGE.matcher(path)).matches()) {
            for (String[] p : PAGES) {
                if (p[0].equals(m.group(1))) {
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p[1] + "</title></head>"
                            + "<body><h3>" + p[1] + "</h3><p>" + p[2] + "</p></body></html>";
                    return new Object[]{"text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)};
                }
            }
        } else if ((m = APK.matcher(path)).matches()) {
            return new Object[]{"application/vnd.android.package-archive", apkBytes(m.group(1))};
        }
        return null;
    }

    static Object[] png(String rgb, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Object[]{"image/png", out.toByteArray()};
    }

    private static byte[] apkBytes(String version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("telvotro loan " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
