/*
 * Extends OrderEntity with the payee name, payee type and payee account strings.
 */
package cn.telvotro.android.loan.entity;

public class OrderDetailEntity extends OrderEntity {

    public String payee, payee_type, payee_account;

}
