/*
 * One order's fields, all held as strings, with amounts and dates included.
 */
package cn.telvotro.android.loan.entity;

public class OrderEntity extends BaseEntity {

    public String _id, order_no, borrow_amount, fenqi_num, per_pay_price, created_at,
            service_charge, status_msg, operation, bill_day;

}
