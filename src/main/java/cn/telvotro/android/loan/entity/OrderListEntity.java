/*
 * One page of OrderEntity records with has_more and begin_id, shaped like MsgListEntity.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class OrderListEntity extends BaseEntity {

    public List<OrderEntity> objs;
    public boolean has_more;
    public String begin_id;

}
