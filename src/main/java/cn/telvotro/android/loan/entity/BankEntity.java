/*
 * Plain holder for one bank card's id, name, card number and icon.
 */
package cn.telvotro.android.loan.entity;

public class BankEntity {

    public String _id, name, card_no, icon;

}
