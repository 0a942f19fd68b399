/*
 * One order's refund detail: bill step, order number, id and its list of bill items.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class RefundDetailEntity extends BaseEntity {

    public String bill_step, order_no, id;
    public List<RefundItemEntity> bills;

}
