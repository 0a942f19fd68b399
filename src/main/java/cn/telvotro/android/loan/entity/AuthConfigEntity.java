/*
 * Data holder for authentication setup: a raw JSON emergency contact, a list of form items, a
 * note, and front and in-hand identity images, each paired with an img and doc config.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

import org.json.JSONObject;

public class AuthConfigEntity extends BaseEntity {

    public JSONObject emergency_contact;

    public List<Item> config;
    public String note;
    public NetIMg identity_front;//id card front img downloaded from net
    public Config identity_front_config;
    public NetIMg identity_in_hand;
    public Config identity_in_hand_config;

    public class Item {
        public String name, value, input, type, msg;
    }

    public class Config {
        public String img, doc;
    }

    public class NetIMg {
        public String subpath, thumb_subpath;
    }
}
