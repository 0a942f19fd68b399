/*
 * Two static helpers for the response callbacks: parseEntity turns a JSON string into an instance
 * of a given BaseEntity subclass with Gson, and formatJson re-indents JSON text with tabs for log
 * output.
 */
package cn.telvotro.android.loan.callback;

import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.util.Logger;

import com.google.gson.Gson;

/**
 * Json辅助工具类
 */
public class JsonUtils {

    /**
     * Returns null without parsing for null input or text of two characters or fewer, such as
     * "{}", "[]" or "". A parse failure, or a class that is not a BaseEntity and so fails the
     * cast, is caught and logged, and also yields null.
     */
    public static BaseEntity parseEntity(String dataString, Class<?> clazz) {
        if (dataString != null && dataString.length() > 2) {
            Gson gson = new Gson();
            try {
               return (BaseEntity) gson.fromJson(dataString,clazz);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logLong("Entity parse error:" + e.getMessage());
            }
        }
        return null;
    }

    private static String createIndent(int level) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; i++) {
            sb.append("\t");
        }
        return sb.toString();
    }

    /**
     * Works character by character: every brace, bracket and comma gets a line break, including
     * those inside string values. Example: {"a":[1,2]} becomes "{", then a tab and "a":[, then two
     * tabs and "1,", then two tabs and "2", then a tab and "]", then "}", each on its own line.
     */
    public static String formatJson(String jsonStr) {
        StringBuffer sb = new StringBuffer();
        int level = 0;
        for (int i = 0; i < jsonStr.length(); i++) {
            char current = jsonStr.charAt(i);
            // Indents the start of each new line to the current depth, just before the character
            // that begins it.
            if (level > 0 && '\n' == sb.charAt(sb.length() - 1)) {
                sb.append(createIndent(level));
            }
            switch (current) {
                case '{':
                case '[':
                    sb.append(current + "\n");
                    level++;
                    break;
                case ',':
                    sb.append(current + "\n");
                    break;
                case '}':
                case ']':
                    sb.append("\n");
                    // Depth drops before the indent so the closer lines up with its opener; a
                    // negative depth from unbalanced input gives no indent.
                    level--;
                    sb.append(createIndent(level));
                    sb.append(current);
                    break;
                default:
                    sb.append(current);
            }
        }
        return sb.toString();
    }
}
