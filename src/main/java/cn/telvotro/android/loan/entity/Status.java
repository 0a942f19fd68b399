/*
 * Holds a single auth_status string, defaulting to empty rather than null.
 */
package cn.telvotro.android.loan.entity;

public class Status extends BaseEntity {

    public String auth_status = "";

}
