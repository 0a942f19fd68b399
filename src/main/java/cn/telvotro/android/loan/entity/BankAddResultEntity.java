/*
 * Holds the single bank_card string of a bank-add result.
 */
package cn.telvotro.android.loan.entity;

public class BankAddResultEntity extends BaseEntity {

    public String bank_card;

}
