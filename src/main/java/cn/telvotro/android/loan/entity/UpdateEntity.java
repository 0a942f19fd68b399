/*
 * Version-update info where force_update and hasnew are ints read as booleans, and only the value
 * 1 means true.
 */
package cn.telvotro.android.loan.entity;

public class UpdateEntity extends BaseEntity {

    public int force_update, hasnew;

    public String url, version;

    public boolean getForceUpdate() {
        return 1 == force_update;
    }

    public boolean getHasNew() {
        return 1 == hasnew;
    }
}
