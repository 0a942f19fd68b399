/*
 * Wraps a list of RefundEntity records under the data field.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class RefundListEntity extends BaseEntity {

    public List<RefundEntity> data;

}
