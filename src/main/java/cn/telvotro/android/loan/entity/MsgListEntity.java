/*
 * One page of MsgEntity records plus a has_more flag and a begin_id string, shaped like
 * OrderListEntity.
 */
package cn.telvotro.android.loan.entity;

import cn.telvotro.android.loan.db.MsgEntity;

import java.util.List;

public class MsgListEntity extends BaseEntity {

    public List<MsgEntity> objs;
    public boolean has_more;
    public String begin_id;

}
