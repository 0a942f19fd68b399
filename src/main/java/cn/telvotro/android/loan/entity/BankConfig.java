/*
 * Holds a bank configuration's name and note strings.
 */
package cn.telvotro.android.loan.entity;

public class BankConfig extends BaseEntity {

    public String name, note;

}
