/*
 * Wraps a list of BankEntity records under the data field.
 */
package cn.telvotro.android.loan.entity;

import java.util.List;

public class BankListEntity extends BaseEntity {

    public List<BankEntity> data;

}
