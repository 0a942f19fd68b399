/*
 * Loan setup data: available period rates, protocol items, bank card, maximum period and whether a
 * pay password is set.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class LoanConfigEntity extends BaseEntity {

    public List<Rate> periods;
    public List<AuthItemEntity> protocol;
    public String bank_card;
    public int max_period;
    public boolean is_set_pay_password;


}
