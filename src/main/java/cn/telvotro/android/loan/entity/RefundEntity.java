/*
 * One refund entry pairing an order number and bill step with a single bill item.
 */
package cn.telvotro.android.loan.entity;

public class RefundEntity extends BaseEntity {

    public String _id, bill_step, order_no;
    public RefundItemEntity bill;

}
