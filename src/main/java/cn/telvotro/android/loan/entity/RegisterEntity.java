/*
 * Holds a registration id and token in private fields; getId and setId map onto the underscored
 * _id field.
 */
package cn.telvotro.android.loan.entity;

public class RegisterEntity extends BaseEntity {

    private String _id;
    private String token;

    public String getId() {
        return _id;
    }

    public String getToken() {
        return token;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
